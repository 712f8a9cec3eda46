/*
 * Shows the patient the doctors linked to their account and lets them grant or revoke data sharing
 * for each one through a single server endpoint. onCreate reads the stored token and stops unless
 * it is 64 lowercase hex characters. Otherwise it wires the list adapter and loads the list with a
 * GET, and each toggle in the adapter sends a POST for one doctor. Both calls run on OkHttp
 * background threads and pass every UI change back through runOnUiThread. A 401 from either call
 * clears the stored token and sends the user to the profile screen, and the encerrando flag keeps
 * that from running twice.
 */
package com.example.myapplication

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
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

class CompartilhamentoActivity : AppCompatActivity() {

    private val client = OkHttpClient()
    /**
     * Empty until onCreate loads it; every request sends it as a Bearer header.
     */
    private var token = ""
    /**
     * Set when exigirLogin first runs, so a later 401 from another call does not repeat the toast,
     * the navigation and finish.
     */
    private var encerrando = false
    /**
     * Assigned only after the token check passes, so nothing may touch it before that point in
     * onCreate.
     */
    private lateinit var adapter: MedicoConexaoAdapter
    /**
     * The adapter holds this same list by reference, so it is refilled in place on the UI thread
     * rather than replaced.
     */
    private val listaMedicos = mutableListOf<MedicoConexao>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_compartilhamento)

        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            title = "Privacidade e Conexões"
        }

        token = getSharedPreferences("HormetPrefs", MODE_PRIVATE)
            .getString("API_TOKEN_PACIENTE", "")
            .orEmpty()
        // The token is expected to be 64 lowercase hex characters
        if (!Regex("[a-f0-9]{64}").matches(token)) {
            // A missing or malformed token ends the screen here, before the adapter or any request
            // exists.
            exigirLogin()
            return
        }

        // The adapter reports each toggle as a doctor plus the requested state, and that pair goes
        // straight to atualizarPermissao.
        adapter = MedicoConexaoAdapter(listaMedicos) { medico, autorizar ->
            atualizarPermissao(medico, autorizar)
        }
        findViewById<RecyclerView>(R.id.rvMedicosConexao).apply {
            layoutManager = LinearLayoutManager(this@CompartilhamentoActivity)
            adapter = this@CompartilhamentoActivity.adapter
        }

        carregarMedicos()
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private fun exigirLogin() {
        if (encerrando) return
        encerrando = true
        // With the token removed, the next onCreate also finds no valid token and comes back here
        // until the user logs in again.
        getSharedPreferences("HormetPrefs", MODE_PRIVATE)
            .edit().remove("API_TOKEN_PACIENTE").apply()
        Toast.makeText(this, "Entre novamente para gerenciar suas permissões.", Toast.LENGTH_LONG).show()
        startActivity(Intent(this, PerfilPacienteActivity::class.java))
        finish()
    }

    /**
     * Fetches the full list with GET and, on success, replaces listaMedicos entirely; it runs
     * again after a 409 from a POST.
     */
    private fun carregarMedicos() {
        val request = Request.Builder()
            .url("https://servidor.example/api/gerenciar_conexoes.php")
            .header("Authorization", "Bearer $token")
            .get()
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    if (!isFinishing) {
                        Toast.makeText(this@CompartilhamentoActivity,
                            "Não foi possível carregar as permissões.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    // A 401 is checked before the success check, so it leads to a new login
                    // instead of the generic error toast.
                    if (it.code == 401) {
                        runOnUiThread { exigirLogin() }
                        return
                    }
                    try {
                        if (!it.isSuccessful) throw IOException("Falha ao carregar")
                        // Expects a JSON array of doctor objects; a missing body becomes an empty
                        // string, which JSONArray rejects and the catch below reports.
                        val array = JSONArray(it.body?.string().orEmpty())
                        val medicos = mutableListOf<MedicoConexao>()
                        for (i in 0 until array.length()) {
                            val item = array.getJSONObject(i)
                            // idMedico, nome and compartilhando are required, so an item missing
                            // one throws and the whole response is dropped; the other fields
                            // default to empty or false.
                            medicos.add(
                                MedicoConexao(
                                    idMedico = item.getString("idMedico"),
                                    nome = item.getString("nome"),
                                    crm = item.optString("crm"),
                                    crmEstado = item.optString("crmEstado"),
                                    especialidade = item.optString("especialidade"),
                                    compartilhando = item.getBoolean("compartilhando"),
                                    vinculoClinico = item.optBoolean("vinculoClinico")
                                )
                            )
                        }
                        // The list is built off the UI thread and only swapped in here, so the
                        // adapter never sees a half-filled list.
                        runOnUiThread {
                            if (!isFinishing && !isDestroyed) {
                                listaMedicos.clear()
                                listaMedicos.addAll(medicos)
                                adapter.notifyDataSetChanged()
                            }
                        }
                    } catch (e: Exception) {
                        runOnUiThread {
                            if (!isFinishing) {
                                Toast.makeText(this@CompartilhamentoActivity,
                                    "Falha ao carregar as permissões. Tente novamente.",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    }
                }
            }
        })
    }

    private fun atualizarPermissao(medico: MedicoConexao, autorizar: Boolean) {
        // Doctors with a clinical link cannot be changed here; a toggle on them does nothing.
        if (medico.vinculoClinico) return
        // Marks the row as pending until a reply arrives; the failure path and the normal response
        // path clear the mark again.
        adapter.atualizarPendente(medico.idMedico, true)
        // For example, authorising sends ativo true along with the doctor's id.
        val body = JSONObject()
            .put("id_medico", medico.idMedico)
            .put("ativo", autorizar)
        val request = Request.Builder()
            .url("https://servidor.example/api/gerenciar_conexoes.php")
            .header("Authorization", "Bearer $token")
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    adapter.atualizarPendente(medico.idMedico, false)
                    Toast.makeText(this@CompartilhamentoActivity,
                        "A alteração não foi salva. Tente novamente.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val code = it.code
                    // A body that is not a JSON object becomes an empty object, so sucesso is
                    // false and the default message is shown.
                    val resposta = try {
                        JSONObject(it.body?.string().orEmpty())
                    } catch (e: Exception) {
                        JSONObject()
                    }
                    // Success needs a 2xx code and also a status of sucesso; a 200 with any other
                    // status counts as a failure.
                    val sucesso = it.isSuccessful && resposta.optString("status") == "sucesso"
                    runOnUiThread {
                        // Once the screen is closing, no UI update runs here, including clearing
                        // the pending mark.
                        if (isFinishing || isDestroyed) return@runOnUiThread
                        if (code == 401) {
                            exigirLogin()
                            return@runOnUiThread
                        }
                        if (sucesso) {
                            // The state the server reports takes priority; if the reply leaves out
                            // compartilhando, the requested value is used.
                            medico.compartilhando = resposta.optBoolean(
                                "compartilhando", autorizar
                            )
                        }
                        adapter.atualizarPendente(medico.idMedico, false)
                        // Example: a successful request to authorise that returns compartilhando
                        // false still shows the revoked message, because the text follows the
                        // stored state.
                        val mensagem = when {
                            sucesso && medico.compartilhando -> "Compartilhamento autorizado."
                            sucesso -> "Compartilhamento revogado."
                            else -> resposta.optString(
                                "detalhe", "A alteração não foi salva."
                            )
                        }
                        Toast.makeText(this@CompartilhamentoActivity,
                            mensagem,
                            Toast.LENGTH_LONG
                        ).show()
                        // On conflict, reload the list from the server
                        if (code == 409) carregarMedicos()
                    }
                }
            }
        })
    }
}
