/*
 * Collects payment for an on-call shift request by Pix, then uploads an image of the payment
 * receipt to the server. onCreate reads the booking id, amount, doctor name and Pix code from the
 * launching Intent and wires up the buttons. The send button asks for confirmation and then opens
 * the content picker, whose result goes to enviarComprovantePlantao. That method builds a
 * multipart POST, disables the send button while the request runs, and handles the JSON reply on
 * the UI thread. idAgendamento is the state that onCreate and the upload share.
 */
package com.example.myapplication

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import java.io.InputStream

class PagamentoPlantaoActivity : AppCompatActivity() {

    /**
     * One client per Activity instance, reused by every upload from this screen.
     */
    private val client = OkHttpClient()
    /**
     * Zero is the default when the extra is missing, and the upload refuses any value of zero or
     * below.
     */
    private var idAgendamento: Int = 0
    private var nomeMedico: String = ""

    /**
     * Registered as a field initializer so it exists before the Activity starts; the picker hands
     * back a null Uri when the user leaves without choosing a file.
     */
    private val selecionarComprovanteLauncher =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
            if (uri != null) {
                enviarComprovantePlantao(uri)
            } else {
                Toast.makeText(this, "Nenhum arquivo selecionado.", Toast.LENGTH_SHORT).show()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pagamento_plantao)

        // Kept in a field so enviarComprovantePlantao can read it later from the picker callback.
        idAgendamento = intent.getIntExtra("ID_AGENDAMENTO", 0)
        val valorConsulta = intent.getDoubleExtra("VALOR_CONSULTA", 0.0)
        nomeMedico = intent.getStringExtra("NOME_MEDICO") ?: "Médico"
        val chavePix = intent.getStringExtra("PIX_COPIA_COLA") ?: ""

        Log.d("HormetUpload", "ID capturado com sucesso no onCreate: $idAgendamento")

        val btnVoltar = findViewById<ImageButton>(R.id.btnVoltarPagamentoPlantao)
        val txtValor = findViewById<TextView>(R.id.txtValorPixPlantao)
        val txtChavePix = findViewById<TextView>(R.id.txtChavePixPlantao)
        val btnCopiarPix = findViewById<Button>(R.id.btnCopiarPixPlantao)
        val btnEnviar = findViewById<Button>(R.id.btnEnviarComprovantePlantao)
        val btnVoltarInicio = findViewById<Button>(R.id.btnVoltarInicioPlantao)

        // Two decimals in the default locale, e.g. 150.5 shows as "R$ 150.50" or "R$ 150,50"
        // depending on the device's decimal separator.
        txtValor.text = String.format("R$ %.2f", valorConsulta)
        txtChavePix.text = if (chavePix.isNotEmpty()) chavePix else "Chave PIX não configurada."

        btnVoltar.setOnClickListener { finish() }

        btnCopiarPix.setOnClickListener {
            // Guards an empty code even though the button is disabled for that case below.
            if (chavePix.isEmpty()) return@setOnClickListener
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("Pix Plantao", chavePix)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(this, "Código Pix copiado!", Toast.LENGTH_SHORT).show()
        }

        // isBlank also disables both buttons for a code made only of spaces, which the copy
        // listener's isEmpty check would let through; without a Pix code the user cannot reach the
        // picker at all.
        btnCopiarPix.isEnabled = !chavePix.isBlank()
        btnEnviar.isEnabled = !chavePix.isBlank()

        btnEnviar.setOnClickListener {
            // Only the dialog's positive button launches the picker, filtered to image MIME types;
            // "Voltar" just dismisses the dialog.
            AlertDialog.Builder(this)
                .setTitle("Confirmar interesse no plantão")
                .setMessage("A solicitação só entra na fila do médico depois que você enviar o comprovante do Pix.")
                .setPositiveButton("Confirmar e anexar") { _, _ ->
                    selecionarComprovanteLauncher.launch("image/*")
                }
                .setNegativeButton("Voltar", null)
                .show()
        }

