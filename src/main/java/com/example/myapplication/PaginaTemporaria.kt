/*
 * Placeholder screen for sections that are not ready yet: it names the section passed in the
 * DIABETES_ORIENTACAO extra, if there is one, and closes when its button is tapped.
 */
package com.example.myapplication

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class PaginaTemporaria : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pagina_temporaria)

        val btnVoltar = findViewById<Button>(R.id.btnVoltar)
        val tvDescricaoTemporaria = findViewById<TextView>(R.id.tvDescricaoTemporaria)

        // Recupera o tópico escolhido (DIABETES_ORIENTACAO)
        val topicoRecebido = intent.getStringExtra("DIABETES_ORIENTACAO")

        // Se chegou um tópico, personaliza o texto da tela
        topicoRecebido?.let { topico ->
            val nomeSecao = topico.replace("_", " ").lowercase().capitalize()
            tvDescricaoTemporaria.text = "O módulo de [$nomeSecao] estará disponível em breve no HormetApp."
        }

        btnVoltar.setOnClickListener {
            finish() // Apenas fecha esta tela
        }
    }
}
