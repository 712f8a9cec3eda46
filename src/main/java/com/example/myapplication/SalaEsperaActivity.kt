package com.example.myapplication

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import java.io.IOException
import java.util.Locale

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class SalaEsperaActivity : AppCompatActivity() {

    private val client = OkHttpClient()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Assigned only when polling starts, so any code touching it must check isInitialized first.
     */
    private lateinit var verificadorRunnable: Runnable
    private var idConsultaCompleto: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sala_espera)

        val btnCancelar = findViewById<Button>(R.id.btnCancelarEspera)

        // Pega o ID completo da consulta recebido pela Intent
        idConsultaCompleto = intent.getStringExtra("ID_CONSULTA") ?: ""

        btnCancelar.setOnClickListener {
            pararVerificacao()
            finish()
        }

        // A missing or empty ID never starts polling; the screen shows an error and closes.
        if (idConsultaCompleto.isNotEmpty()) {
            iniciarVigilanciaDaConsulta()
        } else {
            Toast.makeText(this, "Erro: Identificador da consulta ausente.", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    private fun iniciarVigilanciaDaConsulta() {
        // Remove o prefixo para enviar apenas o ID numérico ao servidor
        val apenasIdNumerico = idConsultaCompleto.replace("HORMET_CONF_", "")

        verificadorRunnable = object : Runnable {
            override fun run() {
                // A reply that arrived after the screen was closed may have posted this again;
                // it ends here instead of polling on.
                if (isFinishing || isDestroyed) return
                val formBody = FormBody.Builder()
                    .add("ID_CONSULTA", apenasIdNumerico)
                    .build()

                val request = Request.Builder()
                    .url("https://clinica.example/api/verificar_status_consulta.php")
                    .post(formBody)
                    .build()

                // Callbacks run off the main thread; UI work goes through runOnUiThread, and
                // retries return via the main-looper handler.
                client.newCall(request).enqueue(object : Callback {
                    override fun onResponse(call: Call, response: Response) {
                        // Trimmed and upper-cased, so " aceito\n" counts as accepted; a missing
                        // body becomes "" and is retried, and so does a read that breaks off.
                        val status = try { response.body?.string()?.trim()?.uppercase(Locale.ROOT) ?: "" } catch (e: IOException) { "" }

                        if (status == "ACEITO") {
                            pararVerificacao()
                            runOnUiThread {
                                Toast.makeText(this@SalaEsperaActivity, "Consulta Aceita! Iniciando...", Toast.LENGTH_SHORT).show()
                                iniciarVideoChamada(idConsultaCompleto)
                            }
                        } else {
                            // Se não for aceito, tenta novamente em 3 segundos
                            handler.postDelayed(verificadorRunnable, 3000)
                        }
                    }

                    override fun onFailure(call: Call, e: IOException) {
                        // Em caso de erro de rede, tenta novamente depois de um tempo
                        handler.postDelayed(verificadorRunnable, 3000)
                    }
                })
            }
        }
        // The first check runs at once; the next is scheduled only after a reply or failure, so
        // one request is in flight at a time.
        handler.post(verificadorRunnable)
    }

    private fun iniciarVideoChamada(idSala: String) {
        try {
            finish()
        } catch (e: Exception) {
            Toast.makeText(this, "Erro ao configurar chamada de vídeo.", Toast.LENGTH_SHORT).show()
        }
    }

    private fun pararVerificacao() {
        if (::verificadorRunnable.isInitialized) {
            handler.removeCallbacks(verificadorRunnable)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        pararVerificacao()
    }
}
