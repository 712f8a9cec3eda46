/*
 * Logs a doctor in by posting the login and password as a form and reading a pipe-separated reply.
 * On success it stores the id and name in shared preferences, then posts status 1 for that id.
 * Whatever that second call returns, including a failure, it moves on to the dashboard. The
 * sign-in button stays disabled while a request is pending and is re-enabled only on the paths
 * that stay on this screen.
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

class PerfilActivity : AppCompatActivity() {

    /**
     * One client serves both the login call and the status call.
     */
    private val client = OkHttpClient()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_perfil)

        val btnVoltar = findViewById<ImageButton>(R.id.btnVoltar)
        val btnEntrar = findViewById<Button>(R.id.btnEntrar)
        val editEmail = findViewById<TextInputEditText>(R.id.editEmailLogin)
        val editSenha = findViewById<TextInputEditText>(R.id.editSenhaLogin)
        val txtEsqueceuSenha = findViewById<TextView>(R.id.txtEsqueceuSenha)

        btnVoltar.setOnClickListener { finish() }

        findViewById<TextView>(R.id.txtCriarContaMedico).setOnClickListener {
            startActivity(Intent(this, CadastroMedicoActivity::class.java))
        }

        txtEsqueceuSenha.setOnClickListener {
            Toast.makeText(this, "Recuperação de senha em breve.", Toast.LENGTH_SHORT).show()
        }

        btnEntrar.setOnClickListener {
            val login = editEmail.text.toString().trim()
            // Leading and trailing spaces are stripped from both fields before checking and
            // sending.
            val senha = editSenha.text.toString().trim()

            // A field that is empty after trimming shows a toast and sends no request.
            if (login.isEmpty() || senha.isEmpty()) {
                Toast.makeText(this, "Preencha os dados.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            btnEntrar.text = "AUTENTICANDO..."
            // Disabling the button stops repeat taps. The success path never re-enables it because
            // this activity finishes.
            btnEntrar.isEnabled = false

            // Chamada REAL para a VPS
            val formBody = FormBody.Builder()
                .add("login", login)
                .add("senha", senha)
                .build()

            val request = Request.Builder()
                .url("https://painel-clinico.example/api/login_medico.php")
                .post(formBody)
                .build()

            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    runOnUiThread {
                        btnEntrar.text = "ENTRAR"
                        btnEntrar.isEnabled = true
                        Toast.makeText(this@PerfilActivity, "Erro de rede.", Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    // Reading the body can throw an IOException. It is routed to onFailure, which
                    // restores the button and shows the network error.
                    val resposta = try { response.body?.string() ?: "" } catch (e: IOException) { onFailure(call, e); return }
                    // For example, "Sucesso|42|Ana" splits into three parts, giving id "42" and
                    // name "Ana"; any further parts are ignored.
                    val partes = resposta.split("|")

                    // A success reply needs the id and the name after it; a shorter one is refused.
                    if (resposta.startsWith("Sucesso") && partes.size >= 3) {
                        val idMedico = partes[1].trim()
                        val nomeMedico = partes[2].trim()

                        val sharedPref = getSharedPreferences("HormetPrefs", Context.MODE_PRIVATE)
                        // Clearing first removes every key left by an earlier session. The two
                        // edits are applied in order, so the new values survive.
                        sharedPref.edit().clear().apply()
                        val editor = sharedPref.edit()
                        editor.putString("ID_MEDICO", idMedico)
                        editor.putString("NOME_MEDICO", nomeMedico)
                        editor.putString("TIPO_LOGIN", "MEDICO")
                        editor.apply()

                        // This runs on the OkHttp thread, which is fine because the method only
                        // enqueues another call.
                        mudarStatusServidorConfirmado(idMedico, nomeMedico)

                    } else {
                        runOnUiThread {
                            btnEntrar.text = "ENTRAR"
                            btnEntrar.isEnabled = true
                            Toast.makeText(this@PerfilActivity, "Dados incorretos.", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            })
        }
    }

    /**
     * Whether this request succeeds, fails or returns a warning, the user still reaches the
     * dashboard.
     */
    fun mudarStatusServidorConfirmado(id: String, nome: String) {
        val body = FormBody.Builder()
            .add("id_medico", id)
            .add("status", "1")
            .build()

        val request = Request.Builder()
            .url("https://painel-clinico.example/api/atualizar_status.php")
            .post(body)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                avançarParaPainel(nome) // Mesmo se falhar o status, deixa o médico entrar
            }

            override fun onResponse(call: Call, response: Response) {
                // An error while reading the body also takes the failure path, which still
                // advances to the dashboard.
                val res = try { response.body?.string() ?: "" } catch (e: IOException) { onFailure(call, e); return }

                // Mostra na tela a resposta do PHP quando não indica sucesso
                runOnUiThread {
                    // This is a substring test, so any reply that contains that word counts as
                    // success.
                    if (!res.contains("Sucesso")) {
                        Toast.makeText(this@PerfilActivity, "Aviso do Servidor PHP: $res", Toast.LENGTH_LONG).show()
                    }
                }
                // avançarParaPainel posts to the main thread itself. The warning toast above is
                // queued first, so it appears before navigation.
                avançarParaPainel(nome)
            }
        })
    }

    private fun avançarParaPainel(nome: String) {
        runOnUiThread {
            Toast.makeText(this, "Plantão Ativo: Dr. $nome", Toast.LENGTH_LONG).show()
            val intent = Intent(this, PainelMedicoActivity::class.java)
            // Clearing the task makes the dashboard the new root, so Back does not return to this
            // login screen.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        }
    }
}
