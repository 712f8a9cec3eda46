/*
 * Shows the payment details of one appointment, received as Intent extras, and lets the user copy
 * its PIX code, upload a payment receipt or defer payment. Picking a file goes through the
 * GetContent launcher into enviarComprovanteAgendamento, which reads the bytes, builds a multipart
 * POST and enqueues it on OkHttp. The callback hops back to the UI thread to either show the
 * success panel or re-enable the upload button. idAgendamento is the shared state: set in
 * onCreate, then read by the upload and the history navigation. Both a successful upload and the
 * "pay later" dialog end in exibirTelaSucesso, which swaps the PIX layout for the success layout.
 */
package com.example.myapplication

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONObject

class PagamentoActivity : AppCompatActivity() {

    /**
     * One client per activity instance, used for every receipt upload started from this screen.
     */
    private val client = OkHttpClient()
    /**
     * Stays 0 when the extra is missing, and that 0 is then sent as id_agendamento, put in the
     * file name and forwarded to the history screen.
     */
    private var idAgendamento: Int = 0

    /**
     * Registered as a property initializer so registration happens before the activity starts, as
     * the Activity Result API requires; a null uri means the picker was dismissed without a
     * choice.
     */
    private val selecionarComprovanteLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) {
            enviarComprovanteAgendamento(uri)
        } else {
            Toast.makeText(this, "Nenhum arquivo selecionado.", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pagamento)

        // Capturando os valores passados na Intent
        idAgendamento = intent.getIntExtra("ID_AGENDAMENTO", 0)
        val valorConsulta = intent.getDoubleExtra("VALOR_CONSULTA", 0.0)
        val dataLimite = intent.getStringExtra("DATA_LIMIT_PIX") ?: "--/--/---- --:--"
        val nomeMedico = intent.getStringExtra("NOME_MEDICO") ?: "Médico(a)"
        val especialidadeMedico = intent.getStringExtra("ESPECIALIDADE_MEDICO") ?: "Especialista"
        // An empty string marks "no PIX code": the text view shows a notice instead and the copy
        // button silently does nothing.
        val pixCopiaCola = intent.getStringExtra("PIX_COPIA_COLA") ?: ""

        // Bindings de Interface
        val botaoVoltar = findViewById<ImageButton>(R.id.btnVoltarPagamento)
        val txtNomeMedico = findViewById<TextView>(R.id.txtNomeMedicoPagamento)
        val txtEspecialidade = findViewById<TextView>(R.id.txtEspecialidadePagamento)
        val txtValor = findViewById<TextView>(R.id.txtValorPix)
        val txtDataLimite = findViewById<TextView>(R.id.txtDataLimitePix)
        val txtChavePix = findViewById<TextView>(R.id.txtChavePixCopiaCola)
        val btnCopiarPix = findViewById<Button>(R.id.btnCopiarPix)
        val btnEnviarComprovante = findViewById<Button>(R.id.btnEnviarComprovante)
        val btnPagamentoMaisTarde = findViewById<Button>(R.id.btnPagarMaisTarde)
        val btnVoltarInicio = findViewById<Button>(R.id.btnVoltarInicio)

        // Formatação e Preenchimento dos Dados
        txtNomeMedico.text = nomeMedico
        txtEspecialidade.text = especialidadeMedico
        // String.format uses the default locale, so 150.5 shows as "R$ 150,50" on a
        // Brazilian-Portuguese device and "R$ 150.50" on an English one.
        txtValor.text = String.format("R$ %.2f", valorConsulta)
        txtDataLimite.text = "Pague até: $dataLimite"
        txtChavePix.text = if (pixCopiaCola.isNotEmpty()) pixCopiaCola else "Chave PIX indisponível."

        // Listeners
        botaoVoltar.setOnClickListener { finish() }

        btnCopiarPix.setOnClickListener {
            if (pixCopiaCola.isNotEmpty()) {
                val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("Pix Agendamento", pixCopiaCola)
                clipboard.setPrimaryClip(clip)
                Toast.makeText(this, "Código Pix copiado!", Toast.LENGTH_SHORT).show()
            }
        }

        btnEnviarComprovante.setOnClickListener {
            // The picker may offer any file type; the actual type is only checked later through
            // the content resolver.
            selecionarComprovanteLauncher.launch("*/*")
        }

        btnPagamentoMaisTarde.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("Pagar Mais Tarde")
                .setMessage("Seu horário fica reservado enquanto o pagamento estiver no prazo.\n\nPague até $dataLimite em Consultas e pagamentos.")
                .setPositiveButton("Entendido") { _, _ ->
                    exibirTelaSucesso(false)
                }
                .setNegativeButton("Cancelar", null)
                .show()
        }

        findViewById<Button>(R.id.btnVerConsultasPagamentos).setOnClickListener {
            val intent = Intent(this, HistoricoAtendimentosActivity::class.java).apply {
                // CLEAR_TOP with SINGLE_TOP reuses an existing history activity in the back stack
                // and hands it this intent instead of stacking a new copy; finish then drops this
                // screen.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("ID_AGENDAMENTO", idAgendamento)
            }
            startActivity(intent)
            finish()
        }

        btnVoltarInicio.setOnClickListener { voltarParaHome() }
    }

    private fun enviarComprovanteAgendamento(uri: Uri) {
        val btnEnviar = findViewById<Button>(R.id.btnEnviarComprovante)
        val progressBar = findViewById<ProgressBar>(R.id.progressCarregandoPagamento)

        // Button and spinner stay locked for the whole upload; every failure path below restores
        // them, while success leaves the button disabled because its layout is hidden.
        btnEnviar.isEnabled = false
        progressBar.visibility = View.VISIBLE

        try {
            // openInputStream can return null, which is treated the same as an unreadable file.
            val inputStream = contentResolver.openInputStream(uri) ?: run {
                btnEnviar.isEnabled = true
                progressBar.visibility = View.GONE
                Toast.makeText(this, "Não foi possível ler o arquivo.", Toast.LENGTH_SHORT).show()
                return
            }
            // The whole file is read into memory here, on the main thread, before any request is
            // built.
            val bytes = inputStream.use { it.readBytes() }
            val mimeType = contentResolver.getType(uri) ?: "application/octet-stream"
            // Any type without "pdf" gets a .jpg name: for id 42, application/pdf gives
            // "comprovante_eletiva_42.pdf" and image/png gives "comprovante_eletiva_42.jpg"; the
            // part still carries the real MIME type.
            val extension = if (mimeType.contains("pdf", true)) "pdf" else "jpg"
            val fileName = "comprovante_eletiva_${idAgendamento}.$extension"

            // toMediaTypeOrNull yields null for an unparsable type string, and the body then has
            // no content type.
            val requestFile = bytes.toRequestBody(mimeType.toMediaTypeOrNull(), 0, bytes.size)
            val filePart = MultipartBody.Part.createFormData("comprovante", fileName, requestFile)

            // The form carries the fixed field sessao_app, the appointment id and the file under
            // the field name "comprovante".
            val requestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("sessao_app", "1")
                .addFormDataPart("id_agendamento", idAgendamento.toString())
                .addPart(filePart)
                .build()

            val request = Request.Builder()
                .url("https://api.example/api/enviar_comprovante.php")
                .header(
                    "X-Hormet-Session",
                    getSharedPreferences("HormetPrefs", MODE_PRIVATE).getString("API_TOKEN_PACIENTE", "") ?: ""
                )
                .post(requestBody)
                .build()

            // enqueue runs the call off the main thread and invokes the callbacks on an OkHttp
            // thread, so every view change inside them is wrapped in runOnUiThread.
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    runOnUiThread {
                        btnEnviar.isEnabled = true
                        progressBar.visibility = View.GONE
                        Toast.makeText(this@PagamentoActivity, "Falha ao enviar arquivo para o servidor.", Toast.LENGTH_SHORT).show()
                    }
                }
                override fun onResponse(call: Call, response: Response) {
                    // The body is read here, on OkHttp's background thread, because string() does
                    // network I/O. Only the parsed outcome is handed to the UI thread. A read that
                    // breaks off is a failed upload.
                    val resStr = try { response.body?.string() ?: "" } catch (e: IOException) { onFailure(call, e); return }
                    runOnUiThread {
                        progressBar.visibility = View.GONE
                        try {
                            val json = JSONObject(resStr)
                            // Only a status of exactly "sucesso" counts; any other status shows
                            // the server's detalhe text or "Erro interno", and a body that is not
                            // JSON falls into the catch below.
                            if (json.optString("status") == "sucesso") {
                                exibirTelaSucesso(true)
                            } else {
                                btnEnviar.isEnabled = true
                                Toast.makeText(this@PagamentoActivity, json.optString("detalhe", "Erro interno"), Toast.LENGTH_LONG).show()
                            }
                        } catch (e: Exception) {
                            btnEnviar.isEnabled = true
                            Toast.makeText(this@PagamentoActivity, "Falha ao enviar arquivo para o servidor.", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            })
        } catch (e: Exception) {
            // Reached for errors thrown while opening, reading or building the request, before
            // anything is queued; network errors arrive through onFailure instead.
            btnEnviar.isEnabled = true
            progressBar.visibility = View.GONE
            Toast.makeText(this, "Não foi possível ler o arquivo.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * comComprovante picks the wording: true after a successful upload, false after the pay-later
     * dialog; the back button is hidden in both cases.
     */
    private fun exibirTelaSucesso(comComprovante: Boolean) {
        findViewById<LinearLayout>(R.id.layoutFluxoPix).visibility = View.GONE
        findViewById<ImageButton>(R.id.btnVoltarPagamento).visibility = View.GONE
        val txtLabel = findViewById<TextView>(R.id.txtStatusTituloSucesso)
        val txtAviso = findViewById<TextView>(R.id.txtAvisoSucesso)
        if (comComprovante) {
            txtLabel.text = "Comprovante Enviado!"
            txtAviso.text = "Seu comprovante foi enviado e está em análise.\n\nAcompanhe a validação em Consultas e pagamentos."
        } else {
            txtLabel.text = "Horário reservado · pagamento pendente"
            txtAviso.text = "Você pode retomar o pagamento em Consultas e pagamentos. Confira o prazo na sua reserva."
        }
        findViewById<LinearLayout>(R.id.layoutSucessoPix).visibility = View.VISIBLE
    }

    private fun voltarParaHome() {
        // Same flag pair as the history navigation, returning to an existing MainActivity instead
        // of stacking a new one, then closing this screen.
        val intentHome = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        startActivity(intentHome)
        finish()
    }
}
