/*
 * Runs a patient sign-up screen that formats the birth date while it is typed, gathers the form
 * fields, and posts them to a server. On submit, the date is reordered to year-month-day and the
 * required fields are checked. The data is then sent as an asynchronous OkHttp form POST. The
 * submit button is the only state shared across threads: it is disabled before the call and
 * restored on the UI thread by whichever callback runs. A reply containing "Sucesso" closes the
 * screen; anything else is shown as an error.
 */
package com.example.myapplication

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.ImageButton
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

class CadastroPacienteActivity : AppCompatActivity() {

    /**
     * A single client serves this activity, and each valid submit tap enqueues one new call on it.
     */
    private val client = OkHttpClient()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cadastro_paciente)

        val btnVoltar = findViewById<ImageButton>(R.id.btnVoltarCadastroPaciente)
        val btnFinalizar = findViewById<Button>(R.id.btnFinalizarCadastroPaciente)

        // 1. CAMPOS IDENTIFICADOS
        val editNome = findViewById<TextInputEditText>(R.id.editNomePacienteRegisto)
        val editNascimento = findViewById<TextInputEditText>(R.id.editDataNascPacienteRegisto)
        val dropdownSexo = findViewById<AutoCompleteTextView>(R.id.dropdownSexoPaciente)
        val editCpf = findViewById<TextInputEditText>(R.id.editCpfPacienteRegisto)
        val editWhatsApp = findViewById<TextInputEditText>(R.id.editWhatsAppPaciente)
        val editEmail = findViewById<TextInputEditText>(R.id.editEmailNovoPaciente)
        val editSenha = findViewById<TextInputEditText>(R.id.editSenhaNovoPaciente)

        // 2. MÁSCARA DE DATA
        editNascimento.addTextChangedListener(object : TextWatcher {
            // The setText call below fires afterTextChanged again, so this flag skips that one
            // nested call; without it the watcher would keep rewriting the field.
            private var isUpdating = false

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                if (isUpdating) {
                    isUpdating = false
                    return
                }

                // Non-digits are stripped and the slashes rebuilt: "12031990" becomes
                // "12/03/1990", "123" becomes "12/3", and "12/" becomes "12". Digits past the
                // eighth are not dropped here; they stay after the second slash.
                val texto = s.toString().replace(Regex("[^0-9]"), "")
                var formatado = ""

                if (texto.length > 2) {
                    formatado = texto.substring(0, 2) + "/"
                    if (texto.length > 4) {
                        formatado += texto.substring(2, 4) + "/" + texto.substring(4)
                    } else {
                        formatado += texto.substring(2)
                    }
                } else {
                    formatado = texto
                }

                isUpdating = true
                editNascimento.setText(formatado)
                // setText moves the cursor, so it is put back at the end of the formatted text.
                editNascimento.setSelection(formatado.length)
            }
        })

        // The chosen option's text is sent verbatim as the "sexo" field.
        val opcoesSexo = arrayOf("Masculino", "Feminino")
        val adapterSexo = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, opcoesSexo)
        dropdownSexo.setAdapter(adapterSexo)

        btnVoltar.setOnClickListener { finish() }

        // 3. AÇÃO DE CADASTRAR
        btnFinalizar.setOnClickListener {
            val nome = editNome.text.toString().trim()
            // Example: "12/03/1990" has length 10 and splits into three parts, giving
            // "1990-03-12". A date with slashes but a different length, such as "1/3/1990", is
            // sent unchanged.
            var nascimento = editNascimento.text.toString().trim()

            // Converte dd/mm/aaaa para aaaa-mm-dd
            if (nascimento.length == 10 && nascimento.contains("/")) {
                val partes = nascimento.split("/")
                if (partes.size == 3) {
                    nascimento = "${partes[2]}-${partes[1]}-${partes[0]}"
                }
            }

            val sexo = dropdownSexo.text.toString().trim()
            val cpf = editCpf.text.toString().trim()
            val whatsapp = editWhatsApp.text.toString().trim()
            val email = editEmail.text.toString().trim()
            val senha = editSenha.text.toString().trim()

            // Data digitada sem barras (ddmmaaaa): também converte para aaaa-mm-dd
            if (nascimento.length == 8 && !nascimento.contains("/")) {
                val dia = nascimento.substring(0, 2)
                val mes = nascimento.substring(2, 4)
                val ano = nascimento.substring(4, 8)
                nascimento = "$ano-$mes-$dia"
            }

            // 4. Valida se todos os campos obrigatórios foram preenchidos
            if (nome.isEmpty() || cpf.isEmpty() || email.isEmpty() || senha.isEmpty() || sexo.isEmpty() || whatsapp.isEmpty()) {
                Toast.makeText(this, "Preencha todos os campos obrigatórios.", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }

            // Disabling the button keeps extra taps from enqueuing duplicate requests until a
            // callback turns it back on.
            btnFinalizar.text = "CRIANDO CONTA..."
            btnFinalizar.isEnabled = false

            // The WhatsApp number is sent under the key "telefone"; the other keys match their
            // field names.
            val formBody = FormBody.Builder()
                .add("nome", nome)
                .add("nascimento", nascimento)
                .add("sexo", sexo)
                .add("cpf", cpf)
                .add("telefone", whatsapp)
                .add("email", email)
                .add("senha", senha)
                .build()

            val request = Request.Builder()
                .url("https://clinica.example/api/cadastrar_paciente.php")
                .post(formBody)
                .build()

            // enqueue returns at once and runs the callbacks off the main thread, which is why
            // every view change inside them goes through runOnUiThread.
            client.newCall(request).enqueue(object : Callback {
                // The button is restored so the user can submit again after a failed request.
                override fun onFailure(call: Call, e: IOException) {
                    runOnUiThread {
                        btnFinalizar.text = "CRIAR CONTA"
                        btnFinalizar.isEnabled = true
                        Toast.makeText(this@CadastroPacienteActivity, "Erro de rede. Tente novamente.", Toast.LENGTH_LONG).show()
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    // The body is read on the callback thread, before switching threads. A null
                    // body becomes "" and is shown as an error; a read that breaks off is a
                    // network error.
                    val resposta = try { response.body?.string() ?: "" } catch (e: IOException) { onFailure(call, e); return }

                    runOnUiThread {
                        btnFinalizar.text = "CRIAR CONTA"
                        btnFinalizar.isEnabled = true

                        // Success is decided only by a substring match on the body text, not by
                        // the HTTP status code. Any other body, including an empty one, is shown
                        // in full after "Erro: ".
                        if (resposta.contains("Sucesso")) {
                            Toast.makeText(this@CadastroPacienteActivity, "Conta criada com sucesso!", Toast.LENGTH_LONG).show()
                            // Closing the activity returns the user to the previous screen.
                            finish()
                        } else {
                            Toast.makeText(this@CadastroPacienteActivity, "Erro: $resposta", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            })
        }
    }
}
