/*
 * Shows a predefined daily plan for a calorie target picked from a spinner. Each pick passes the
 * matching target to exibir, which builds a PlanoNutricional and writes total macros and per-meal
 * carbohydrate grams into three text views. The first target is shown once at startup, before any
 * pick.
 */
package com.example.myapplication

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import java.util.Locale

class CardapioPredefinidoActivity : AppCompatActivity() {

    /**
     * Spinner positions index this list directly, so the labels built from it stay in the same
     * order.
     */
    private val metas = listOf(1200, 1500, 1800, 2000, 2200, 2400, 2600)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cardapio_predefinido)

        val spinner = findViewById<Spinner>(R.id.spinnerMetaCalorica)
        spinner.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            metas.map { "$it kcal" }
        )
        // The position given here is the adapter index, which maps back to the same entry in
        // metas.
        spinner.onItemSelectedListener = SimpleItemSelectedListener { position ->
            exibir(metas[position])
        }

        findViewById<MaterialButton>(R.id.btnVoltar).setOnClickListener {
            finish()
        }

        // Fills the screen for the first target at once, so it is not blank before a selection.
        exibir(metas.first())
    }

    private fun exibir(kcal: Int) {
        val plano = PlanoNutricional.porCalorias(kcal)

        findViewById<TextView>(R.id.txtMetaKcal).text = "$kcal kcal/dia"
        // These percentages are fixed text, not read from plano; keep them in step with
        // PlanoNutricional.
        findViewById<TextView>(R.id.txtMetaMacros).text =
            "Carboidratos: ${formatar(plano.choGTotal)} g (50%)\nProteínas: ${formatar(plano.proteinaGTotal)} g (30%)\nGorduras: ${formatar(plano.gorduraGTotal)} g (20%)"

        // These meal keys must match the keys alvoCho accepts in PlanoNutricional.
        findViewById<TextView>(R.id.txtDistribuicaoCho).text =
            "Café da manhã: ${formatar(plano.alvoCho("cafe"))} g\n" +
            "Lanche da manhã: ${formatar(plano.alvoCho("lanche_manha"))} g\n" +
            "Almoço: ${formatar(plano.alvoCho("almoco"))} g\n" +
            "Lanche da tarde: ${formatar(plano.alvoCho("lanche_tarde"))} g\n" +
            "Jantar: ${formatar(plano.alvoCho("jantar"))} g\n" +
            "Ceia: ${formatar(plano.alvoCho("ceia"))} g"
    }

    /**
     * Brazilian formatting uses a decimal comma, so 187.5 becomes "187,5".
     */
    private fun formatar(valor: Double) = String.format(Locale("pt", "BR"), "%.1f", valor)
}
