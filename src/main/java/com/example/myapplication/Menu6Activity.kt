/*
 * Exams menu with four cards that all start PaginaTemporaria, plus a back button that finishes
 * this activity. The cards differ only in the letter "A" to "D" sent under the key "EXAME". That
 * letter is the only thing that distinguishes the four launches.
 */
package com.example.myapplication

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.google.android.material.button.MaterialButton

class Menu6Activity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu6)
        // Each id must be declared in activity_menu6 with the type requested here. A mismatched
        // type fails at the cast, and a missing id fails at the first call on the view.
        val btnExameA = findViewById<CardView>(R.id.btnExameA)
        val btnExameB = findViewById<CardView>(R.id.btnExameB)
        val btnExameC = findViewById<CardView>(R.id.btnExameC)
        val btnExameD = findViewById<CardView>(R.id.btnExameD)
        val btnVoltar = findViewById<MaterialButton>(R.id.btnVoltar)

        // Visibilidade
        btnExameA.visibility = View.VISIBLE
        // As with btnExameA above, these views are set visible in code, overriding whatever
        // visibility the layout declares.
        btnExameB.visibility = View.VISIBLE
        btnExameC.visibility = View.VISIBLE
        btnExameD.visibility = View.VISIBLE
        btnVoltar.visibility = View.VISIBLE

        btnExameA.setOnClickListener {
            val intent = Intent(this, PaginaTemporaria::class.java)
            // All four cards use this same key, and only the value changes between them.
            intent.putExtra("EXAME", "A")
            startActivity(intent)
        }

        btnExameB.setOnClickListener {
            val intent = Intent(this, PaginaTemporaria::class.java)
            intent.putExtra("EXAME", "B")
            startActivity(intent)
        }

        btnExameC.setOnClickListener {
            val intent = Intent(this, PaginaTemporaria::class.java)
            intent.putExtra("EXAME", "C")
            startActivity(intent)
        }

        btnExameD.setOnClickListener {
            val intent = Intent(this, PaginaTemporaria::class.java)
            intent.putExtra("EXAME", "D")
            startActivity(intent)
        }

        // finish removes this screen from the back stack and returns to its launcher.
        btnVoltar.setOnClickListener { finish() }
    }
}
