/*
 * Weight-loss menu with four cards and a back button. Each card starts one screen with no extras.
 * The back button finishes this activity.
 */
package com.example.myapplication

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.google.android.material.button.MaterialButton

class Menu4Activity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu4)
        val btnEmagreceA = findViewById<CardView>(R.id.btnEmagreceA)
        val btnEmagreceB = findViewById<CardView>(R.id.btnEmagreceB)
        val btnEmagreceC = findViewById<CardView>(R.id.btnEmagreceC)
        val btnEmagreceD = findViewById<CardView>(R.id.btnEmagreceD)
        val btnVoltar = findViewById<MaterialButton>(R.id.btnVoltar)

        // Forcing VISIBLE here overrides any gone or invisible state declared in activity_menu4,
        // so all five views always appear; without these lines the XML alone decides.
        btnEmagreceA.visibility = View.VISIBLE
        btnEmagreceB.visibility = View.VISIBLE
        btnEmagreceC.visibility = View.VISIBLE
        btnEmagreceD.visibility = View.VISIBLE
        btnVoltar.visibility = View.VISIBLE

        btnEmagreceA.setOnClickListener {
            // Unlike the other three cards, this one builds its Intent inline; the effect is the
            // same, a launch with no extras.
            startActivity(Intent(this, ComposicaoCorporalActivity::class.java))
        }

        btnEmagreceB.setOnClickListener {
            val intent = Intent(this, SindromeMetabolicaActivity::class.java)
            startActivity(intent)
        }

        btnEmagreceC.setOnClickListener {
            val intent = Intent(this, ExamesEmagrecimentoActivity::class.java)
            startActivity(intent)
        }

        btnEmagreceD.setOnClickListener {
            val intent = Intent(this, EmagrecimentoActivity::class.java)
            startActivity(intent)
        }

        // Finishing pops this screen, so the user returns to whichever activity launched it.
        btnVoltar.setOnClickListener { finish() }
    }
}
