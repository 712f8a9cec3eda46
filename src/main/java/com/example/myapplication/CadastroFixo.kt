/*
 * Shows the same growth form without calling the server: when an ID_FILHO extra other than "0"
 * arrives, it fills and locks name, birth date and sex and hides the parents' heights; otherwise
 * everything stays editable. The button forwards what is on screen to Menu1v01, with the received
 * id and target height, and leaves this screen on the back stack.
 */
package com.example.myapplication

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class CadastroFixo : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cadastro_crescimento)

        val editNome = findViewById<EditText>(R.id.editNome)
        val rgSexo = findViewById<RadioGroup>(R.id.rgSexo)
        val editDataNasc = findViewById<EditText>(R.id.editDataNascimento)
        val editAltPai = findViewById<EditText>(R.id.editAltPai)
        val editAltMae = findViewById<EditText>(R.id.editAltMae)
        val btnAvancar = findViewById<Button>(R.id.btnAvancar)
        val txtTitulo = findViewById<TextView>(R.id.txtTituloCadastro)

        val idFilhoRecebido = intent.getStringExtra("ID_FILHO")
        val nomeRecebido = intent.getStringExtra("NOME_FILHO")
        val sexoRecebido = intent.getStringExtra("SEXO_FILHO") // "M" ou "F"
        // Read as a double and converted to float only when forwarded; an absent extra means 0.0.
        val alvoRecebido = intent.getDoubleExtra("ALVO_GENETICO", 0.0)

        // LOGICA DE AUTO-PREENCHIMENTO (LOCK)
        if (idFilhoRecebido != null && idFilhoRecebido != "0") {
            // Reached only for a real id; null and "0" both fall to the editable branch.
            txtTitulo.text = "Dados do Dependente"
            editNome.setText(nomeRecebido)
            editNome.isEnabled = false // Trava o Nome

            editDataNasc.setText(intent.getStringExtra("DATA_NASC") ?: "")
            editDataNasc.isEnabled = false // Trava a Data

            // Anything but "M", including a missing extra, checks the female button.
            if (sexoRecebido == "M") rgSexo.check(R.id.rbMasc) else rgSexo.check(R.id.rbFem)
            rgSexo.isEnabled = false // Trava o Sexo
            // The group's own flag does not reach its buttons, so each one is locked too.
            for (i in 0 until rgSexo.childCount) rgSexo.getChildAt(i).isEnabled = false

            // Oculta as alturas dos pais
            editAltPai.visibility = View.GONE
            editAltMae.visibility = View.GONE
        } else {
            txtTitulo.text = "Novo Cadastro Auxológico"
            // Libera tudo para digitação
            editNome.isEnabled = true
            editDataNasc.isEnabled = true
            rgSexo.isEnabled = true
            // Heights are shown for new records, but the button handler never reads them.
            editAltPai.visibility = View.VISIBLE
            editAltMae.visibility = View.VISIBLE
        }

        btnAvancar.setOnClickListener {
            // Name and date are forwarded untrimmed, so an empty form still opens Menu1v01.
            val nome = editNome.text.toString()
            val dataNasc = editDataNasc.text.toString()

            println("DEBUG_HORMET: Tentando avançar. Nome: $nome, Data: $dataNasc")

            try {
                val intent = Intent(this, Menu1v01::class.java)

                // Mantemos o ID original (ou "0" para novos)
                intent.putExtra("ID_FILHO", idFilhoRecebido ?: "0")
                intent.putExtra("NOME", nome)
                // 1 for male, 2 for female or no selection, the same encoding
                // CadastroCrescimentoActivity sends.
                intent.putExtra("SEXO", if (rgSexo.checkedRadioButtonId == R.id.rbMasc) 1 else 2)
                intent.putExtra("DATA_NASC", dataNasc)
                // Enviamos o alvo recebido ou 0.0 se for novo
                intent.putExtra("ALVO", alvoRecebido.toFloat())

                println("DEBUG_HORMET: Iniciando Menu1v01...")
                // This activity is not finished, so Back returns to the form; a failure to start
                // is caught and shown in a toast with the exception message.
                startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(this, "Erro técnico: ${e.message}", Toast.LENGTH_LONG).show()
                println("DEBUG_HORMET: Erro: ${e.message}")
            }
        }
    }
}
