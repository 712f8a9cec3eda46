/*
 * Shows a menu of two doctors, each with a profile button and a résumé button, plus a back button.
 * Each profile or résumé click opens PaginaTemporaria with one string extra, whose key identifies
 * the button and whose value is the doctor's name. The back button closes this screen.
 */
package com.example.myapplication

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity

class Menu7Activity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu7)

        val btnEndoA = findViewById<Button>(R.id.btnEndoA)
        val btnCurriculoA = findViewById<Button>(R.id.btnCurriculoA)

        val btnEndoB = findViewById<Button>(R.id.btnEndoB)
        val btnCurriculoB = findViewById<Button>(R.id.btnCurriculoB)

        val btnVoltar = findViewById<Button>(R.id.btnVoltar)

        // Torna os botões visíveis
        btnEndoA.visibility = View.VISIBLE
        btnCurriculoA.visibility = View.VISIBLE

        btnEndoB.visibility = View.VISIBLE
        btnCurriculoB.visibility = View.VISIBLE

        btnVoltar.visibility = View.VISIBLE
        // Ação ENDOCRINOLOGISTA A
        btnEndoA.setOnClickListener {
            // The receiving screen must read this exact key, and doctor B's profile button uses a
            // different key from doctor A's.
            val intent = Intent(this, PaginaTemporaria::class.java).apply {
                putExtra("ENDOCRINOLOGISTA", "MARCOS TEIXEIRA LIMA")
            }
            startActivity(intent)
        }

        // Ação Currículo Vittae A
        btnCurriculoA.setOnClickListener {
            val intent = Intent(this, PaginaTemporaria::class.java).apply {
                // Both résumé buttons use this same key, so only the value tells PaginaTemporaria
                // which doctor was chosen.
                putExtra("Curriculo Vittae", "MARCOS TEIXEIRA LIMA")
            }
            startActivity(intent)
        }
        // Ação ENDOCRINOLOGISTA B
        btnEndoB.setOnClickListener {
            val intent = Intent(this, PaginaTemporaria::class.java).apply {
                putExtra("ENDOCRINOLOGISTA B", "FULANO DE TAL")
            }
            startActivity(intent)
        }

        // Ação Currículo Vittae B
        btnCurriculoB.setOnClickListener {
            val intent = Intent(this, PaginaTemporaria::class.java).apply {
                putExtra("Curriculo Vittae", "FULADO DE TAL")
            }
            startActivity(intent)
        }

        btnVoltar.setOnClickListener {
            // Ends this activity, so the user returns to whichever screen started it.
            finish()
        }
    }
}
