/*
 * Shows a doctor's dashboard with a shift status, today's appointment count and a waiting queue.
 * onCreate reads the logged-in id and name from shared preferences, wires the navigation cards and
 * starts one asynchronous fetch. buscarDadosPainel parses the server's JSON on an OkHttp thread
 * and then applies it to the views on the main thread. The shift button posts the opposite of the
 * last reported state and then fetches again, so the screen follows the server's answer rather
 * than a local guess. plantaoOnline is written on the network thread and read by the click
 * listener on the main thread.
 */
package com.example.myapplication

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

class PainelMedicoActivity : AppCompatActivity() {

    private lateinit var txtNome: TextView
    private lateinit var cardStatusOnline: MaterialCardView
    private lateinit var txtStatusTexto: TextView
    private lateinit var cardFilaVazia: MaterialCardView
    private lateinit var rvPacientes: RecyclerView
    private lateinit var btnTogglePlantao: Button

    private lateinit var cardAtalhoAgenda: MaterialCardView
    private lateinit var txtResumoConsultasAgenda: TextView

    private val client = OkHttpClient()
    /**
     * If the preference is missing this stays empty, and both requests then send an empty
     * id_medico.
     */
    private var idMedicoLogado: String = ""
    /**
     * Only a successful fetch sets this. Before the first one succeeds it stays false, so a first
     * tap asks to go online.
     */
    private var plantaoOnline: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_painel_medico)

        // These are the same preferences file and keys that PerfilActivity writes after a
        // successful login.
        val sharedPref = getSharedPreferences("HormetPrefs", Context.MODE_PRIVATE)
        idMedicoLogado = sharedPref.getString("ID_MEDICO", "") ?: ""
        val nomeMed = sharedPref.getString("NOME_MEDICO", "Dr(a). Médico")

        txtNome = findViewById(R.id.txtNomeMedicoPainel)
        cardStatusOnline = findViewById(R.id.cardStatusOnlineContainer)
        txtStatusTexto = findViewById(R.id.txtStatusTexto)
        cardFilaVazia = findViewById(R.id.cardFilaEsperaVazia)
        rvPacientes = findViewById(R.id.rvPacientesPainelMedico)
        rvPacientes.layoutManager = LinearLayoutManager(this)
        btnTogglePlantao = findViewById(R.id.btnSairPlantao)

        cardAtalhoAgenda = findViewById(R.id.cardAtalhoAgenda)
        txtResumoConsultasAgenda = findViewById(R.id.txtResumoConsultasAgenda)

        txtNome.text = nomeMed

        // LINKANDO OS BOTÕES EXATAMENTE COM AS SUAS ACTIVITYS:
        findViewById<MaterialCardView>(R.id.btnMonitorDiabetes).setOnClickListener {
            startActivity(Intent(this, Menu2Activity::class.java))
        }

        findViewById<MaterialCardView>(R.id.btnMonitorCrescimento).setOnClickListener {
            startActivity(Intent(this, Menu1Activity::class.java))
        }

        findViewById<MaterialCardView>(R.id.btnMonitorEmagrecimento).setOnClickListener {
            startActivity(Intent(this, Menu4Activity::class.java))
        }

        findViewById<MaterialCardView>(R.id.cardPerfilMedico).setOnClickListener {
            startActivity(Intent(this, AtualizarCadMedicoActivity::class.java))
        }

        findViewById<Button>(R.id.btnAlterarSenha).setOnClickListener {
            startActivity(Intent(this, AlterarSenhaActivity::class.java))
        }

        cardAtalhoAgenda.setOnClickListener {
            Toast.makeText(this, "Abrindo Agenda Completa...", Toast.LENGTH_SHORT).show()
        }

        // This sends the negation of the last state the server reported. The screen itself is only
        // repainted by the fetch that follows the post.
        btnTogglePlantao.setOnClickListener {
            alternarStatusPlantaoVPS(!plantaoOnline)
        }

        buscarDadosPainel()
    }

    /**
     * A GET with the doctor's id in the query string. All parsing happens before any view is
     * touched, so a malformed reply changes nothing on screen and only shows the error toast.
     */
    private fun buscarDadosPainel() {
        val url = "https://painel-clinico.example/api/painel_medico_api.php?id_medico=$idMedicoLogado"
        val request = Request.Builder().url(url).build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Toast.makeText(this@PainelMedicoActivity, "Erro ao conectar com a VPS", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // A null body becomes an empty string. JSONObject then throws on it, which lands
                // in the catch below.
                val jsonStr = response.body?.string() ?: ""
                try {
                    val json = JSONObject(jsonStr)
                    // getBoolean and getJSONArray throw when their key is absent, which aborts the
                    // whole update. The appointment count uses optInt instead and falls back to 0.
                    plantaoOnline = json.getBoolean("plantao_online")
                    val filaArray: JSONArray = json.getJSONArray("pacientes_fila")
                    val totalConsultasHoje = json.optInt("total_consultas_hoje", 0)

                    // Views may only be changed on the main thread, so the parsed values are
                    // captured and posted there.
                    runOnUiThread {
                        atualizarInterfacePlantao(plantaoOnline)
                        txtResumoConsultasAgenda.text = "Consultas agendadas hoje: $totalConsultasHoje"

                        if (filaArray.length() == 0) {
                            cardFilaVazia.visibility = View.VISIBLE
                            rvPacientes.visibility = View.GONE
                        } else {
                            // optString gives an empty name instead of throwing when the field is
                            // missing. For example, a queue of two objects becomes a two-name
                            // list, and each refresh builds a new adapter.
                            val nomesFila = List(filaArray.length()) { filaArray.getJSONObject(it).optString("nome_paciente") }
                            rvPacientes.adapter = RelatorioAdapter(nomesFila)
                            cardFilaVazia.visibility = View.GONE
                            rvPacientes.visibility = View.VISIBLE
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    runOnUiThread {
                        Toast.makeText(this@PainelMedicoActivity, "Erro ao carregar os dados do painel.", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        })
    }

    /**
     * Only repaints the status card, label and button; it never changes plantaoOnline.
     */
    private fun atualizarInterfacePlantao(online: Boolean) {
        if (online) {
            cardStatusOnline.setCardBackgroundColor(Color.parseColor("#4CAF50"))
            txtStatusTexto.text = "Plantão Ativo"
            txtStatusTexto.setTextColor(Color.parseColor("#4CAF50"))
            btnTogglePlantao.text = "ENCERRAR PLANTÃO"
            btnTogglePlantao.setTextColor(Color.parseColor("#F44336"))
        } else {
            cardStatusOnline.setCardBackgroundColor(Color.parseColor("#424242"))
            txtStatusTexto.text = "Offline"
            txtStatusTexto.setTextColor(Color.parseColor("#888888"))
            btnTogglePlantao.text = "ENTRAR EM PLANTÃO"
            btnTogglePlantao.setTextColor(Color.parseColor("#4CAF50"))
        }
    }

    /**
     * Uses the same endpoint as the fetch but POSTs a JSON body, for example {"ativo":true}. Any
     * HTTP response, including an error status, counts as done and triggers a refresh.
     */
    private fun alternarStatusPlantaoVPS(novoEstado: Boolean) {
        val url = "https://painel-clinico.example/api/painel_medico_api.php?id_medico=$idMedicoLogado"
        val json = JSONObject()
        json.put("ativo", novoEstado)

        val mediaType = "application/json; charset=utf-8".toMediaType()
        val body = json.toString().toRequestBody(mediaType)

        val request = Request.Builder().url(url).post(body).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Toast.makeText(this@PainelMedicoActivity, "Erro ao conectar com a VPS", Toast.LENGTH_SHORT).show()
                }
            }
            override fun onResponse(call: Call, response: Response) {
                // The body is never read, so closing it here releases the connection.
                response.close()
                runOnUiThread {
                    // The new fetch shows whatever state the server now holds, whether or not the
                    // toggle took effect.
                    buscarDadosPainel()
                }
            }
        })
    }
}
