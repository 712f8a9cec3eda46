/*
 * Shows the patient's appointment history with payment status, fetched as JSON from one endpoint
 * with a session token read from shared preferences. onResume starts buscarHistorico, whose OkHttp
 * callback hands the parsed object to the main thread. There, renderizar groups the appointments
 * into sections and builds one card per item through renderizarConsulta. Card buttons open a
 * payment screen, download a receipt into the cache and open it through a FileProvider, or post a
 * cancel request to the same endpoint, which refetches the list when it ends. A 401 from any
 * request turns the total line into a prompt to sign in again.
 */
package com.example.myapplication

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import java.io.File
import java.io.IOException
import java.text.NumberFormat
import java.util.Locale

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONObject

class HistoricoAtendimentosActivity : AppCompatActivity() {
    /**
     * One client is shared by the history, cancel and receipt requests.
     */
    private val client = OkHttpClient()
    private val url = "https://clinica.example/api/buscar_historico_consultas.php"
    /**
     * Formats valor_pago as Brazilian currency with comma decimals, so 150.0 shows as reais with
     * two decimal places.
     */
    private val moeda = NumberFormat.getCurrencyInstance(Locale.forLanguageTag("pt-BR"))
    /**
     * Ids with a cancel request in flight. They are kept on the activity so cards rebuilt by
     * renderizar during a request still start with their buttons disabled. Every add, remove and
     * read happens on the main thread.
     */
    private val cancelamentosEmAndamento = mutableSetOf<Int>()

    private lateinit var container: LinearLayout
    private lateinit var total: TextView
    /**
     * The latest history call. Callbacks compare their own call against it, so a response from a
     * replaced request never touches the views.
     */
    private var consulta: Call? = null

