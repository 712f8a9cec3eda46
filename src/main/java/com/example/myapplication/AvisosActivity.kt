/*
 * Shows a patient's notices fetched from a server and keeps them refreshed while the screen is in
 * the foreground. Each load reads the stored patient id and token, posts a JSON request with
 * OkHttp, and goes back to the main thread to parse the reply. A success reply with items is
 * passed to renderizarAvisos, which inflates one card per item. Every other outcome is shown as
 * text in txtSemAvisos. onResume starts a 10-second repeating reload on a main-thread Handler and
 * onPause cancels it, so polling runs only between those two calls.
 */
package com.example.myapplication

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import java.io.IOException

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

class AvisosActivity : AppCompatActivity() {
    private lateinit var progress: ProgressBar
    private lateinit var containerAvisos: LinearLayout
    private lateinit var txtSemAvisos: TextView

    /**
     * One client instance is shared by every load made from this screen.
     */
    private val client = OkHttpClient()
    private val refreshHandler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself after each run, giving a reload about every 10 seconds until it is removed
     * from refreshHandler.
     */
    private val refreshRunnable = object : Runnable {
        override fun run() {
            carregarAvisosDoServidor()
            refreshHandler.postDelayed(this, 10_000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_avisos)

        // Componentes da tela
        val btnVoltar = findViewById<ImageButton>(R.id.btnVoltarAvisos)
        progress = findViewById(R.id.progressAvisos)
        containerAvisos = findViewById(R.id.containerListaAvisos)
        txtSemAvisos = findViewById(R.id.txtSemAvisos)

        // Ação de voltar para a tela anterior
        btnVoltar?.setOnClickListener { finish() }

        carregarAvisosDoServidor()
    }

    override fun onResume() {
        super.onResume()
        carregarAvisosDoServidor()
        // Removing any pending callback first keeps at most one refresh loop queued, even if
        // onResume runs several times.
        refreshHandler.removeCallbacks(refreshRunnable)
        refreshHandler.postDelayed(refreshRunnable, 10_000L)
    }

    override fun onPause() {
        super.onPause()
        // Stops the polling loop while the screen is not in the foreground; onResume starts it
        // again.
        refreshHandler.removeCallbacks(refreshRunnable)
    }

    /**
     * Reads the credentials from the "HormetPrefs" preferences, clears the list and shows the
     * progress bar, then posts the request asynchronously. The result is applied to the views in
     * the callbacks below, on the UI thread.
     */
    private fun carregarAvisosDoServidor() {
        val sharedPref = getSharedPreferences("HormetPrefs", MODE_PRIVATE)
        val idPaciente = sharedPref.getString("ID_PACIENTE", "") ?: ""

        // Sem a identificação da conta não há avisos a buscar
        if (idPaciente.isEmpty()) {
            txtSemAvisos.visibility = View.VISIBLE
            txtSemAvisos.text = "Erro: Usuário não identificado."
            return
        }

        progress.visibility = View.VISIBLE
        // Old cards are removed before the request is sent, so the list stays empty until a reply
        // arrives.
        containerAvisos.removeAllViews()
        txtSemAvisos.visibility = View.GONE

        // The id is sent as a JSON number, so a stored "42" becomes {"id_paciente":42}.
        val jsonBody = JSONObject().apply { put("id_paciente", idPaciente.toInt()) }
        val body = jsonBody.toString().toRequestBody("application/json; charset=utf-8".toMediaType())

        val token = sharedPref.getString("API_TOKEN_PACIENTE", "") ?: ""
        val requestBuilder = Request.Builder()
            .url("https://servidor.example/api/buscar_avisos.php")
            .post(body)

        // The session header is added only when a token has been stored; otherwise the request is
        // sent without it.
        if (token.isNotEmpty()) {
            requestBuilder.header("X-Hormet-Session", token)
        }

        val request = requestBuilder.build()

        // enqueue runs the call on an OkHttp worker thread, so both callbacks use runOnUiThread
        // before they touch any view.
        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: okhttp3.Call, e: IOException) {
                runOnUiThread {
                    progress.visibility = View.GONE
                    txtSemAvisos.visibility = View.VISIBLE
                    txtSemAvisos.text = "Falha ao carregar avisos. Verifique sua conexão."
                }
            }

            // The body is read here, off the UI thread, and only the resulting string is passed to
            // runOnUiThread.
            override fun onResponse(call: okhttp3.Call, response: Response) {
                // Um corpo ausente vira texto vazio, que o JSONObject abaixo rejeita
                val respostaString = response.body?.string() ?: ""

                runOnUiThread {
                    progress.visibility = View.GONE
                    try {
                        val jsonResposta = JSONObject(respostaString)
                        // A missing "status" is treated as "erro", so only an explicit "sucesso"
                        // leads to rendering.
                        val status = jsonResposta.optString("status", "erro")

                        if (status == "sucesso") {
                            val dados = jsonResposta.optJSONArray("dados")
                            // An absent "dados" array and an empty one are handled the same way:
                            // the no-notices text is shown.
                            if (dados != null && dados.length() > 0) {
                                renderizarAvisos(dados)
                            } else {
                                txtSemAvisos.visibility = View.VISIBLE
                                txtSemAvisos.text = "Nenhum aviso ou notificação pendente."
                            }
                        } else {
                            txtSemAvisos.visibility = View.VISIBLE
                            // Shows the server's "detalhe" text when it is present, otherwise a
                            // default message.
                            txtSemAvisos.text = jsonResposta.optString("detalhe", "Nenhum aviso encontrado.")
                        }
                    } catch (e: Exception) {
                        // Any parse error ends here and shows a generic error text, including one
                        // caused by an empty or non-JSON body.
                        e.printStackTrace()
                        Log.e("HormetAvisosError", "Erro no processamento interno do JSON: ${e.message}")
                        txtSemAvisos.visibility = View.VISIBLE
                        txtSemAvisos.text = "Erro ao processar atualizações da lista."
                    }
                }
            }
        })
    }

    /**
     * Builds one card per element of dados, in array order. Missing fields fall back to defaults
     * through the opt* calls. A card that fails to build is logged and skipped, and the remaining
     * cards are still built.
     */
    private fun renderizarAvisos(dados: JSONArray) {
        // Respostas de requisições sobrepostas não devem duplicar os cards
        containerAvisos.removeAllViews()
        for (i in 0 until dados.length()) {
            try {
                val item = dados.getJSONObject(i)
                // 0 marks a missing id; in the branches below, a card with id 0 hides its action
                // button.
                val idAgendamento = item.optInt("id_agendamento", 0)
                val status = item.optString("status_pagamento", "pendente")
                val titulo = item.optString("titulo_auditoria", "AVISO")
                val mensagem = item.optString("texto_auditoria", "Atualização do prontuário.")
                val dataNotificacao = item.optString("data_notificacao", "")
                val horaNotificacao = item.optString("hora_notificacao", "")

                val cardView = layoutInflater.inflate(R.layout.item_card_aviso, containerAvisos, false)

                val txtStatus = cardView.findViewById<TextView>(R.id.txtItemStatus)
                val txtDataHora = cardView.findViewById<TextView>(R.id.txtItemDataHora)
                val txtDetalhes = cardView.findViewById<TextView>(R.id.txtItemDetalhes)
                val btnAcao = cardView.findViewById<Button>(R.id.btnItemAcao)

                txtStatus.text = titulo
                txtDetalhes.text = mensagem
                // With date "A" and time "B" the line reads "A • B". If one of them is blank, only
                // the other is shown. If both are blank, the line is hidden.
                if (dataNotificacao.isBlank() && horaNotificacao.isBlank()) {
                    txtDataHora.visibility = View.GONE
                } else {
                    txtDataHora.visibility = View.VISIBLE
                    txtDataHora.text = listOf(dataNotificacao, horaNotificacao)
                        .filter { it.isNotBlank() }
                        .joinToString(" • ")
                }

                // status_pagamento picks the title color and the action button. An absent value
                // falls back to "pendente", which matches the last named branch.
                when (status) {
                    "plantao_confirmado" -> {
                        // The button is shown but disabled, so this card gives information and
                        // offers no action.
                        txtStatus.setTextColor(Color.parseColor("#4CAF50"))
                        btnAcao.text = "AGUARDANDO CHAMADA..."
                        btnAcao.visibility = View.VISIBLE
                        btnAcao.isEnabled = false
                    }
                    "consulta_confirmada" -> {
                        // Mostra botão que abre o histórico/atendimento
                        txtStatus.setTextColor(Color.parseColor("#FFD166"))
                        btnAcao.visibility = if (idAgendamento > 0) View.VISIBLE else View.GONE
                        btnAcao.text = "Ver consulta e pagamento"
                        // The lambda captures this card's idAgendamento and sends
                        // ABRIR_PAGAMENTO_PENDENTE as false, unlike the payment branch.
                        btnAcao.setOnClickListener {
                            val intent = Intent(this@AvisosActivity, HistoricoAtendimentosActivity::class.java)
                            intent.putExtra("ID_AGENDAMENTO", idAgendamento)
                            intent.putExtra("ABRIR_PAGAMENTO_PENDENTE", false)
                            startActivity(intent)
                        }
                    }
                    "lembrete_pagamento", "pagamento_pendente" -> {
                        txtStatus.setTextColor(Color.parseColor("#FFD166"))
                        btnAcao.visibility = if (idAgendamento > 0) View.VISIBLE else View.GONE
                        btnAcao.text = "Pagar por Pix"
                        // Opens the same activity as the other branches, but this branch sets
                        // ABRIR_PAGAMENTO_PENDENTE to true.
                        btnAcao.setOnClickListener {
                            val intent = Intent(this@AvisosActivity, HistoricoAtendimentosActivity::class.java)
                            intent.putExtra("ID_AGENDAMENTO", idAgendamento)
                            intent.putExtra("ABRIR_PAGAMENTO_PENDENTE", true)
                            startActivity(intent)
                        }
                    }
                    "comprovante_recusado", "recusado", "comprovante_enviado", "pendente", "pagamento_recebido" -> {
                        txtStatus.setTextColor(Color.parseColor("#FFD166"))
                        btnAcao.visibility = if (idAgendamento > 0) View.VISIBLE else View.GONE
                        btnAcao.text = "Ver consulta e pagamento"
                        btnAcao.setOnClickListener {
                            val intent = Intent(this@AvisosActivity, HistoricoAtendimentosActivity::class.java)
                            intent.putExtra("ID_AGENDAMENTO", idAgendamento)
                            intent.putExtra("ABRIR_PAGAMENTO_PENDENTE", false)
                            startActivity(intent)
                        }
                    }
                    else -> {
                        // Any status not listed above gets white title text and no button.
                        txtStatus.setTextColor(Color.parseColor("#FFFFFF"))
                        btnAcao.visibility = View.GONE
                    }
                }

                // The card is added only after all its fields are set, so a failure above leaves
                // no half-built card in the list.
                containerAvisos.addView(cardView)
            } catch (e: Exception) {
                e.printStackTrace()
                // The index i identifies which array element was skipped.
                Log.e("HormetAvisosError", "Falha ao renderizar card individual número $i")
            }
        }
    }
}