        btnVoltarInicio.setOnClickListener {
            val intentHome = Intent(this, MainActivity::class.java)
            // CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity instance and drops the
            // screens above it, instead of stacking a new one.
            intentHome.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intentHome)
            finish()
        }
    }

    private fun enviarComprovantePlantao(fileUri: Uri) {
        // Stops a launch that had no valid ID_AGENDAMENTO extra before any file is read.
        if (idAgendamento <= 0) {
            Toast.makeText(this, "Erro: Código de agendamento não localizado na Activity.", Toast.LENGTH_SHORT).show()
            return
        }

        try {
            // The whole image is read into memory; use closes the stream, and a null stream from
            // the resolver leaves arquivoBytes null.
            val inputStream: InputStream? = contentResolver.openInputStream(fileUri)
            val arquivoBytes = inputStream?.use { it.readBytes() }

            if (arquivoBytes == null) {
                Toast.makeText(this, "Não foi possível ler o arquivo selecionado.", Toast.LENGTH_SHORT).show()
                return
            }

            // The file part is named from the booking id, e.g. comprovante_42.jpg for booking 42.
            val mediaTypeImagem = "image/jpeg".toMediaType()
            val requestBody: RequestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("sessao_app", "1")
                .addFormDataPart("confirmar_interesse", "1")
                .addFormDataPart("id_agendamento", idAgendamento.toString())
                .addFormDataPart("comprovante", "comprovante_$idAgendamento.jpg", arquivoBytes.toRequestBody(mediaTypeImagem))
                .build()

            val request = Request.Builder()
                .url("https://servidor.example/api/enviar_comprovante.php")
                .header("X-Hormet-Session", getSharedPreferences("HormetPrefs", Context.MODE_PRIVATE).getString("API_TOKEN_PACIENTE", "") ?: "")
                .post(requestBody)
                .build()

            // Disabled before enqueue so a second tap cannot start a parallel upload; both
            // callbacks turn it back on.
            val botao = findViewById<Button>(R.id.btnEnviarComprovantePlantao)
            botao.isEnabled = false

            // enqueue runs the call off the main thread, so every view change in the callbacks
            // goes through runOnUiThread.
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    runOnUiThread {
                        botao.isEnabled = true
                        Toast.makeText(this@PagamentoPlantaoActivity, "Falha de conexão com o servidor.", Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    // The body is read on OkHttp's callback thread before switching to the UI
                    // thread. An empty body fails parsing and lands in the catch below; a read
                    // that breaks off is a connection failure.
                    val respostaString = try { response.body?.string() ?: "" } catch (e: IOException) { onFailure(call, e); return }
                    runOnUiThread {
                        // Skips all UI work if the user left the screen while the request was
                        // running.
                        if (!isFinishing && !isDestroyed) {
                            botao.isEnabled = true
                            try {
                                val json = JSONObject(respostaString)
                                // Only the status "sucesso" counts as success; any other reply
                                // shows the server's detalhe text, or a generic message if there
                                // is none.
                                if (json.optString("status") == "sucesso") {
                                    Toast.makeText(
                                        this@PagamentoPlantaoActivity,
                                        "Plantão solicitado. Aguarde a análise do médico.",
                                        Toast.LENGTH_LONG
                                    ).show()
                                    
                                    // On success the app moves on to AvisosActivity and closes
                                    // this screen, so Back does not return to the payment.
                                    val intent = Intent(this@PagamentoPlantaoActivity, AvisosActivity::class.java)
                                    startActivity(intent)
                                    finish()
                                } else {
                                    val detalhe = json.optString("detalhe", "Erro ao processar envio.")
                                    Toast.makeText(this@PagamentoPlantaoActivity, detalhe, Toast.LENGTH_LONG).show()
                                }
                            } catch (e: Exception) {
                                // Reached when the body is not a JSON object, including an empty
                                // body.
                                Toast.makeText(this@PagamentoPlantaoActivity, "Erro na leitura de resposta da VPS.", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
            })

        } catch (e: Exception) {
            // Catches failures from opening or reading the chosen Uri, so a bad pick shows a
            // message instead of crashing.
            e.printStackTrace()
            Toast.makeText(this, "Erro ao abrir o arquivo do comprovante.", Toast.LENGTH_SHORT).show()
        }
    }
}
