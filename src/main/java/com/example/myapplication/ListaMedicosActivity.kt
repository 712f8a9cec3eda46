/*
 * Shows a list of doctors fetched from a remote endpoint and, when one is chosen, opens either the
 * on-call checkout or the scheduling screen, depending on the "MODO_FLUXO" extra. onCreate
 * connects the RecyclerView to a MedicoAdapter that holds the same mutable list, then starts the
 * asynchronous fetch. The OkHttp callback parses the JSON array on the UI thread, refills that
 * shared list and notifies the adapter, which sees new rows only after that notification.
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

class ListaMedicosActivity : AppCompatActivity() {

    private lateinit var recycler: RecyclerView
    private lateinit var adapter: MedicoAdapter
    private val client = OkHttpClient()

    /**
     * This list is shared by reference with the adapter and is changed only inside runOnUiThread,
     * followed by notifyDataSetChanged.
     */
    private val listaDeMedicos = mutableListOf<Medico>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lista_medicos)

        // Any value other than "plantao", including a missing extra, takes the scheduling branch
        // below.
        val modoFluxo = intent.getStringExtra("MODO_FLUXO") ?: "agendamento"

        val btnVoltar = findViewById<ImageButton>(R.id.btnVoltarLista)

        btnVoltar.setOnClickListener { finish() }



        recycler = findViewById(R.id.recyclerMedicos)
        recycler.layoutManager = LinearLayoutManager(this)

        // Both branches pass the id, name and specialty, but only the scheduling branch also
        // passes the curriculum.
        adapter = MedicoAdapter(listaDeMedicos) { medicoClicado ->
            if (modoFluxo == "plantao") {
                Toast.makeText(this, "Conectando ao Plantão com ${medicoClicado.nome}...", Toast.LENGTH_SHORT).show()
                val intent = Intent(this, CheckoutPlantaoActivity::class.java).apply {
                    putExtra("ID_MEDICO", medicoClicado.id)
                    putExtra("NOME_MEDICO", medicoClicado.nome)
                    putExtra("ESPECIALIDADE_MEDICO", medicoClicado.specialty)
                }
                startActivity(intent)
            } else {
                Toast.makeText(this, "Abrindo agenda de ${medicoClicado.nome}...", Toast.LENGTH_SHORT).show()
                val intent = Intent(this, AgendamentoActivity::class.java).apply {
                    putExtra("ID_MEDICO", medicoClicado.id)
                    putExtra("NOME_MEDICO", medicoClicado.nome)
                    putExtra("ESPECIALIDADE_MEDICO", medicoClicado.specialty)
                    putExtra("CURRICULO_MEDICO", medicoClicado.curriculo)
                }
                startActivity(intent)
            }
        }
        recycler.adapter = adapter

        // This runs after the adapter is attached, so the list starts empty and fills when the
        // response arrives.
        buscarMedicosNaNuvem()
    }

    /**
     * The GET request runs asynchronously, and OkHttp calls the callbacks on a background thread,
     * so each one switches to the UI thread before touching views or the list.
     */
    private fun buscarMedicosNaNuvem() {
        // O parâmetro t evita respostas em cache
        val urlFresca = "https://api.clinica.example/api/buscar_medicos_online.php?t=" + System.currentTimeMillis()
        val request = Request.Builder().url(urlFresca).build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { Toast.makeText(this@ListaMedicosActivity, "Erro de ligação à rede.", Toast.LENGTH_LONG).show() }
            }

            override fun onResponse(call: Call, response: Response) {
                // A missing body becomes an empty string, which JSONArray rejects, so it ends in
                // the processing-error toast.
                val resposta = response.body?.string() ?: ""
                runOnUiThread {
                    try {
                        val jsonArray = JSONArray(resposta)
                        listaDeMedicos.clear()

                        for (i in 0 until jsonArray.length()) {
                            val obj = jsonArray.getJSONObject(i)
                            // getString throws when idMedico or nome is absent, which sends the
                            // whole loop to the catch block, while the other fields fall back to
                            // defaults.
                            val id = obj.getString("idMedico")
                            val nome = obj.getString("nome")
                            val especialidade = obj.optString("especialidade", "Endocrinologia")
                            val valor = obj.optDouble("valor", 0.00)
                            val pixCopiaCola = obj.optString("pixCopiaCola", "")

                            val curriculo = obj.optString("curriculo", "Biografia profissional não informada.")

                            // The display prefix is added here, so a "nome" of "Ana" is stored and
                            // shown as "Dr(a). Ana".
                            listaDeMedicos.add(Medico(id, "Dr(a). $nome", especialidade, valor, pixCopiaCola,curriculo))
                        }
                        adapter.notifyDataSetChanged()
                        // An empty array "[]" is a valid response and lands here rather than in
                        // the catch block.
                        if (listaDeMedicos.isEmpty()) {
                            Toast.makeText(this@ListaMedicosActivity, "Nenhum médico com plantão ativo no momento.", Toast.LENGTH_LONG).show()
                        }
                    } catch (e: Exception) {
                        Toast.makeText(this@ListaMedicosActivity, "Erro ao processar dados médicos.", Toast.LENGTH_LONG).show()
                    }
                }
            }
        })
    }
}
