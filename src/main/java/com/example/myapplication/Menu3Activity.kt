/*
 * Nutrition menu where five cards each start a different screen and a back button closes this one.
 * Options C and E copy every extra this activity was started with into the outgoing Intent. Data
 * passed into Menu3Activity therefore reaches PlanejamentoCardapioActivity and
 * CardapiosSalvosActivity unchanged. The other options start their screens without it.
 */
package com.example.myapplication

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.google.android.material.button.MaterialButton

class Menu3Activity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu3)

        // Opção A — mostrada via PaginaTemporaria
        findViewById<CardView>(R.id.btnNutriA).setOnClickListener {
            // putExtra returns the same Intent, so it can be chained inside startActivity; "A"
            // under the key "NUTRIÇÃO" is the only data sent.
            startActivity(Intent(this, PaginaTemporaria::class.java).putExtra("NUTRIÇÃO", "A"))
        }

        // Opção B — Calculadora nutricional
        findViewById<CardView>(R.id.btnNutriB).setOnClickListener {
            startActivity(Intent(this, CalculadoraNutricionalActivity::class.java))
        }

        // Opção C — Planejamento de Cardápio
        findViewById<CardView>(R.id.btnNutriC).setOnClickListener {
            val intent = Intent(this, PlanejamentoCardapioActivity::class.java)
            this@Menu3Activity.intent.extras?.let { intent.putExtras(it) }
            startActivity(intent)
        }

        // Opção D — Cardápio predefinido
        findViewById<CardView>(R.id.btnNutriD).setOnClickListener {
            startActivity(Intent(this, CardapioPredefinidoActivity::class.java))
        }

        // Opção E — Cardápios salvos
        findViewById<CardView>(R.id.btnNutriE).setOnClickListener {
            val intent = Intent(this, CardapiosSalvosActivity::class.java)
            this@Menu3Activity.intent.extras?.let { intent.putExtras(it) }
            startActivity(intent)
        }

        // finish closes this screen, and the user returns to the activity below it on the back
        // stack.
        findViewById<MaterialButton>(R.id.btnVoltar).setOnClickListener { finish() }
    }
}
