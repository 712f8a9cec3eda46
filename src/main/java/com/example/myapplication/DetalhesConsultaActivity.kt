/*
 * Displays a doctor's profile and consultation price received through intent extras. When the
 * schedule button is tapped, it forwards the doctor's data, the price and the return-visit
 * checkbox state to AgendamentoActivity. A separate help button opens a dialog with payment
 * instructions.
 */
package com.example.myapplication

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

class DetalhesConsultaActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detalhes_consulta)

        // An absent ID defaults to 0 and is passed on unchanged to the scheduling screen.
        val idMedico = intent.getIntExtra("ID_MEDICO", 0)
        val nomeMedico = intent.getStringExtra("NOME_MEDICO") ?: "Médico(a)"
        val especialidade = intent.getStringExtra("ESPECIALIDADE_MEDICO") ?: "Especialista"
        val biografia = intent.getStringExtra("CURRICULO_MEDICO") ?: "Biografia profissional não informada."

        // The price is read under "VALOR_BASE_CONSULTA" with a 150.00 fallback, but it is
        // forwarded under a different key, "VALOR_CONSULTA".
        val precoConsulta = intent.getDoubleExtra("VALOR_BASE_CONSULTA", 150.00)

        val btnVoltar = findViewById<ImageButton>(R.id.btnVoltarDetalhes)
        val txtNome = findViewById<TextView>(R.id.txtNomeMedicoDetalhes)
        val txtEspec = findViewById<TextView>(R.id.txtEspecialidadeDetalhes)
        val txtBio = findViewById<TextView>(R.id.txtBiografiaCompleta)
        val txtPreco = findViewById<TextView>(R.id.txtPrecoConsultaDetalhes)
        val btnVerHorarios = findViewById<Button>(R.id.btnVerHorarios)
        val checkRetorno = findViewById<CheckBox>(R.id.checkRetornoConsultaPrevia)

        txtNome.text = nomeMedico
        // Only the displayed text is uppercased; the specialty is forwarded in its original case.
        txtEspec.text = especialidade.uppercase()
        txtBio.text = biografia
        // String.format uses the device's default locale, so 150.0 may appear as "R$ 150.00" or
        // "R$ 150,00".
        txtPreco.text = String.format("R$ %.2f", precoConsulta)

        btnVoltar.setOnClickListener { finish() }
        findViewById<Button>(R.id.btnAjudaPagamento).setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle(R.string.agenda_ajuda_pagamento)
                .setMessage(R.string.agenda_ajuda_pagamento_passos)
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }

        btnVerHorarios.setOnClickListener {
            val intentAgendamento = Intent(this, AgendamentoActivity::class.java)
            intentAgendamento.apply {
                putExtra("ID_MEDICO", idMedico)
                putExtra("NOME_MEDICO", nomeMedico)
                putExtra("ESPECIALIDADE_MEDICO", especialidade)
                putExtra("VALOR_CONSULTA", precoConsulta)
                // The checkbox is read when the button is tapped, so toggling it beforehand
                // changes what is sent.
                putExtra("RETORNO_PREVIO", checkRetorno.isChecked)
            }
            startActivity(intentAgendamento)
        }
    }
}
