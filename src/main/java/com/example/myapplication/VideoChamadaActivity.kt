package com.example.myapplication

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

/**
 * Reads the same ID_CONSULTA extra as SalaEsperaActivity, falling back to empty when absent.
 */
class VideoChamadaActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val idConsulta = intent.getStringExtra("ID_CONSULTA") ?: ""

        // Sem layout próprio: a tela é encerrada logo ao abrir
        finish()
    }
}
