/*
 * Collects a child's name, birth date, sex and parents' heights, works out a target height, and
 * either registers the child on the server or, when an existing patient id arrives in the intent,
 * skips the server and opens Menu1v01 directly. onCreate fills the idGenitorLogado and origem
 * fields, which later pick the endpoint and the TIPO_VINCULO passed on. New records go through a
 * JSON builder and enviarRequisicaoCrescimento, whose callback posts every UI change through
 * runOnUiThread before irParaMenu1v01 hands the data over.
 */
package com.example.myapplication

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

class CadastroCrescimentoActivity : AppCompatActivity() {

    private val client = OkHttpClient()
    /**
     * Id of the logged-in user, sent as id_responsavel; it stays "0" if the matching preference
     * key is missing.
     */
    private var idGenitorLogado: String = "0"
    /**
     * GENITOR selects the stepchild endpoint and the ENTEADO link type; any other value, including
     * this default, is treated as a biological child.
     */
    private var origem: String = "MEDICO"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cadastro_crescimento)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Dados de Crescimento"

        val prefs = getSharedPreferences("HormetPrefs", Context.MODE_PRIVATE)
        // The login type is uppercased before comparing, so "medico" also counts; with no stored
        // value it defaults to patient, and the result decides which preference key holds the
        // logged-in id.
        val medicoLogado = prefs.getString("TIPO_LOGIN", "PACIENTE")?.uppercase() == "MEDICO"
        idGenitorLogado = prefs.getString(if (medicoLogado) "ID_MEDICO" else "ID_PACIENTE", "0") ?: "0"
        origem = intent.getStringExtra("ORIGEM") ?: "MEDICO"

        val editNome = findViewById<EditText>(R.id.editNome)
        val rgSexo = findViewById<RadioGroup>(R.id.rgSexo)
        val editDataNasc = findViewById<EditText>(R.id.editDataNascimento)
        val editAltPai = findViewById<EditText>(R.id.editAltPai)
        val editAltMae = findViewById<EditText>(R.id.editAltMae)
        val btnAvancar = findViewById<MaterialButton>(R.id.btnAvancar)
        val txtTitulo = findViewById<TextView>(R.id.txtTituloCadastro)
        val cardPais = findViewById<LinearLayout>(R.id.cardDadosPais)

        val idFilhoRecebido = intent.getStringExtra("ID_PACIENTE") ?: "0"
        val nomeRecebido = intent.getStringExtra("NOME_PACIENTE")
        val sexoRecebido = intent.getStringExtra("SEXO_PACIENTE")
        val alvoRecebido = intent.getFloatExtra("ALVO_GENETICO", 0f)

        // A non-"0" ID_PACIENTE extra means an existing dependent, so the form is prefilled from
        // the intent extras and the parents' heights card is shown.
        if (idFilhoRecebido != "0") {
            txtTitulo.text = "Alterar Dados do Dependente"
            editNome.setText(nomeRecebido)
            editNome.isEnabled = true
            editDataNasc.setText(intent.getStringExtra("DN_PACIENTE") ?: "")
            editDataNasc.isEnabled = true
            // Anything other than "M", including a missing extra, selects the female button.
            rgSexo.check(if (sexoRecebido == "M") R.id.rbMasc else R.id.rbFem)
            rgSexo.isEnabled = true
            editAltPai.setText(intent.getFloatExtra("ALT_PAI_REC", 0f).toString())
            editAltMae.setText(intent.getFloatExtra("ALT_MAE_REC", 0f).toString())
            cardPais.visibility = View.VISIBLE
        }

        btnAvancar.setOnClickListener {
            val nome = editNome.text.toString().trim()
            val dataN = editDataNasc.text.toString().trim()
            // Commas are turned into dots so "1,75" parses as 1.75; empty or unparseable text
            // becomes 0.
            val altP = editAltPai.text.toString().replace(",", ".").toFloatOrNull() ?: 0f
            val altM = editAltMae.text.toString().replace(",", ".").toFloatOrNull() ?: 0f
            // 1 means male; 2 covers female and the case where no button is checked.
            val sexoFinal = if (rgSexo.checkedRadioButtonId == R.id.rbMasc) 1 else 2

            if (nome.isNotEmpty() && dataN.isNotEmpty()) {
                // A positive target from the intent wins; otherwise 13 is added for boys or
                // subtracted for girls and the sum is halved, e.g. parents 175 and 162 give (175 +
                // 162 + 13) / 2 = 175 for a boy and (175 + 162 - 13) / 2 = 162 for a girl.
                val alvoCalculado = if (alvoRecebido > 0) alvoRecebido else {
                    val somaPaisCorrigida = if (sexoFinal == 1) (altP + altM + 13f) else (altP + altM - 13f)
                    somaPaisCorrigida / 2
                }

                // New dependents are created on the server first; an existing one goes straight to
                // the menu with its received id, without any request.
                if (idFilhoRecebido == "0") {
                    if (origem == "GENITOR") {
                        salvarNovoEnteadoNoBanco(nome, dataN, sexoFinal, altP, altM, idGenitorLogado, alvoCalculado)
                    } else {
                        salvarNovoFilhoNoBanco(nome, dataN, sexoFinal, altP, altM, idGenitorLogado, alvoCalculado)
                    }
                } else {
                    irParaMenu1v01(idFilhoRecebido, nome, sexoFinal, dataN, alvoCalculado)
                }
            } else {
                Toast.makeText(this, "Campos obrigatórios vazios!", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Posts a stepchild record owned by the logged-in user; the target height is not sent but
     * travels on to the next screen.
     */
    private fun salvarNovoEnteadoNoBanco(nome: String, nasc: String, sexo: Int, pai: Float, mae: Float, tutor: String, alvo: Float) {
        val json = JSONObject().apply {
            put("id_responsavel", tutor)
            put("nome", nome)
            put("nascimento", nasc)
            put("sexo", if (sexo == 1) "M" else "F")
            put("tipo_vinculo", "ENTEADO")
            put("altura_pai_bio", pai)
            put("altura_mae_bio", mae)
        }
        val request = Request.Builder()
            .url("https://servidor.example/api/cadastrar_enteado.php")
            .post(json.toString().toRequestBody("application/json".toMediaType()))
            .build()
        enviarRequisicaoCrescimento(request, nome, sexo, nasc, alvo)
    }

    /**
     * Same payload as the stepchild version but with link type FILHO_BIOLOGICO and its own
     * endpoint.
     */
    private fun salvarNovoFilhoNoBanco(nome: String, nasc: String, sexo: Int, pai: Float, mae: Float, genitor: String, alvo: Float) {
        val json = JSONObject().apply {
            put("id_responsavel", genitor)
            put("nome", nome)
            put("nascimento", nasc)
            put("sexo", if (sexo == 1) "M" else "F")
            put("tipo_vinculo", "FILHO_BIOLOGICO")
            put("altura_pai_bio", pai)
            put("altura_mae_bio", mae)
        }
        val request = Request.Builder()
            .url("https://servidor.example/api/cadastrar_filho.php")
            .post(json.toString().toRequestBody("application/json".toMediaType()))
            .build()
        enviarRequisicaoCrescimento(request, nome, sexo, nasc, alvo)
    }

    /**
     * Runs the create request asynchronously; the callbacks arrive on an OkHttp worker thread, so
     * toasts and navigation are wrapped in runOnUiThread.
     */
    private fun enviarRequisicaoCrescimento(request: Request, nome: String, sexo: Int, nasc: String, alvo: Float) {
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { Toast.makeText(this@CadastroCrescimentoActivity, "Erro de conexão com o servidor", Toast.LENGTH_SHORT).show() }
            }
            override fun onResponse(call: Call, response: Response) {
                // The body is read once into a string for both parsing and the error log; an empty
                // or missing body ends the callback with no message.
                val resBody = response.body?.string()
                if (!resBody.isNullOrEmpty()) {
                    try {
                        // Resposta em HTML indica erro no script do servidor
                        if (resBody.trim().startsWith("<")) {
                            runOnUiThread { Toast.makeText(this@CadastroCrescimentoActivity, "Erro de script interno na VPS.", Toast.LENGTH_LONG).show() }
                            return
                        }
                        val jsonRes = JSONObject(resBody)
                        val status = jsonRes.optString("status")

                        // Prefers id_filho and falls back to id; optValue turns a missing or null
                        // key into "0".
                        val idCriado = jsonRes.optValue(if (jsonRes.has("id_filho")) "id_filho" else "id")

                        runOnUiThread {
                            // An already existing record is accepted like a new one and opens the
                            // menu with the id the server returned.
                            if (status == "sucesso" || status == "existente") {
                                irParaMenu1v01(idCriado, nome, sexo, nasc, alvo)
                            } else {
                                Toast.makeText(this@CadastroCrescimentoActivity, "Erro: ${jsonRes.optString("detalhe", "Erro na validação dos campos.")}", Toast.LENGTH_LONG).show()
                            }
                        }
                    } catch (e: Exception) {
                        // Any exception from parsing or reading fields is logged with the raw body
                        // and reported on the UI thread.
                        runOnUiThread {
                            Log.e("HORMET_ERR", "Falha no parse do JSON. Corpo: $resBody")
                            Toast.makeText(this@CadastroCrescimentoActivity, "Erro ao processar dados da VPS", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        })
    }

    /**
     * Sends the edited fields with acao SALVAR; any response shows the success message and closes
     * this screen without reading the body.
     */
    private fun atualizarDadosPacienteNoBanco(idFilho: String, nome: String, nasc: String, sexo: Int, pai: Float, mae: Float, vinculo: String) {
        val json = JSONObject().apply {
            put("acao", "SALVAR")
            put("id_filho", idFilho)
            put("nome", nome)
            put("nascimento", nasc)
            put("sexo", if (sexo == 1) "M" else "F")
            put("tipo_vinculo", vinculo)
            put("altura_pai_bio", pai)
            put("altura_mae_bio", mae)
        }

        val request = Request.Builder()
            .url("https://servidor.example/api/atualizar_cadastro_filho.php")
            .post(json.toString().toRequestBody("application/json".toMediaType()))
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { Toast.makeText(this@CadastroCrescimentoActivity, "Erro de rede ao atualizar", Toast.LENGTH_SHORT).show() }
            }
            override fun onResponse(call: Call, response: Response) {
                runOnUiThread {
                    Toast.makeText(this@CadastroCrescimentoActivity, "Cadastro atualizado com sucesso!", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        })
    }

    /**
     * Shares the update endpoint, told apart by acao EXCLUIR, and sends only the id and link type;
     * a network failure shows nothing and leaves the screen open.
     */
    private fun excluirPacienteDoBanco(idFilho: String, vinculo: String) {
        val json = JSONObject().apply {
            put("acao", "EXCLUIR")
            put("id_filho", idFilho)
            put("tipo_vinculo", vinculo)
        }
        val request = Request.Builder()
            .url("https://servidor.example/api/atualizar_cadastro_filho.php")
            .post(json.toString().toRequestBody("application/json".toMediaType()))
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {}
            override fun onResponse(call: Call, response: Response) {
                runOnUiThread {
                    Toast.makeText(this@CadastroCrescimentoActivity, "Paciente removido do sistema.", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        })
    }

    /**
     * Finishes this activity so Back does not return to the form; TIPO_VINCULO comes from origem,
     * so it reflects the ORIGEM extra read in onCreate.
     */
    private fun irParaMenu1v01(id: String, nome: String, sexo: Int, nasc: String, alvo: Float) {
        val intent = Intent(this, Menu1v01::class.java).apply {
            putExtra("ID_FILHO", id)
            putExtra("NOME", nome)
            putExtra("SEXO", sexo)
            putExtra("DATA_NASC", nasc)
            putExtra("ALVO", alvo)
            // PASSAMOS O TIPO DE VÍNCULO PARA O PRÓXIMO MENU
            putExtra("TIPO_VINCULO", if (origem == "GENITOR") "ENTEADO" else "FILHO")
        }
        startActivity(intent)
        finish()
    }

    /**
     * isNull is true both for a missing key and for JSON null, so either yields "0"; other values,
     * numbers included, become their string form.
     */
    private fun JSONObject.optValue(key: String): String {
        return if (this.isNull(key)) "0" else this.get(key).toString()
    }
}
