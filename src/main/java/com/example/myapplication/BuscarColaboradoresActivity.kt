/*
 * Fetches the list of collaborators (médicos) from a server as JSON, shows it in a RecyclerView,
 * and opens DetalhesConsultaActivity for the tapped entry. onCreate wires the back button and
 * list, builds the adapter over the shared listaMedicos, then starts an asynchronous GET. The
 * OkHttp callback parses the reply into a fresh list off the main thread and posts the swap and
 * refresh to the UI thread. Connection failures and parse errors each show a Toast and leave the
 * list as it was.
 */
package com.example.myapplication

import android.content.Intent
import android.os.Bundle
import android.widget.ImageButton
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray

class BuscarColaboradoresActivity : AppCompatActivity() {

    private val client = OkHttpClient()
    /**
     * This same list object is handed to the adapter, so it is refilled in place rather than
     * reassigned; it is only changed inside runOnUiThread.
     */
    private val listaMedicos = mutableListOf<ColaboradorModel>()
    private lateinit var adapterColab: ColaboradoresAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buscar_colaboradores)

        val btnVoltar = findViewById<ImageButton>(R.id.btnVoltarListaColab)
        btnVoltar.setOnClickListener { finish() }

        val rvColaboradores = findViewById<RecyclerView>(R.id.rvColaboradores)
        rvColaboradores.layoutManager = LinearLayoutManager(this)

        // The click lambda receives the tapped item and passes five of its fields as Intent extras
        // under fixed string keys.
        adapterColab = ColaboradoresAdapter(listaMedicos) { medicoSelecionado ->
            val intentDetalhes = Intent(this, DetalhesConsultaActivity::class.java).apply {
                putExtra("ID_MEDICO", medicoSelecionado.id)
                putExtra("NOME_MEDICO", medicoSelecionado.nome)
                putExtra("ESPECIALIDADE_MEDICO", medicoSelecionado.especialidade)
                putExtra("CURRICULO_MEDICO", medicoSelecionado.curriculo)
                putExtra("VALOR_BASE_CONSULTA", medicoSelecionado.valorConsulta)
            }
            startActivity(intentDetalhes)
        }
        rvColaboradores.adapter = adapterColab

        // Runs after adapterColab is assigned, because the response callback reads that lateinit
        // property.
        buscarColaboradoresDoServidor()
    }

    private fun buscarColaboradoresDoServidor() {
        val url = "https://clinica.example/api/buscar_colaboradores.php"

        val request = Request.Builder()
            .url(url)
            .get()
            .build()

        // enqueue delivers both callbacks off the main thread, so every view or Toast call is
        // wrapped in runOnUiThread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Toast.makeText(this@BuscarColaboradoresActivity, "Erro ao conectar ao servidor.", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // A missing body becomes an empty string, which JSONArray rejects, so it ends in
                // the catch block's Toast.
                val respostaString = response.body?.string() ?: ""
                try {
                    val jsonArray = JSONArray(respostaString)
                    // Parsed into a new list first, so an unparseable reply or entry keeps the
                    // previous list; the adapter's list is replaced on the UI thread.
                    val novaLista = mutableListOf<ColaboradorModel>()

                    for (i in 0 until jsonArray.length()) {
                        val obj = jsonArray.getJSONObject(i)

                        // Um id que não seja numérico vira 0
                        val id = obj.getString("idMedico").toIntOrNull() ?: 0

                        // curriculo and valor fall back to defaults when absent; for example, an
                        // entry without "valor" gets 250.0. nome and especialidade have no
                        // fallback.
                        val colaborador = ColaboradorModel(
                            id = id,
                            nome = obj.getString("nome"),
                            especialidade = obj.getString("especialidade"),
                            curriculo = obj.optString("curriculo", "Biografia profissional não informada."),
                            valorConsulta = obj.optDouble("valor", 250.0)
                        )
                        novaLista.add(colaborador)
                    }
                    runOnUiThread {
                        listaMedicos.clear()
                        listaMedicos.addAll(novaLista)
                        // notifyDataSetChanged redraws every row, since no per-item change is
                        // computed.
                        adapterColab.notifyDataSetChanged()
                    }

                } catch (e: Exception) {
                    // A valid empty array "[]" does not reach here; it parses without error and
                    // just shows an empty list with no message.
                    runOnUiThread {
                        Toast.makeText(this@BuscarColaboradoresActivity, "Nenhum médico disponível para agendamento.", Toast.LENGTH_LONG).show()
                    }
                }
            }
        })
    }
}
