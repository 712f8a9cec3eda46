package com.example.myapplication

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ProgressBar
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

/**
 * Checkout of an immediate (on-duty) consultation: shows the doctor and the on-duty fee, and after the consent
 * box books it through criar_agendamento (tipo_consulta "plantao", no agenda slot), then opens the Pix payment.
 */
class CheckoutPlantaoActivity : AppCompatActivity() {

    private val client = OkHttpClient()
    private var idMedico: Int = 0
    private var valorPlantao: Double? = null

    private lateinit var btnConfirmar: Button
    private lateinit var checkLgpd: CheckBox
    private lateinit var txtPreco: TextView
    private lateinit var progresso: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_checkout_plantao)

        // ListaMedicosActivity sends the id as a String
        idMedico = intent.getStringExtra("ID_MEDICO")?.toIntOrNull() ?: intent.getIntExtra("ID_MEDICO", 0)
        val nomeMedico = intent.getStringExtra("NOME_MEDICO") ?: "Médico(a)"
        val especialidadeMedico = intent.getStringExtra("ESPECIALIDADE_MEDICO") ?: "Clínica Geral"

        btnConfirmar = findViewById(R.id.btnConfirmarPlantao)
        checkLgpd = findViewById(R.id.checkLgpd)
        txtPreco = findViewById(R.id.txtPrecoPlantao)
        progresso = findViewById(R.id.progressCarregandoPlantao)

        findViewById<TextView>(R.id.txtNomeMedicoPlantao).text = nomeMedico
        findViewById<TextView>(R.id.txtEspecPlantao).text = especialidadeMedico
        findViewById<ImageButton>(R.id.btnVoltarCheckoutPlantao).setOnClickListener { finish() }

        // The button waits for both the consent and the on-duty fee
        atualizarBotao()
        checkLgpd.setOnCheckedChangeListener { _, _ -> atualizarBotao() }

        btnConfirmar.setOnClickListener {
            val idPacienteLogado = getSharedPreferences("HormetPrefs", Context.MODE_PRIVATE)
                .getString("ID_PACIENTE", "") ?: ""
            if (idPacienteLogado.isEmpty() || idMedico <= 0) {
                Toast.makeText(this, "Erro: Informações do plantão incompletas.", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            solicitarPlantao(idPacienteLogado.toInt(), nomeMedico)
        }

        buscarValorPlantao()
    }

    private fun atualizarBotao() {
        val liberado = checkLgpd.isChecked && valorPlantao != null && progresso.visibility != View.VISIBLE
        btnConfirmar.isEnabled = liberado
        btnConfirmar.alpha = if (liberado) 1.0f else 0.5f
    }

    private fun buscarValorPlantao() {
        progresso.visibility = View.VISIBLE
        txtPreco.text = "Carregando..."
        val request = Request.Builder()
            .url("https://agenda.example/api/agendamento_api.php?action=get_honorario&medico_id=$idMedico&tipo_consulta=plantao")
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { mostrarFalhaValor() }
            }

            override fun onResponse(call: Call, response: Response) {
                val respostaString = response.body?.string() ?: ""
                runOnUiThread {
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    val json = runCatching { JSONObject(respostaString) }.getOrNull()
                    if (json?.optBoolean("ok", false) != true) return@runOnUiThread mostrarFalhaValor()
                    valorPlantao = json.optDouble("valor", 0.0)
                    txtPreco.text = json.optString("valor_formatado", String.format("R$ %.2f", valorPlantao))
                    progresso.visibility = View.GONE
                    atualizarBotao()
                }
            }
        })
    }

    private fun mostrarFalhaValor() {
        if (isFinishing || isDestroyed) return
        progresso.visibility = View.GONE
        txtPreco.text = "Valor indisponível"
        Toast.makeText(this, "Não foi possível carregar o valor do plantão.", Toast.LENGTH_SHORT).show()
    }

    private fun solicitarPlantao(idPaciente: Int, nomeMedico: String) {
        btnConfirmar.text = "SOLICITANDO PLANTÃO..."
        progresso.visibility = View.VISIBLE
        atualizarBotao()

        val json = JSONObject().apply {
            put("id_paciente", idPaciente)
            put("id_medico", idMedico)
            put("tipo_consulta", "plantao")
            put("tipo_agendamento", "primeira_consulta")
        }
        val request = Request.Builder()
            .url("https://clinica.example/api/criar_agendamento.php")
            .post(json.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { liberarNovaTentativa("Falha na conexão com o servidor.") }
            }

            override fun onResponse(call: Call, response: Response) {
                val responseData = response.body?.string() ?: ""
                runOnUiThread {
                    if (isFinishing || isDestroyed) return@runOnUiThread
                    val resposta = runCatching { JSONObject(responseData) }.getOrNull()
                    if (resposta == null || resposta.optString("status") != "sucesso" || !resposta.has("id_agendamento")) {
                        return@runOnUiThread liberarNovaTentativa(
                            resposta?.optString("detalhe")?.takeIf { it.isNotBlank() } ?: "Não foi possível solicitar o plantão."
                        )
                    }
                    startActivity(Intent(this@CheckoutPlantaoActivity, PagamentoPlantaoActivity::class.java).apply {
                        putExtra("ID_AGENDAMENTO", resposta.getInt("id_agendamento"))
                        putExtra("VALOR_CONSULTA", resposta.optDouble("valor", valorPlantao ?: 0.0))
                        putExtra("PIX_COPIA_COLA", resposta.optString("pix_copia_cola", ""))
                        putExtra("NOME_MEDICO", nomeMedico)
                    })
                    finish()
                }
            }
        })
    }

    private fun liberarNovaTentativa(mensagem: String) {
        if (isFinishing || isDestroyed) return
        progresso.visibility = View.GONE
        btnConfirmar.text = "CONFIRMAR E PAGAR"
        atualizarBotao()
        Toast.makeText(this, mensagem, Toast.LENGTH_LONG).show()
    }
}
