/*
 * Patient login screen: it checks that both fields are filled, posts them as a form through
 * OkHttp's asynchronous queue, and reads the pipe-delimited text reply on the UI thread. A reply
 * of the form "Sucesso|id|name|token", where the token is 64 lowercase hex characters, replaces
 * the contents of the shared preferences file with the patient session. It then either finishes
 * back to the caller or restarts the task at MainActivity. Server errors and short success replies
 * get a generic message, and every other reply is reported as a wrong password or an unknown
 * account.
 */
package com.example.myapplication

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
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

class PerfilPacienteActivity : AppCompatActivity() {

    /**
     * One client per activity instance, reused by every login attempt made from this screen.
     */
    private val client = OkHttpClient()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_perfil_paciente)

        val btnVoltar = findViewById<ImageButton>(R.id.btnVoltarPaciente)
        val btnEntrar = findViewById<Button>(R.id.btnEntrarPaciente)
        val txtEsqueceuSenha = findViewById<TextView>(R.id.txtEsqueceuSenhaPaciente)
        val txtCriarConta = findViewById<TextView>(R.id.txtCriarContaPaciente)
        val editEmail = findViewById<TextInputEditText>(R.id.editEmailLoginPaciente)
        val editSenha = findViewById<TextInputEditText>(R.id.editSenhaLoginPaciente)

        btnVoltar.setOnClickListener { finish() }

        txtCriarConta.setOnClickListener {
            val intent = Intent(this, CadastroPacienteActivity::class.java)
            startActivity(intent)
        }

        txtEsqueceuSenha.setOnClickListener {
            Toast.makeText(this, "Recuperação de senha em breve.", Toast.LENGTH_SHORT).show()
        }

        btnEntrar.setOnClickListener {
            val login = editEmail.text.toString().trim()
            // Both values are trimmed, so input made only of spaces counts as empty and stops the
            // request below.
            val senha = editSenha.text.toString().trim()

            if (login.isEmpty() || senha.isEmpty()) {
                Toast.makeText(this, "Preencha o email/CPF e a senha.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            btnEntrar.text = "VERIFICANDO..."
            // The button stays disabled while a request is pending, so repeated taps cannot start
            // parallel logins; each callback path below restores it.
            btnEntrar.isEnabled = false

            val urlLoginPaciente = "https://clinica.example/api/login_paciente.php"

            val formBody = FormBody.Builder()
                .add("login", login)
                .add("senha", senha)
                .build()

            val request = Request.Builder()
                .url(urlLoginPaciente)
                .post(formBody)
                .build()

            // Callbacks run on an OkHttp background thread, so every view change and Toast is
            // wrapped in runOnUiThread.
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    runOnUiThread {
                        btnEntrar.text = "ENTRAR"
                        btnEntrar.isEnabled = true
                        Toast.makeText(this@PerfilPacienteActivity, "Erro de rede.", Toast.LENGTH_LONG).show()
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    // The status code is captured before the body is consumed, and only the
                    // 500-and-above range is treated specially.
                    val codigoHttp = response.code

                    response.use {
                        // Reading inside use closes the response afterwards; a null body becomes
                        // an empty string, which reaches the "Conta não encontrada" branch.
                        val resposta = response.body?.string() ?: ""

                        runOnUiThread {
                            btnEntrar.text = "ENTRAR"
                            btnEntrar.isEnabled = true

                            // The order of checks matters: "Sucesso|12|Ana" splits into 3 parts
                            // and gets the generic message, while "Sucesso|12|Ana|xyz" has 4 parts
                            // but a non-hex token and falls to the final else.
                            if (codigoHttp >= 500
                                || (resposta.startsWith("Sucesso|") && resposta.split("|").size < 4)
                            ) {
                                // Erro do servidor ou sucesso incompleto: não trata como
                                // credenciais erradas nem grava sessão.
                                Toast.makeText(
                                    this@PerfilPacienteActivity,
                                    "Não foi possível iniciar uma sessão segura. Tente novamente mais tarde.",
                                    Toast.LENGTH_LONG
                                ).show()
                            } else if (resposta.startsWith("Sucesso|") && resposta.split("|").size >= 4
                                && resposta.split("|")[3].trim().matches(Regex("[a-f0-9]{64}"))) {

                                // Example: "Sucesso|7|Maria|<64 hex>" gives id "7", name "Maria"
                                // and the token; any fields after index 3 are ignored.
                                val partes = resposta.split("|")
                                val idPaciente = partes[1].trim()
                                val nomePaciente = partes[2].trim()
                                val tokenPaciente = partes[3].trim()

                                // Limpa qualquer sessão anterior antes de gravar a do paciente.
                                val sharedPref = getSharedPreferences("HormetPrefs", Context.MODE_PRIVATE)
                                sharedPref.edit().clear().apply()

                                with(sharedPref.edit()) {
                                    putString("ID_PACIENTE", idPaciente)
                                    putString("NOME_PACIENTE", nomePaciente)
                                    // Token de sessão do paciente.
                                    putString("API_TOKEN_PACIENTE", tokenPaciente)
                                    // The login type is stored alongside the patient keys so other
                                    // screens can tell which kind of session is active.
                                    putString("TIPO_LOGIN", "PACIENTE")
                                    apply()
                                }

                                Toast.makeText(this@PerfilPacienteActivity, "Bem-vindo, $nomePaciente", Toast.LENGTH_LONG).show()

                                // This intent is the one that launched the activity; with
                                // ABRIR_HISTORICO set, finishing returns the user to the screen
                                // that requested login.
                                if (intent.getBooleanExtra("ABRIR_HISTORICO", false)) {
                                    finish()
                                } else {
                                    val intentHome = Intent(this@PerfilPacienteActivity, MainActivity::class.java)
                                    // CLEAR_TASK with NEW_TASK empties the back stack, so pressing
                                    // back from MainActivity does not return to this login screen.
                                    intentHome.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    startActivity(intentHome)
                                    finish()
                                }
                            } else {
                                // Sem sessão válida: distingue senha incorreta dos demais casos.
                                if (resposta == "SenhaIncorreta") {
                                    Toast.makeText(this@PerfilPacienteActivity, "Senha incorreta.", Toast.LENGTH_LONG).show()
                                } else {
                                    // Any reply other than the exact text "SenhaIncorreta" lands
                                    // here, including 4xx responses and malformed success replies.
                                    Toast.makeText(this@PerfilPacienteActivity, "Conta não encontrada.", Toast.LENGTH_LONG).show()
                                }
                            }
                        }
                    }
                }
            })
        }
    }
}
