package com.example.myapplication

import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputEditText

class AlterarSenhaActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alterar_senha)

        // Ligando os campos e o botão
        val editSenhaAtual = findViewById<TextInputEditText>(R.id.editSenhaAtual)
        val editNovaSenha = findViewById<TextInputEditText>(R.id.editNovaSenha)
        val editConfirmaSenha = findViewById<TextInputEditText>(R.id.editConfirmaSenha)
        val btnSalvarSenha = findViewById<Button>(R.id.btnSalvarSenha)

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
            // Only the new password is length-checked, and it was trimmed first, so "  abc  "
            // counts as 3 characters and is rejected.
            if (novaSenha.length < TAMANHO_MINIMO_SENHA) {
                editNovaSenha.error = "A senha deve ter no mínimo $TAMANHO_MINIMO_SENHA caracteres"
                editNovaSenha.requestFocus() // Joga o cursor direto para o campo errado
                return@setOnClickListener
            }

            // 3. Verifica se as senhas novas são idênticas
            if (novaSenha != confirmaSenha) {
                // Reached only after the length check passes, so a mismatch is shown only for a
                // long enough password.
                editConfirmaSenha.error = "As senhas não coincidem!"
                editConfirmaSenha.requestFocus()
                return@setOnClickListener
            }

            // Se chegou aqui, está tudo ok
            val sharedPref = getSharedPreferences("HormetPrefs", Context.MODE_PRIVATE)
            // Missing keys fall back to an empty string, which the checks below treat the same as
            // no id.
            val idMedico = sharedPref.getString("ID_MEDICO", "")
            val idPaciente = sharedPref.getString("ID_PACIENTE", "")

            // A stored doctor id takes precedence over a patient id. If both are empty, the screen
            // stays open.
            if (!idMedico.isNullOrEmpty()) {
                atualizarSenhaNoServidor(idMedico, senhaAtual, novaSenha, "medico")
            } else if (!idPaciente.isNullOrEmpty()) {
                atualizarSenhaNoServidor(idPaciente, senhaAtual, novaSenha, "paciente")
            } else {
                Toast.makeText(this, "Erro: Usuário não identificado.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Ainda não envia nada ao servidor: apenas confirma e fecha a tela
    private fun atualizarSenhaNoServidor(idUsuario: String, senhaAntiga: String, senhaNova: String, tipoUsuario: String) {
        // Mostra uma mensagem e fecha a tela
        Toast.makeText(this, "Senha atualizada com sucesso!", Toast.LENGTH_LONG).show()
        finish() // Fecha a tela
    }
}
