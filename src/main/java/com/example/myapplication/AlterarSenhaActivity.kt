/*
 * Lets the signed-in user change their password. The button validates three fields locally, reads
 * the user id and type from shared preferences, and posts the form with OkHttp. The asynchronous
 * reply returns to the UI thread, where a body containing "Sucesso" closes the screen and any
 * other body is shown as a toast.
 */
package com.example.myapplication

import android.content.Context
import android.os.Bundle
import android.widget.Button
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

class AlterarSenhaActivity : AppCompatActivity() {

    /**
     * One client per activity instance, reused on every save tap.
     */
    private val client = OkHttpClient()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alterar_senha)

        // Ligando os campos e o botão
        val editSenhaAtual = findViewById<TextInputEditText>(R.id.editSenhaAtual)
        val editNovaSenha = findViewById<TextInputEditText>(R.id.editNovaSenha)
        val editConfirmaSenha = findViewById<TextInputEditText>(R.id.editConfirmaSenha)
        val btnSalvarSenha = findViewById<Button>(R.id.btnSalvarSenha)

        // Checks run in order and stop at the first failure, so a new "abc12" with confirmation
        // "abc123" gets only the length error, never the mismatch one.
        btnSalvarSenha.setOnClickListener {

            // Pegando os textos e removendo espaços extras
            val senhaAtual = editSenhaAtual.text.toString().trim()
            val novaSenha = editNovaSenha.text.toString().trim()
            val confirmaSenha = editConfirmaSenha.text.toString().trim()

            // 1. Verifica se os campos estão preenchidos
            if (senhaAtual.isEmpty() || novaSenha.isEmpty() || confirmaSenha.isEmpty()) {
                Toast.makeText(this, "Por favor, preencha todos os campos.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // 2. Validação de tamanho (mínimo 6 caracteres)
            val TAMANHO_MINIMO_SENHA = 6
            // Length is measured after trim, so "  abc12  " counts 5 and is rejected.
            if (novaSenha.length < TAMANHO_MINIMO_SENHA) {
                editNovaSenha.error = "A senha deve ter no mínimo $TAMANHO_MINIMO_SENHA caracteres"
                editNovaSenha.requestFocus() // Joga o cursor direto para o campo errado
                return@setOnClickListener
            }

            // 3. Verifica se as senhas novas são idênticas
            if (novaSenha != confirmaSenha) {
                editConfirmaSenha.error = "As senhas não coincidem!"
                editConfirmaSenha.requestFocus()
                return@setOnClickListener
            }

            // Se chegou aqui, está tudo ok
            val sharedPref = getSharedPreferences("HormetPrefs", Context.MODE_PRIVATE)
            // An empty default makes a missing key look the same as an empty value to the checks
            // below.
            val idMedico = sharedPref.getString("ID_MEDICO", "")
            val idPaciente = sharedPref.getString("ID_PACIENTE", "")

            // The doctor id wins when both are stored, so the request then goes with tipo_usuario
            // "medico".
            if (!idMedico.isNullOrEmpty()) {
                atualizarSenhaNoServidor(idMedico, senhaAtual, novaSenha, "medico")
            } else if (!idPaciente.isNullOrEmpty()) {
                atualizarSenhaNoServidor(idPaciente, senhaAtual, novaSenha, "paciente")
            } else {
                Toast.makeText(this, "Erro: Usuário não identificado.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Envia a troca ao servidor; fecha a tela só quando ele confirma
    private fun atualizarSenhaNoServidor(idUsuario: String, senhaAntiga: String, senhaNova: String, tipoUsuario: String) {
        val formBody = FormBody.Builder()
            .add("id_usuario", idUsuario)
            .add("senha_atual", senhaAntiga)
            .add("nova_senha", senhaNova)
            .add("tipo_usuario", tipoUsuario)
            .build()

        val request = Request.Builder()
            .url("https://clinica.example/api/alterar_senha.php")
            .post(formBody)
            .build()

        // OkHttp runs these callbacks on a background thread, hence runOnUiThread before any Toast
        // or finish.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Toast.makeText(this@AlterarSenhaActivity, "Erro de rede.", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read before switching threads, since string() blocks on I/O; a null
                // body becomes an empty string and takes the non-success branch.
                val resposta = response.body?.string() ?: ""
                runOnUiThread {
                    // Success is a substring test on the raw text, so any reply containing
                    // "Sucesso" closes the screen whatever its HTTP status.
                    if (resposta.contains("Sucesso")) {
                        Toast.makeText(this@AlterarSenhaActivity, "Senha atualizada com sucesso!", Toast.LENGTH_LONG).show()
                        finish() // Fecha a tela
                    } else {
                        Toast.makeText(this@AlterarSenhaActivity, resposta, Toast.LENGTH_LONG).show()
                    }
                }
            }
        })
    }
}
