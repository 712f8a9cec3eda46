/*
 * Acts as a menu for growth topics. It inflates activity_crescimento_inicial, looks up six cards
 * and a back button, and makes each card open its own activity through a plain Intent with no
 * extras. Each opened screen is stacked on top of this one, so leaving it returns here. The back
 * button finishes this activity instead of opening another.
 */
package com.example.myapplication

import android.content.Intent
import android.os.Bundle
import android.widget.ImageButton

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

class CrescimentoInicialActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run before the findViewById calls below, or they would find no views.
        setContentView(R.layout.activity_crescimento_inicial)

        // --- Referências ---
        val btnVoltar = findViewById<ImageButton>(R.id.btnVoltarCrescimento)

        // Cards
        val cardCresNorm = findViewById<CardView>(R.id.cardCrescimentoNormal)
        val cardCurvas = findViewById<CardView>(R.id.cardCurvasCrescimento)
        val cardAlvo = findViewById<CardView>(R.id.cardAlturaAlvo)
        val cardPub = findViewById<CardView>(R.id.cardPuberdade)
        val cardQuando = findViewById<CardView>(R.id.cardQuandoInvestigar)
        val cardAcomp = findViewById<CardView>(R.id.cardAcompanharCrescimento)

        // --- Cliques ---

        // O clique redireciona para o Menu1Activity
        cardAcomp.setOnClickListener {
            // Inside the listener lambda, this still refers to the activity, which supplies the
            // Context the Intent needs.
            startActivity(Intent(this, Menu1Activity::class.java))
        }

        cardCresNorm.setOnClickListener {
            startActivity(Intent(this, ComoCriancaCresceActivity::class.java))
        }

        cardCurvas.setOnClickListener {
            startActivity(Intent(this, CurvasCrescimentoActivity::class.java))
        }

        cardAlvo.setOnClickListener {
            startActivity(Intent(this, AlturaAlvoActivity::class.java))
        }

        cardPub.setOnClickListener {
            startActivity(Intent(this, CrescimentoPuberdadeActivity::class.java))
        }

        cardQuando.setOnClickListener {
            startActivity(Intent(this, QuandoInvestigarCrescimentoActivity::class.java))
        }

        // Closes only this screen and returns to whichever activity launched it.
        btnVoltar.setOnClickListener { finish() }
    }
}
