/*
 * Shows a detail screen whose content depends on the "OPCAO_SELECIONADA" string extra. For
 * "Calculadora" it offers a button that opens CalculadoraActivity. For any other value it hides
 * both calculation buttons and echoes the chosen option. The back button closes the screen.
 */
package com.example.myapplication

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class DetalheActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.detalhe_activity)

        val tvMensagem = findViewById<TextView>(R.id.tvMensagem)
        val btnIMC = findViewById<Button>(R.id.btnCalcularIMC)
        val btnSC = findViewById<Button>(R.id.btnCalcularSC)
        val btnVoltar = findViewById<Button>(R.id.btnVoltar)

        // A missing extra becomes an empty string, so the else branch runs and shows "Você
        // escolheu: " with nothing after it.
        val opcao = intent.getStringExtra("OPCAO_SELECIONADA") ?: ""

        if (opcao == "Calculadora") {
            tvMensagem.text = "Menu de Cálculos"
            // O botão IMC chama a outra tela
            btnIMC.setOnClickListener {
                val intent = Intent(this, CalculadoraActivity::class.java)
                startActivity(intent)
            }
            btnSC.setOnClickListener {
                // Sem ação
            }
        } else {
            // Para outras opções, esconde os botões de cálculo
            btnIMC.visibility = View.GONE
            btnSC.visibility = View.GONE
            tvMensagem.text = "Você escolheu: $opcao"
        }

        btnVoltar.setOnClickListener { finish() }
    }
}