    /**
     * The token is read again on every use, so a token saved by another screen is picked up on the
     * next request. A missing value becomes empty, which buscarHistorico treats as an expired
     * session.
     */
    private val token get() = getSharedPreferences("HormetPrefs", MODE_PRIVATE)
        .getString("API_TOKEN_PACIENTE", "").orEmpty()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_historico_consultas)
        container = findViewById(R.id.containerListaConsultas)
        total = findViewById(R.id.txtTotalInvestido)
    }

    /**
     * Refetches each time the screen returns to the foreground, for example after a payment or
     * sign-in screen, so statuses are current.
     */
    override fun onResume() {
        super.onResume()
        buscarHistorico()
    }

    /**
     * Replacing the intent lets renderizar read the new ID_AGENDAMENTO and
     * ABRIR_PAGAMENTO_PENDENTE extras on the fetch that onResume starts next.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    override fun onDestroy() {
        // Stops the in-flight history request so its callback does not outlive the activity.
        consulta?.cancel()
        super.onDestroy()
    }

    /**
     * Guards on isFinishing and isDestroyed because it is also reached from network callbacks
     * posted to the main thread. The profile screen receives ABRIR_HISTORICO and the current
     * ID_AGENDAMENTO, which is 0 when absent.
     */
    private fun informarSessaoExpirada() {
        if (isFinishing || isDestroyed) return

        total.text = "A sessão de pagamentos precisa ser renovada. Toque aqui para entrar."
        total.setOnClickListener {
            startActivity(Intent(this, PerfilPacienteActivity::class.java).apply {
                putExtra("ABRIR_HISTORICO", true)
                putExtra("ID_AGENDAMENTO", intent.getIntExtra("ID_AGENDAMENTO", 0))
            })
        }
    }

    /**
     * Each call replaces consulta, so only the newest request can render. An empty token skips the
     * network entirely.
     */
    private fun buscarHistorico() {
        if (token.isEmpty()) {
            informarSessaoExpirada()
            return
        }

        // Cancelling the previous call first keeps two fetches from racing to fill the list, for
        // example when the retry listener and onResume both fire.
        consulta?.cancel()
        val request = Request.Builder()
            .url(url)
            .header("X-Hormet-Session", token)
            .build()
        val chamada = client.newCall(request)
        consulta = chamada
        chamada.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                mostrarErro(call)
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    response.use {
                        // The return leaves onResponse before the body is read, and use still
                        // closes the response. The consulta check drops the prompt if a newer
                        // request has started since.
                        if (it.code == 401) {
                            runOnUiThread { if (consulta == call) informarSessaoExpirada() }
                            return
                        }
                        // A non-2xx code, a body that is not JSON, or any other exception thrown
                        // here ends in the catch and shows the retry message.
                        if (!it.isSuccessful) throw IOException("HTTP ${it.code}")
                        val dados = JSONObject(it.body?.string().orEmpty())
                        runOnUiThread {
                            if (consulta == call && !isFinishing && !isDestroyed) renderizar(dados)
                        }
                    }
                } catch (_: Exception) {
                    mostrarErro(call)
                }
            }
        })
    }

    /**
     * Called from OkHttp threads, so it posts to the main thread. The listener turns the total
     * line into a retry button until renderizar clears it.
     */
    private fun mostrarErro(call: Call) {
        runOnUiThread {
            if (consulta != call || isFinishing || isDestroyed) return@runOnUiThread
            total.text = "Não foi possível carregar os pagamentos."
            total.setOnClickListener { buscarHistorico() }
        }
    }

    private fun renderizar(dados: JSONObject) {
        // total_gasto is shown as the server sends it, with 0,00 when absent. The next line clears
        // any retry or sign-in listener set earlier.
        total.text = "Total pago: R$ ${dados.optString("total_gasto", "0,00")}"
        total.setOnClickListener(null)
        container.removeAllViews()
        val lista = dados.optJSONArray("consultas")
        // Entries that are not objects are skipped, and a missing array counts as empty, which
        // shows a single message instead of sections.
        val itens = (0 until (lista?.length() ?: 0)).mapNotNull { lista?.optJSONObject(it) }
        if (itens.isEmpty()) return titulo("Nenhuma consulta registrada.")

        // 0 means there is no appointment to focus, because every focus check below also requires
        // idFoco > 0.
        val idFoco = intent.getIntExtra("ID_AGENDAMENTO", 0)
        val abrirPagamentoPendente = intent.getBooleanExtra("ABRIR_PAGAMENTO_PENDENTE", false)
        // Removing the flag makes the auto-open happen once. Later fetches from onResume, such as
        // on return from the payment screen, will not open it again.
        intent.removeExtra("ABRIR_PAGAMENTO_PENDENTE")
        // The payment screen opens only if the focused appointment is still payable. Otherwise the
        // card is just highlighted.
        val pagamentoAlvo = if (abrirPagamentoPendente && idFoco > 0) {
            itens.firstOrNull {
                it.optInt("id_agendamento") == idFoco && it.optBoolean("pode_pagar")
            }
        } else null
        val grupos = linkedMapOf<String, MutableList<JSONObject>>()
        itens.forEach {
            val status = it.optString("status_pagamento")
            // Order matters. A cancelled appointment goes to Outras consultas before its payment
            // is examined. comprovante_enviado stays Pendentes whatever the deadline, but pendente
            // with prazo_vencido true falls to Outras consultas.
            val grupo = when {
                it.optString("status_agendamento") in listOf("cancelado", "cancelada") -> "Outras consultas"
                status in listOf("pago", "confirmado") -> "Pagos"
                status == "comprovante_enviado" -> "Pendentes"
                status in listOf("pendente", "recusado", "comprovante_recusado") &&
                    !it.optBoolean("prazo_vencido") -> "Pendentes"
                else -> "Outras consultas"
            }
            grupos.getOrPut(grupo) { mutableListOf() }.add(it)
        }

        // Sections appear in a fixed order. A group with no items is absent from the map, so it
        // gets no heading.
        listOf("Pendentes", "Pagos", "Outras consultas").forEach { grupo ->
            val registros = grupos[grupo] ?: return@forEach
            titulo(grupo)
            // The focused appointment comes first in its group
            registros.sortedByDescending { idFoco > 0 && it.optInt("id_agendamento") == idFoco }
                .forEach { consulta ->
                val cartao = renderizarConsulta(consulta)
                // The card is already in the container. post waits for layout so cartao.top is
                // measured before the scroll.
                if (idFoco > 0 && consulta.optInt("id_agendamento") == idFoco) {
                    cartao.setBackgroundColor(Color.parseColor("#30260F"))
                    cartao.post {
                        findViewById<ScrollView>(R.id.scrollHistorico).smoothScrollTo(0, cartao.top)
                    }
                }
            }
        }
        // Opened after the list is built, so the history is in place when the user comes back.
        pagamentoAlvo?.let(::abrirPagamento)
    }

    /**
     * setPadding takes pixels, so the heading spacing varies with screen density.
     */
    private fun titulo(texto: String) {
        container.addView(TextView(this).apply {
            text = texto
            textSize = 17f
            setTextColor(Color.parseColor("#FFD166"))
            setPadding(0, 12, 0, 8)
        })
    }

    /**
     * Inflates without attaching, then adds the card itself at the end and returns it so
     * renderizar can highlight it and scroll to it.
     */
    private fun renderizarConsulta(item: JSONObject): View {
        val cartao = layoutInflater.inflate(R.layout.item_consulta, container, false)
        val status = item.optString("status_pagamento")
        val cancelado = item.optString("status_agendamento") in listOf("cancelado", "cancelada")
        val pago = status in listOf("pago", "confirmado")
        val podePagar = item.optBoolean("pode_pagar")
        // Blank parts are dropped. A date and a time join with " às " between them, and either one
        // alone shows without the connector.
        val data = listOf(item.optString("data_formatada", ""), item.optString("hora", ""))
            .filter { it.isNotBlank() }.joinToString(" às ")
        val prazo = item.optString("data_limite", "")

        cartao.findViewById<TextView>(R.id.txtDataConsulta).text = data
        cartao.findViewById<TextView>(R.id.txtTipoAtendimento).text = listOf(
            item.optString("nome_medico", ""), item.optString("tipo_atendimento", "Consulta")
        ).filter { it.isNotBlank() }.joinToString("\n")
        cartao.findViewById<TextView>(R.id.txtStatusPagamento).apply {
            // Cancellation wins over any payment state. prazo_vencido is checked before recusado
            // and pendente, so an overdue rejected receipt reads Prazo vencido. Unknown codes fall
            // back to the raw value, so em_processamento becomes Em processamento.
            text = when {
                cancelado -> if (pago) "Cancelada · paga" else "Cancelada"
                pago -> "Pago"
                status == "comprovante_enviado" -> "Em análise"
                status == "isento" -> "Isento"
                item.optString("status_agendamento") == "aguardando_comprovante" -> "Plantão ainda não solicitado"
                item.optBoolean("prazo_vencido") -> "Prazo vencido"
                status in listOf("recusado", "comprovante_recusado") -> "Comprovante recusado"
                status == "pendente" -> "Pagamento pendente"
                else -> status.replace('_', ' ').replaceFirstChar { it.uppercase(Locale.ROOT) }
            }
            setTextColor(Color.parseColor(if (pago) "#8CD990" else "#FFD166"))
        }
        cartao.findViewById<TextView>(R.id.txtValorConsulta).text =
            moeda.format(item.optDouble("valor_pago", 0.0))
        cartao.findViewById<TextView>(R.id.txtPrazoConsulta).apply {
            // The deadline line is shown only for payable items that have a deadline.
            visibility = if (podePagar && prazo.isNotBlank()) View.VISIBLE else View.GONE
            text = "Pague até $prazo"
        }
        // pode_pagar takes precedence over tem_comprovante. When neither holds, visibility is left
        // as the layout sets it.
        cartao.findViewById<Button>(R.id.btnAcaoFinanceira).apply {
            when {
                podePagar -> {
                    visibility = View.VISIBLE
                    text = "Pagar agora"
                    setOnClickListener { abrirPagamento(item) }
                }
                item.optBoolean("tem_comprovante") -> {
                    visibility = View.VISIBLE
                    text = "Ver comprovante"
                    setOnClickListener { abrirComprovante(item.optInt("id_agendamento")) }
                }
            }
        }

        cartao.findViewById<Button>(R.id.btnCancelarConsulta).apply {
            if (item.optBoolean("pode_cancelar")) {
                val id = item.optInt("id_agendamento")
                visibility = View.VISIBLE
                // The button stays disabled while a cancel for this id is in flight, including on
                // cards rebuilt during that time.
                isEnabled = id !in cancelamentosEmAndamento
                setOnClickListener {
                    val aviso = buildString {
                        append(getString(R.string.historico_cancelar_confirmacao))
                        // The payment warning is added whenever money may already be involved:
                        // paid, payable, receipt under review, or receipt rejected.
                        if (pago || podePagar || status == "comprovante_enviado" ||
                            status in listOf("recusado", "comprovante_recusado")
                        ) append("\n\n").append(getString(R.string.historico_cancelar_pagamento))
                    }
                    AlertDialog.Builder(this@HistoricoAtendimentosActivity)
                        .setTitle(R.string.historico_cancelar_consulta)
                        .setMessage(aviso)
                        .setNegativeButton(R.string.historico_manter_consulta, null)
                        .setPositiveButton(R.string.historico_cancelar_consulta) { _, _ ->
                            cancelarConsulta(id, this, cartao.findViewById(R.id.btnAcaoFinanceira))
                        }
                        .show()
                }
            }
        }

        // A card rebuilt while its cancel is running also gets its pay or receipt button disabled.
        if (item.optInt("id_agendamento") in cancelamentosEmAndamento) {
            cartao.findViewById<Button>(R.id.btnAcaoFinanceira).isEnabled = false
        }
        container.addView(cartao)
        return cartao
    }

    private fun cancelarConsulta(id: Int, cancelar: Button, pagar: Button) {
        // add returns false for an id already in flight, so a second confirmation does nothing.
        if (!cancelamentosEmAndamento.add(id)) return
        cancelar.isEnabled = false
        pagar.isEnabled = false
        val json = JSONObject().put("acao", "cancelar_consulta").put("id_agendamento", id)
        // Posts to the same endpoint as the history fetch, and the acao field selects the
        // operation.
        val request = Request.Builder().url(url).header("X-Hormet-Session", token)
            .post(json.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                concluirCancelamento("Falha de conexão. Confira se a consulta foi cancelada.")
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    // A body that is not JSON yields null and the generic message. Any non-blank
                    // detalhe from the server is shown as sent, whatever the status code.
                    val dados = runCatching { JSONObject(it.body?.string().orEmpty()) }.getOrNull()
                    val mensagem = dados?.optString("detalhe")?.takeIf { texto ->
                        texto.isNotBlank()
                    } ?: "Não foi possível confirmar o cancelamento."
                    // Only a 401 leads to the sign-in prompt. Every other outcome refetches the
                    // list so the card matches the server.
                    concluirCancelamento(mensagem, it.code == 401)
                }
            }

            // Runs on the main thread, where the id leaves the in-flight set before the refetch
            // rebuilds cards with their buttons enabled again.
            private fun concluirCancelamento(mensagem: String, sessaoExpirada: Boolean = false) {
                runOnUiThread {
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    cancelamentosEmAndamento.remove(id)
                    Toast.makeText(this@HistoricoAtendimentosActivity, mensagem, Toast.LENGTH_LONG).show()
                    if (sessaoExpirada) informarSessaoExpirada()
                    else buscarHistorico()
                }
            }
        })
    }

    /**
     * Chooses the screen by tipo_consulta. Both screens get the same extras, with the amount sent
     * under two keys.
     */
    private fun abrirPagamento(item: JSONObject) {
        val tela = if (item.optString("tipo_consulta") == "plantao") {
            PagamentoPlantaoActivity::class.java
        } else {
            PagamentoActivity::class.java
        }
        startActivity(Intent(this, tela).apply {
            putExtra("ID_AGENDAMENTO", item.optInt("id_agendamento"))
            putExtra("VALOR_CONSULTA", item.optDouble("valor_pago", 0.0))
            putExtra("VALOR_PLANTAO", item.optDouble("valor_pago", 0.0))
            putExtra("DATA_LIMIT_PIX", item.optString("data_limite"))
            putExtra("PIX_COPIA_COLA", item.optString("pix_copia_cola"))
            putExtra("NOME_MEDICO", item.optString("nome_medico"))
            putExtra("ESPECIALIDADE_MEDICO", item.optString("especialidade"))
            putExtra("TIPO_CONSULTA", item.optString("tipo_consulta"))
        })
    }

    private fun abrirComprovante(id: Int) {
        // The id goes in the comprovante query parameter on the history URL, with the same session
        // header.
        val request = Request.Builder()
            .url("$url?comprovante=$id")
            .header("X-Hormet-Session", token)
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                informarFalhaComprovante()
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    response.use {
                        if (it.code == 401) {
                            runOnUiThread { informarSessaoExpirada() }
                            return
                        }
                        val corpo = it.body
                        if (!it.isSuccessful || corpo == null) throw IOException("Comprovante indisponível")
                        // The file extension comes from the exact content type string. Any other
                        // string, including one that carries parameters, ends in the failure
                        // toast.
                        val mimeType = corpo.contentType()?.toString().orEmpty()
                        val extensao = when (mimeType) {
                            "image/png" -> "png"
                            "image/webp" -> "webp"
                            "application/pdf" -> "pdf"
                            "image/jpeg" -> "jpg"
                            else -> throw IOException("Formato indisponível")
                        }
                        val diretorio = File(cacheDir, "comprovantes").apply { mkdirs() }
                        // createTempFile gives each download a unique name in cache/comprovantes,
                        // so earlier receipts are not overwritten.
                        val arquivo = File.createTempFile("comprovante-", ".$extensao", diretorio)
                        arquivo.outputStream().use { saida -> corpo.byteStream().use { entrada -> entrada.copyTo(saida) } }
                        // The authority must match a FileProvider declared as
                        // packageName.fileprovider whose paths cover this folder. Otherwise
                        // getUriForFile throws and the catch shows the failure toast.
                        val uri = FileProvider.getUriForFile(
                            this@HistoricoAtendimentosActivity,
                            "${packageName}.fileprovider",
                            arquivo
                        )
                        runOnUiThread { informarComprovanteAberto(uri, mimeType) }
                    }
                } catch (_: Exception) {
                    informarFalhaComprovante()
                }
            }

            // Runs on the main thread. The read flag lets the viewer app open the content URI, and
            // a device with no app for the type gets the failure toast.
            private fun informarComprovanteAberto(uri: Uri, mimeType: String) {
                if (isFinishing || isDestroyed) return
                try {
                    startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, mimeType)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                } catch (_: ActivityNotFoundException) {
                    informarFalhaComprovante()
                }
            }
        })
    }

    /**
     * Posts to the main thread because it is called both from OkHttp threads and from the UI.
     */
    private fun informarFalhaComprovante() {
        runOnUiThread {
            if (!isFinishing && !isDestroyed) {
                Toast.makeText(this, "Não foi possível abrir o comprovante.", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
