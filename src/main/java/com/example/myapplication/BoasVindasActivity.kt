/*
 * Welcome screen where the user picks a role. Each of the two cards opens its own profile activity
 * and passes the choice as the TIPO_USUARIO extra, either "MEDICO" or "PACIENTE".
 */
package com.example.myapplication

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.card.MaterialCardView

class BoasVindasActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_boas_vindas)

        val cardSouMedico = findViewById<MaterialCardView>(R.id.cardSouMedico)
        val cardSouPaciente = findViewById<MaterialCardView>(R.id.cardSouPaciente)

        // CENÁRIO A: SOU MÉDICO
        cardSouMedico.setOnClickListener {
            val intent = Intent(this, PerfilActivity::class.java)
            // Indica ao Perfil quem entrou
            intent.putExtra("TIPO_USUARIO", "MEDICO")
            // This screen is not finished, so Back returns to it.
            startActivity(intent)
        }

        // CENÁRIO B: SOU PACIENTE
        cardSouPaciente.setOnClickListener {
            // Patients go to a different profile activity than doctors, and the extra still
            // carries the role.
            val intent = Intent(this, PerfilPacienteActivity::class.java)
            intent.putExtra("TIPO_USUARIO", "PACIENTE")
            startActivity(intent)
        }
    }
}
