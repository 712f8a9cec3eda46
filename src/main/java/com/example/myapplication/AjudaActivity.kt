/*
 * Shows the help layout, where the back icon and the confirm button both just finish the activity
 * and return to whatever screen launched it.
 */
package com.example.myapplication

import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity

class AjudaActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ajuda)

        val btnVoltar = findViewById<ImageButton>(R.id.btnVoltarAjuda)
        val btnEntendi = findViewById<Button>(R.id.btnEntendiAjuda)

        btnVoltar.setOnClickListener {
            // Fecha a tela
            finish()
        }

        btnEntendi.setOnClickListener {
            // Fecha a tela
            finish()
        }
    }
}
