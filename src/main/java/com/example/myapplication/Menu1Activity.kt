/*
 * Menu that shows three buttons and opens a screen for each, passing string extras that tell the
 * target how it was reached. Two buttons open the same registration screen and differ only in the
 * ORIGEM and TIPO_VINCULO values; the third opens a patient search flagged as reevaluation. Every
 * route passes the same responsible id.
 */
package com.example.myapplication

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity

class Menu1Activity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu1)

        val btnNovoPcte = findViewById<Button>(R.id.btnNovoPaciente)
        val btnPcteCadastrado = findViewById<Button>(R.id.btnPacienteCadastrado)
        val btnCadFilho = findViewById<Button>(R.id.btnCadastrarFilho)

        // The buttons are shown explicitly, whatever visibility the layout gives them.
        btnNovoPcte.visibility = View.VISIBLE
        btnPcteCadastrado.visibility = View.VISIBLE
        btnCadFilho.visibility = View.VISIBLE

        // ID do responsável logado (valor fixo)
        val idResponsavelLogado = "1"

        // ENTEADO
        btnNovoPcte.setOnClickListener {
            val intent = Intent(this, CadastroCrescimentoActivity::class.java)
            // Keys and values are plain strings with no shared constants, so a typo here sends a
            // different extra without any compile error.
            intent.putExtra("ORIGEM", "GENITOR")
            intent.putExtra("TIPO_VINCULO", "ENTEADO")
            intent.putExtra("ID_RESPONSAVEL", idResponsavelLogado)
            startActivity(intent)
        }

        // MÉDICO/FILHO BIOLÓGICO
        btnCadFilho.setOnClickListener {
            val intent = Intent(this, CadastroCrescimentoActivity::class.java)
            intent.putExtra("ORIGEM", "MEDICO")
            intent.putExtra("TIPO_VINCULO", "FILHO_BIOLOGICO")
            intent.putExtra("ID_RESPONSAVEL", idResponsavelLogado)
            startActivity(intent)
        }

        // REAVALIAÇÃO
        btnPcteCadastrado.setOnClickListener {
            val intent = Intent(this, BuscaPacienteCrescimentoActivity::class.java)
            intent.putExtra("REAVALIACAO", "SIM")
            intent.putExtra("ID_RESPONSAVEL", idResponsavelLogado)
            startActivity(intent)
        }
    }
}
