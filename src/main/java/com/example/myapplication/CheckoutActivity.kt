/*
 * Confirms a booking. It reads the doctor, price and schedule data from the launching intent,
 * shows them, and keeps the confirm button disabled until the consent checkbox is ticked. On
 * confirm it posts a JSON booking request with OkHttp and handles the reply on the UI thread. A
 * successful return visit goes back to MainActivity, any other success opens PagamentoActivity
 * with the payment data, and a refusal or unreadable reply enables the button again. The patient
 * ID comes from shared preferences.
 */
package com.example.myapplication

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONObject

import java.io.IOException

class CheckoutActivity : AppCompatActivity() {

    private val client = OkHttpClient()
    /**
     * Set in onCreate from ID_MEDICO, read either as a numeric string or as an int extra. A string
     * that does not parse falls back to the int extra, which then gives 0, and 0 blocks the submit
     * check.
     */
    private var idMedico: Int = 0 // ID do médico

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_checkout)

        // 1. Recebendo os dados da tela anterior
        idMedico = intent.getStringExtra("ID_MEDICO")?.toIntOrNull() ?: intent.getIntExtra("ID_MEDICO", 0)

        val nomeMedico = intent.getStringExtra("NOME_MEDICO") ?: "Médico(a)"
        val especialidadeMedico = intent.getStringExtra("ESPECIALIDADE_MEDICO") ?: "Clínica Geral"
        // A missing extra gives 0.0.
        val valorConsulta = intent.getDoubleExtra("VALOR_CONSULTA", 0.0)

        // Dados da agenda selecionada
        val idAgendaSelecionada = intent.getIntExtra("ID_AGENDA", 0)
        // This flag sets the price shown, the button labels, the booking type sent to the server
        // and whether payment is skipped.
        val retornoPrevio = intent.getBooleanExtra("RETORNO_PREVIO", false)
        val tipoConsulta = intent.getStringExtra("TIPO_CONSULTA") ?: "online"

        // Elementos da UI
        val btnVoltar = findViewById<ImageButton>(R.id.btnVoltarCheckout)
        val txtNomeMedico = findViewById<TextView>(R.id.txtNomeMedicoCheckout)
        val txtEspecialidade = findViewById<TextView>(R.id.txtEspecMedicoCheckout)
        val txtValor = findViewById<TextView>(R.id.txtPrecoCheckout)
        val btnFinalizar = findViewById<Button>(R.id.btnPagarCheckout)
        val checkLgpdCfm = findViewById<CheckBox>(R.id.checkLgpdCfm)

        // 2. Preenchendo a tela
        txtNomeMedico.text = nomeMedico
        txtEspecialidade.text = especialidadeMedico
        // The format uses the device's default locale, so 150.0 may show as "R$ 150.00" or "R$
        // 150,00". A return visit always shows zero.
        txtValor.text = if (retornoPrevio) "R$ 0,00" else String.format("R$ %.2f", valorConsulta)

        // 3. Lógica do Termo LGPD/CFM
        btnFinalizar.isEnabled = false
        // The half-transparent look shows the button is disabled until consent is given.
        btnFinalizar.alpha = 0.5f

        // The listener keeps the button's enabled state and opacity in step with the checkbox.
        checkLgpdCfm?.setOnCheckedChangeListener { _, isChecked ->
            btnFinalizar.isEnabled = isChecked
            btnFinalizar.alpha = if (isChecked) 1.0f else 0.5f
        }

        // 4. Ação de Voltar
        btnVoltar.setOnClickListener {
            finish()
        }

        btnFinalizar.setOnClickListener {
            // Checked again on tap, so a click never goes through without consent.
            if (checkLgpdCfm?.isChecked != true) {
                Toast.makeText(this, "É necessário concordar com os termos para continuar.", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }

            // 1. Pegar o ID do paciente que está logado na memória do app
            val sharedPref = getSharedPreferences("HormetPrefs", Context.MODE_PRIVATE)
            // The value is an empty string when no patient ID is stored.
            val idPacienteLogado = sharedPref.getString("ID_PACIENTE", "") ?: ""

            // Validações dos dados do agendamento
            if (idPacienteLogado.isEmpty() || idMedico <= 0 || idAgendaSelecionada == 0) {
                Toast.makeText(this, "Erro: Informações de agendamento incompletas.", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }

            // Feedback visual
            btnFinalizar.text = "PROCESSANDO AGENDAMENTO..."
            // Disabling the button while the request is pending stops a second tap from sending a
            // duplicate booking.
            btnFinalizar.isEnabled = false

            // 2. Montar o Pacote JSON
            val jsonCriarAgendamento = JSONObject().apply {
                // The patient ID is stored as a string but sent as a JSON number.
                put("id_paciente", idPacienteLogado.toInt())
                put("id_medico", idMedico)
                put("id_agenda", idAgendaSelecionada)
                put("tipo_consulta", tipoConsulta)
                // retornoPrevio sets the booking type sent to the server and later decides
                // whether payment is skipped.
                put("tipo_agendamento", if (retornoPrevio) "retorno" else "primeira_consulta")
            }

            val mediaType = "application/json; charset=utf-8".toMediaType()
            val requestBody = jsonCriarAgendamento.toString().toRequestBody(mediaType)

            // 3. Chamar o PHP: criar_agendamento.php
            val request = Request.Builder()
                .url("https://clinica.example/api/criar_agendamento.php")
                .post(requestBody)
                .build()

            // enqueue returns at once and calls back on an OkHttp worker thread, which is why UI
            // changes go through runOnUiThread.
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    runOnUiThread {
                        btnFinalizar.isEnabled = true
                        // The label is restored to the one that matches the booking type.
                        btnFinalizar.text = if (retornoPrevio) "CONFIRMAR RETORNO" else "CONFIRMAR E PAGAR"
                        Toast.makeText(this@CheckoutActivity, "Falha na conexão com o servidor.", Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    // The body is read here, off the main thread. An empty body makes JSONObject
                    // throw below, which leads to the "TENTAR NOVAMENTE" branch; a read that
                    // breaks off is a connection failure.
                    val responseData = try { response.body?.string() ?: "" } catch (e: IOException) { onFailure(call, e); return }
                    // Logs the raw body before parsing, including replies that fail to parse.
                    Log.d("HormetAPI", "Resposta do PHP: $responseData")

                    runOnUiThread {
                        try {
                            // A body that is not JSON throws here and goes to the catch branch.
                            val json = JSONObject(responseData)

                            // Verifica se o servidor confirmou a reserva
                            if (json.optString("status", "erro") == "sucesso") {
                                if (retornoPrevio) {
                                    // Retorno → já confirmado, sem pagamento. Volta pra Home.
                                    Toast.makeText(this@CheckoutActivity, "Retorno agendado com sucesso!", Toast.LENGTH_LONG).show()
                                    val intentHome = Intent(this@CheckoutActivity, MainActivity::class.java)
                                    // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity
                                    // and removes the activities above it.
                                    intentHome.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    startActivity(intentHome)
                                    finish()
                                    return@runOnUiThread
                                }

                                // A missing id_agendamento throws JSONException and ends in the
                                // "TENTAR NOVAMENTE" branch.
                                val idAgendamentoSucesso = json.getInt("id_agendamento")

                                // Abre a tela de pagamento
                                val intentPagamento = Intent(this@CheckoutActivity, PagamentoActivity::class.java).apply {

                                    // Enviando não só o ID, mas também os dados que a tela de PIX precisa
                                    putExtra("ID_AGENDAMENTO", idAgendamentoSucesso)
                                    // The server's value takes priority, and the price from the
                                    // intent is used when it is absent.
                                    putExtra("VALOR_CONSULTA", json.optDouble("valor", valorConsulta))
                                    // A dash placeholder is passed when the server sends no
                                    // deadline.
                                    putExtra("DATA_LIMIT_PIX", json.optString("data_limite", "--/--/---- --:--"))
                                    putExtra("NOME_MEDICO", nomeMedico)
                                    putExtra("ID_MEDICO", idMedico)
                                    // Código do PIX devolvido pelo servidor
                                    putExtra("PIX_COPIA_COLA", json.optString("pix_copia_cola", ""))
                                    // Repassa o tipo de consulta
                                    putExtra("TIPO_CONSULTA", tipoConsulta)
                                    // Repassa a Especialidade
                                    putExtra("ESPECIALIDADE_MEDICO", especialidadeMedico)
                                }
                                startActivity(intentPagamento)
                                // Finishing here keeps back navigation from the payment screen
                                // from returning to this form.
                                finish()
                            } else {
                                // O servidor recusou a reserva
                                val mensagemErro = json.optString("detalhe", "Este horário não está mais disponível.")
                                btnFinalizar.isEnabled = true
                                btnFinalizar.text = if (retornoPrevio) "CONFIRMAR RETORNO" else "CONFIRMAR E PAGAR"
                                Toast.makeText(this@CheckoutActivity, mensagemErro, Toast.LENGTH_LONG).show()
                            }
                        } catch (e: Exception) {
                            btnFinalizar.isEnabled = true
                            // This label is used for both booking types, unlike the refusal
                            // branch.
                            btnFinalizar.text = "TENTAR NOVAMENTE"
                            Toast.makeText(this@CheckoutActivity, "Erro ao processar resposta da reserva.", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            })
        }
    }
}
