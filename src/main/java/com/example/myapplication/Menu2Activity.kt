/*
 * Shows six diabetes topic cards and opens a separate screen when each one is tapped. Five cards
 * attach a string under the key "DIABETES_ORIENTACAO" that names the topic. The card for targets
 * and records instead opens Menu2Activity_itens with no extras. No state is kept between taps, and
 * each click builds a fresh Intent.
 */
package com.example.myapplication

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

// Tela com opções de apoio clínico para diabetes e controle glicêmico
class Menu2Activity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The lookups below need this inflated layout. Each id must exist in activity_menu2 as a
        // CardView, or the cast fails or the setOnClickListener call fails on a null view.
        setContentView(R.layout.activity_menu2)

        // Encontra elementos
        val cardDiagnostico = findViewById<CardView>(R.id.cardDiagnostico)
        val cardTipo1 = findViewById<CardView>(R.id.cardTipo1)
        val cardTipo2 = findViewById<CardView>(R.id.cardTipo2)
        val cardDMG = findViewById<CardView>(R.id.cardDMG)
        val cardDiabetesAlvoRegistro = findViewById<CardView>(R.id.cardDiabetesAlvoRegistro)
        val cardComplicacoes = findViewById<CardView>(R.id.cardComplicacoes)


        // Diagnóstico
        cardDiagnostico.setOnClickListener {
            val intent = Intent(this, DiagnosticoDiabetesActivity::class.java)
            // A screen reading this extra with getStringExtra must use exactly the same key
            // string; a missing or misspelled key gives null there.
            intent.putExtra("DIABETES_ORIENTACAO", "DIAGNOSTICO_PRE_DIABETES")
            startActivity(intent)
        }

        // Diabetes tipo 1
        cardTipo1.setOnClickListener {
            val intent = Intent(this, DiabetesTipo1Activity::class.java)
            intent.putExtra("DIABETES_ORIENTACAO", "TIPO_1")
            startActivity(intent)
        }

        // Diabetes tipo 2
        cardTipo2.setOnClickListener {
            val intent = Intent(this, DiabetesTipo2Activity::class.java)
            intent.putExtra("DIABETES_ORIENTACAO", "TIPO_2")
            startActivity(intent)
        }

        // Diabetes Gestacional
        cardDMG.setOnClickListener {
            val intent = Intent(this, DiabetesGestacionalActivity::class.java)
            // The gestational card sends "METAS_CLINICAS" under the shared key, so a destination
            // that branches on this key receives that value, not one named after the card.
            intent.putExtra("DIABETES_ORIENTACAO", "METAS_CLINICAS")
            startActivity(intent)
        }

        // Seção de informações
        cardDiabetesAlvoRegistro.setOnClickListener {
            // This is the only card here that passes no extra, and it leads to the second menu,
            // Menu2Activity_itens, rather than to a topic screen.
            val intent = Intent(this, Menu2Activity_itens::class.java)
            startActivity(intent)
        }

        // Complicações do Diabetes Mellitus
        cardComplicacoes.setOnClickListener {
            val intent = Intent(this, ComplicacoesDiabetesActivity::class.java)
            intent.putExtra("DIABETES_ORIENTACAO", "COMPLICACOES_EVITAR")
            startActivity(intent)
        }
    }
}
