/*
 * Reads a current glycated hemoglobin percentage and an individual target from two text fields,
 * validates both, and shows the result in a card. The calculate button runs calcularResultado,
 * which parses both fields through converterParaDouble and stops at the first invalid field. It
 * then derives an estimated mean glucose and passes the signed gap to one of two display methods,
 * which set the interpretation text, its color and the card background. The views are bound once
 * in onCreate before the listeners are attached, so every handler relies on inicializarViews
 * having run. Clearing hides the card and restores the default target.
 */
package com.example.myapplication

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import java.text.DecimalFormat

import kotlin.math.abs

class HemoglobinaGlicadaActivity : AppCompatActivity() {

    private lateinit var editA1cAtual: EditText
    private lateinit var editMetaA1c: EditText
    private lateinit var cardResultado: CardView

    private lateinit var txtResultadoA1c: TextView
    private lateinit var txtGlicemiaMedia: TextView
    private lateinit var txtDiferencaMeta: TextView
    private lateinit var txtInterpretacao: TextView

    /**
     * The pattern "0.0" rounds to one decimal place, so 6.96 is displayed as 7.0.
     */
    private val formatoDecimal = DecimalFormat("0.0")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hemoglobina_glicada)

        inicializarViews()
        configurarEventos()
    }

    private fun inicializarViews() {
        editA1cAtual = findViewById(R.id.editA1cAtual)
        editMetaA1c = findViewById(R.id.editMetaA1c)
        cardResultado = findViewById(R.id.cardResultadoA1c)

        txtResultadoA1c = findViewById(R.id.txtResultadoA1c)
        txtGlicemiaMedia = findViewById(R.id.txtGlicemiaMedia)
        txtDiferencaMeta = findViewById(R.id.txtDiferencaMeta)
        txtInterpretacao = findViewById(R.id.txtInterpretacao)
    }

    private fun configurarEventos() {
        findViewById<ImageButton>(R.id.btnVoltarA1c).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.btnCalcularA1c).setOnClickListener {
            calcularResultado()
        }

        findViewById<Button>(R.id.btnLimparA1c).setOnClickListener {
            limparFormulario()
        }
    }

    /**
     * Checks run in a fixed order: first each field for a parse failure, then each range. The
     * first failure marks that field, focuses it and returns without touching the card.
     */
    private fun calcularResultado() {
        val a1cAtual = converterParaDouble(editA1cAtual.text.toString())
        val metaA1c = converterParaDouble(editMetaA1c.text.toString())

        if (a1cAtual == null) {
            editA1cAtual.error = "Informe a hemoglobina glicada"
            editA1cAtual.requestFocus()
            return
        }

        if (metaA1c == null) {
            editMetaA1c.error = "Informe a meta individual"
            editMetaA1c.requestFocus()
            return
        }

        if (a1cAtual < 3.0 || a1cAtual > 20.0) {
            editA1cAtual.error = "Informe um valor entre 3% e 20%"
            editA1cAtual.requestFocus()
            return
        }

        if (metaA1c < 4.0 || metaA1c > 12.0) {
            editMetaA1c.error = "Informe uma meta entre 4% e 12%"
            editMetaA1c.requestFocus()
            return
        }

        // For 7.0%: 28.7 × 7.0 − 46.7 = 154.2, which is shown as 154 because toInt truncates.
        val glicemiaMedia = (28.7 * a1cAtual) - 46.7
        val diferenca = a1cAtual - metaA1c
        // A value equal to the target counts as met, so diferenca is zero or negative on this
        // branch.
        val metaAtingida = a1cAtual <= metaA1c

        txtResultadoA1c.text = "A1C atual: ${formatoDecimal.format(a1cAtual)}%"
        txtGlicemiaMedia.text = "Glicemia média estimada: ${glicemiaMedia.toInt()} mg/dL"

        if (metaAtingida) {
            mostrarMetaAtingida(diferenca)
        } else {
            mostrarAcimaDaMeta(diferenca)
        }

        cardResultado.visibility = View.VISIBLE
    }

    private fun mostrarMetaAtingida(diferenca: Double) {
        val margem = abs(diferenca)

        txtInterpretacao.text = "META ATINGIDA"
        txtInterpretacao.setTextColor(Color.parseColor("#1B5E20"))
        // The 0.05 threshold catches gaps that would format as 0.0. For 6.5 against 7.0 the margin
        // is 0.5.
        txtDiferencaMeta.text = if (margem < 0.05) {
            "Resultado exatamente no limite da meta."
        } else {
            "${formatoDecimal.format(margem)} ponto(s) percentual(is) abaixo da meta."
        }

        cardResultado.setCardBackgroundColor(Color.parseColor("#E8F5E9"))
    }

    private fun mostrarAcimaDaMeta(diferenca: Double) {
        txtInterpretacao.text = "ACIMA DA META"
        txtInterpretacao.setTextColor(Color.parseColor("#B71C1C"))
        txtDiferencaMeta.text = "${formatoDecimal.format(diferenca)} ponto(s) percentual(is) acima da meta."
        cardResultado.setCardBackgroundColor(Color.parseColor("#FFEBEE"))
    }

    /**
     * Accepts a comma decimal separator, so " 7,5 " becomes 7.5, while empty or non-numeric text
     * yields null.
     */
    private fun converterParaDouble(valor: String): Double? {
        return valor.trim().replace(",", ".").toDoubleOrNull()
    }

    private fun limparFormulario() {
        editA1cAtual.text.clear()
        // Restores the default target in comma form, which converterParaDouble reads back as 7.0.
        editMetaA1c.setText("7,0")
        cardResultado.visibility = View.GONE
        editA1cAtual.requestFocus()
        Toast.makeText(this, "Dados apagados", Toast.LENGTH_SHORT).show()
    }
}
