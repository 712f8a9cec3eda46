/*
 * Second-level diabetes menu with three cards, each starting its own screen. The lipid and A1C
 * cards tag their Intent with a "META_CLINICA" string naming the target; the glucose card sends
 * nothing.
 */
package com.example.myapplication

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

// Leva para os itens que mostram detalhes de DM
class Menu2Activity_itens : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu2_itens)

        // Encontra elementos
        val cardLDLTriglicerides = findViewById<CardView>(R.id.cardLDLTriglicerides)
        val cardA1C = findViewById<CardView>(R.id.cardA1C)
        val cardGlicemiasAlvo = findViewById<CardView>(R.id.cardGlicemiasAlvo)

        cardLDLTriglicerides.setOnClickListener {
            val intent = Intent(this, LDLTrigliceridesActivity::class.java)
            intent.putExtra("META_CLINICA", "LDL_TRIGLICERIDES")
            startActivity(intent)
        }

        cardA1C.setOnClickListener {
            val intent = Intent(this, HemoglobinaGlicadaActivity::class.java)
            intent.putExtra("META_CLINICA", "HEMOGLOBINA_GLICADA")
            startActivity(intent)
        }

        // No "META_CLINICA" extra is added here, so HistoricoGlicemiaActivity gets an Intent with
        // no extras from this menu.
        cardGlicemiasAlvo.setOnClickListener {
            val intent = Intent(this, HistoricoGlicemiaActivity::class.java)
            startActivity(intent)
        }
    }
}
