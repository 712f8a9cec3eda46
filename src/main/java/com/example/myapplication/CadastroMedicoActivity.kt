/*
 * Registers a doctor account. The screen collects personal, CRM and specialty data, a login email
 * and password, and a telemedicine choice, then posts them as a form to a remote endpoint. All
 * work happens in onCreate, which binds the views, attaches a date mask to the birth field and
 * fills the sex and state dropdowns from fixed arrays. The finish button validates the input,
 * rewrites the birth date as year-month-day, disables itself and sends the request asynchronously.
 * The callback restores the button on the UI thread and closes the screen only when the reply text
 * contains "Sucesso".
 */
package com.example.myapplication

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.textfield.TextInputEditText

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Each activity instance keeps its own OkHttpClient and reuses it for every submit.
 */
class CadastroMedicoActivity : AppCompatActivity() {

    // Client para conexão com a nuvem
    private val client = OkHttpClient()

    /**
     * Views are looked up once here and captured by the listeners below, so each handler reads the
     * current field contents when it runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cadastro_medico)

        // ==========================================================
        // MAPEAMENTO DE ELEMENTOS DA TELA
        // ==========================================================
        val btnVoltar = findViewById<ImageButton>(R.id.btnVoltarCadastroMedico)
        val btnFinalizar = findViewById<Button>(R.id.btnFinalizarCadastroMedico)

        val radioGroupTelemedicina = findViewById<RadioGroup>(R.id.radioGroupTelemedicina)
        val radioTelemedicinaSim = findViewById<RadioButton>(R.id.radioTelemedicinaSim)

        val editNome = findViewById<TextInputEditText>(R.id.editNomeMedico)
        val editNascimento = findViewById<TextInputEditText>(R.id.editNascimentoMedico)

        // Máscara de data DD/MM/AAAA para o campo de Nascimento
        var isUpdatingDate = false
        // This watcher rewrites the text it observes, and setText inside afterTextChanged fires
        // the watcher again at once. The isUpdatingDate flag is set just before setText, so that
        // nested call clears the flag and returns instead of reformatting without end.
        editNascimento.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (isUpdatingDate) { isUpdatingDate = false; return }
                // Only digits are kept, so any slashes already present are dropped and put back at
                // fixed positions. For example, typing "150" yields "15/0" and "15031990" yields
                // "15/03/1990". No length limit is applied here.
                val str = s.toString().replace("[^0-9]".toRegex(), "")
                var formatado = ""
                // Up to two digits are left unchanged, and a slash appears only once a third digit
                // exists.
                if (str.length > 2) {
                    formatado = str.substring(0,2) + "/"
                    if (str.length > 4) {
                        formatado += str.substring(2,4) + "/" + str.substring(4)
                    } else {
                        formatado += str.substring(2)
                    }
                } else { formatado = str }
                isUpdatingDate = true
                editNascimento.setText(formatado)
                // Moving the cursor to the end keeps new input appending, because replacing the
                // text with setText changes the selection.
                editNascimento.setSelection(formatado.length)
            }
        })

        val dropdownSexo = findViewById<AutoCompleteTextView>(R.id.dropdownSexoMedico)
        // The chosen label is sent as typed in the "sexo" field, so these exact strings are what
        // the server receives.
        val opcoesSexo = arrayOf("Masculino", "Feminino")
        val adapterSexo = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, opcoesSexo)
        dropdownSexo.setAdapter(adapterSexo)

        val editCrmNum = findViewById<TextInputEditText>(R.id.editCrmMedicoNum)
        val dropdownCrmEstado = findViewById<AutoCompleteTextView>(R.id.dropdownCrmEstado)

        // ==========================================================
        // CONFIGURAÇÃO DA LISTA DE ESTADOS (UFs) DO CRM
        // ==========================================================
        val estadosBrasil = arrayOf(
            "AC", "AL", "AP", "AM", "BA", "CE", "DF", "ES", "GO", "MA", "MT", "MS",
            "MG", "PA", "PB", "PR", "PE", "PI", "RJ", "RN", "RS", "RO", "RR", "SC",
            "SP", "SE", "TO"
        )
        // As with sexo, the chosen two-letter state code is sent unchanged as crm_estado.
        val adapterEstados = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, estadosBrasil)
        dropdownCrmEstado.setAdapter(adapterEstados)

        val editEspPrincipal = findViewById<TextInputEditText>(R.id.editEspPrincipalMedico)
        val editEspSecundaria = findViewById<TextInputEditText>(R.id.editEspSecundariaMedico)
        val editGraduacao = findViewById<TextInputEditText>(R.id.editGraduacaoMedico)
        val editAnoFormatura = findViewById<TextInputEditText>(R.id.editAnoFormaturaMedico)
        val editWhatsApp = findViewById<TextInputEditText>(R.id.editWhatsAppMedico)
        val editEmail = findViewById<TextInputEditText>(R.id.editEmailNovoMedico)
        val editSenha = findViewById<TextInputEditText>(R.id.editSenhaNovoMedico)

        // ==========================================================
        // AÇÕES E REGISTROS DE NUVEM
        // ==========================================================
        btnVoltar.setOnClickListener {
            finish()
        }

        btnFinalizar.setOnClickListener {
            // -1 is the RadioGroup value for no selection, so the user must pick yes or no before
            // any other field is checked.
            if (radioGroupTelemedicina.checkedRadioButtonId == -1) {
                Toast.makeText(this, "Por favor, informe se deseja atender telemedicina.", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }

            // Any checked option other than the yes button maps to "NAO".
            val participaTelemedicina = if (radioTelemedicinaSim.isChecked) "SIM" else "NAO"

            val nome = editNome.text.toString().trim()
            var nascimento = editNascimento.text.toString().trim()

            // Aceita a data com barras (DD/MM/AAAA)
            if (nascimento.length == 10 && nascimento.contains("/")) {
                // A masked value such as "15/03/1990" becomes "1990-03-15". Values of any other
                // length pass through unchanged.
                val partes = nascimento.split("/")
                if (partes.size == 3) {
                    // Converte Dia/Mês/Ano para Ano-Mês-Dia
                    nascimento = "${partes[2]}-${partes[1]}-${partes[0]}"
                }
            }

            val sexo = dropdownSexo.text.toString().trim()
            val crmNum = editCrmNum.text.toString().trim()
            val crmEstado = dropdownCrmEstado.text.toString().trim()
            val espPrincipal = editEspPrincipal.text.toString().trim()
            val espSecundaria = editEspSecundaria.text.toString().trim()
            val graduacao = editGraduacao.text.toString().trim()
            val anoFormatura = editAnoFormatura.text.toString().trim()
            val whatsapp = editWhatsApp.text.toString().trim()
            val email = editEmail.text.toString().trim()
            val senha = editSenha.text.toString().trim()

            // 1. Formatação da data sem barras (DDMMAAAA)
            if (nascimento.length == 8 && !nascimento.contains("/")) {
                // This handles an 8-digit value without slashes, so "15031990" becomes
                // "1990-03-15". A date already converted above is 10 characters long and skips
                // this branch.
                val dia = nascimento.substring(0, 2)
                val mes = nascimento.substring(2, 4)
                val ano = nascimento.substring(4, 8)
                nascimento = "$ano-$mes-$dia"
            }

            // 2. Salva na base de dados
            if (nome.isNotEmpty() && crmNum.isNotEmpty() && crmEstado.isNotEmpty() && email.isNotEmpty() && senha.isNotEmpty() && espPrincipal.isNotEmpty() && whatsapp.isNotEmpty() && sexo.isNotEmpty()) {

                // Disabling the button stops repeat taps from sending duplicate registrations
                // while the request is in flight. Both callback paths re-enable it.
                btnFinalizar.text = "SALVANDO NA NUVEM..."
                btnFinalizar.isEnabled = false

                // Eight fields are required by the check above, so nascimento, especialidade2,
                // graduacao and ano may be sent as empty strings.
                val formBody = FormBody.Builder()
                    .add("nome", nome)
                    .add("nascimento", nascimento)
                    .add("sexo", sexo)
                    .add("crm", crmNum)
                    .add("crm_estado", crmEstado)
                    .add("especialidade1", espPrincipal)
                    .add("especialidade2", espSecundaria)
                    .add("graduacao", graduacao)
                    .add("ano", anoFormatura)
                    .add("whatsapp", whatsapp)
                    .add("email", email)
                    .add("senha", senha)
                    .add("colaborador", participaTelemedicina)
                    .build()

                val request = Request.Builder()
                    .url("https://api-cadastro.example/api/cadastrar_medico.php")
                    .post(formBody)
                    .build()

                // enqueue runs the call on an OkHttp background thread and invokes these callbacks
                // there, so every view change is wrapped in runOnUiThread.
                client.newCall(request).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        runOnUiThread {
                            btnFinalizar.text = "CRIAR PERFIL PROFISSIONAL"
                            btnFinalizar.isEnabled = true
                            Toast.makeText(this@CadastroMedicoActivity, "Erro de ligação à rede. Tente novamente.", Toast.LENGTH_SHORT).show()
                        }
                    }

                    override fun onResponse(call: Call, response: Response) {
                        // The body is read on the background thread before switching threads. A
                        // missing body becomes an empty string, which is then treated as an error.
                        val respostaServidor = response.body?.string() ?: ""
                        runOnUiThread {
                            btnFinalizar.text = "CRIAR PERFIL PROFISSIONAL"
                            btnFinalizar.isEnabled = true

                            // Success is judged only by the reply text containing "Sucesso", not
                            // by the HTTP status code. Any other reply, including an empty one, is
                            // shown to the user as a server error.
                            if (respostaServidor.contains("Sucesso")) {
                                Toast.makeText(this@CadastroMedicoActivity, "Perfil criado na Nuvem com sucesso!", Toast.LENGTH_SHORT).show()
                                finish() // Volta para a tela anterior após sucesso
                            } else {
                                Toast.makeText(this@CadastroMedicoActivity, "Erro no servidor: $respostaServidor", Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                })

            } else {
                // This message appears when any of the eight required fields is blank after
                // trimming, and nothing is sent.
                Toast.makeText(this, "Preencha os campos obrigatórios (incluindo o número e Estado do CRM).", Toast.LENGTH_LONG).show()
            }
        }
    }
}
