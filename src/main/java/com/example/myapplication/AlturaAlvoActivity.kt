/*
 * Computes a child's target adult height from the biological parents' heights and shows it with a
 * family range on a result card. Tapping calculate runs calcularAlturaAlvo, which clears old field
 * errors, checks the sex choice and both heights, applies the sex adjustment, and hands the
 * numbers to mostrarResultado to fill and reveal the card. Tapping clear puts the form back to its
 * start state and hides the card. The views are looked up in onCreate before the listeners are
 * set, so every handler can use the lateinit fields.
 */
package com.example.myapplication

import android.graphics.Color
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import java.text.DecimalFormat

class AlturaAlvoActivity : AppCompatActivity() {

    private lateinit var spinnerSexoAlturaAlvo: Spinner
    private lateinit var editAlturaMae: EditText
    private lateinit var editAlturaPai: EditText

    private lateinit var cardResultadoAlturaAlvo: CardView
    private lateinit var txtTituloAlturaAlvo: TextView
    private lateinit var txtValorAlturaAlvo: TextView
    private lateinit var txtFaixaAlturaAlvo: TextView
    private lateinit var txtFormulaAlturaAlvo: TextView
    private lateinit var txtOrientacaoAlturaAlvo: TextView

    /**
     * Every number on the card is shown with exactly one decimal place, for example 161 appears as
     * "161.0".
     */
    private val formatoDecimal = DecimalFormat("0.0")

    /**
     * Position 0 is a placeholder, so the code treats position 1 as girl and position 2 as boy;
     * changing this order changes which formula runs.
     */
    private val opcoesSexo = listOf(
        "Selecione o sexo",
        "Menina",
        "Menino"
    )

    companion object {
        // The formula text in mostrarResultado writes this value as a literal 13, so both must
        // change together.
        private const val AJUSTE_SEXO_CM = 13.0
        // The orientation text writes this margin as a literal "8,5", so both must change
        // together.
        private const val MARGEM_FAMILIAR_CM = 8.5
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_altura_alvo)

        inicializarViews()
        configurarSpinner()
        configurarEventos()
    }

    private fun inicializarViews() {
        spinnerSexoAlturaAlvo = findViewById(R.id.spinnerSexoAlturaAlvo)
        editAlturaMae = findViewById(R.id.editAlturaMae)
        editAlturaPai = findViewById(R.id.editAlturaPai)

        cardResultadoAlturaAlvo = findViewById(R.id.cardResultadoAlturaAlvo)
        txtTituloAlturaAlvo = findViewById(R.id.txtTituloAlturaAlvo)
        txtValorAlturaAlvo = findViewById(R.id.txtValorAlturaAlvo)
        txtFaixaAlturaAlvo = findViewById(R.id.txtFaixaAlturaAlvo)
        txtFormulaAlturaAlvo = findViewById(R.id.txtFormulaAlturaAlvo)
        txtOrientacaoAlturaAlvo = findViewById(R.id.txtOrientacaoAlturaAlvo)
    }

    private fun configurarSpinner() {
        val adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            opcoesSexo
        )

        adapter.setDropDownViewResource(
            android.R.layout.simple_spinner_dropdown_item
        )

        spinnerSexoAlturaAlvo.adapter = adapter
    }

    private fun configurarEventos() {
        findViewById<ImageButton>(R.id.btnVoltarAlturaAlvo).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.btnCalcularAlturaAlvo).setOnClickListener {
            calcularAlturaAlvo()
        }

        findViewById<Button>(R.id.btnLimparAlturaAlvo).setOnClickListener {
            limparFormulario()
        }
    }

    /**
     * The checks run in a fixed order: sex first, then missing mother and father heights, then
     * their ranges. Each failure marks one field and returns, so only the first problem is shown
     * and no result is computed.
     */
    private fun calcularAlturaAlvo() {
        limparErros()

        val sexoSelecionado = spinnerSexoAlturaAlvo.selectedItemPosition

        if (sexoSelecionado == 0) {
            (spinnerSexoAlturaAlvo.selectedView as? TextView)?.error =
                "Selecione o sexo"

            return
        }

        // Blank or non-numeric text gives null, so both cases get the same "Informe" message.
        val alturaMae = converterParaDouble(editAlturaMae.text.toString())
        val alturaPai = converterParaDouble(editAlturaPai.text.toString())

        if (alturaMae == null) {
            editAlturaMae.error = "Informe a altura da mãe biológica"
            editAlturaMae.requestFocus()

            return
        }

        if (alturaPai == null) {
            editAlturaPai.error = "Informe a altura do pai biológico"
            editAlturaPai.requestFocus()

            return
        }

        // Both ranges include their ends, so 120.0 and 220.0 pass. A value typed in metres such as
        // "1,65" parses as 1.65 and is rejected here.
        if (alturaMae !in 120.0..220.0) {
            editAlturaMae.error = "Informe uma altura entre 120 e 220 cm"
            editAlturaMae.requestFocus()

            return
        }

        if (alturaPai !in 120.0..230.0) {
            editAlturaPai.error = "Informe uma altura entre 120 e 230 cm"
            editAlturaPai.requestFocus()

            return
        }

        val menina = sexoSelecionado == 1

        // Média das alturas dos pais, ajustada pelo sexo da criança
        val alturaAlvo = if (menina) {
            ((alturaPai + alturaMae) - AJUSTE_SEXO_CM) / 2.0
        } else {
            ((alturaPai + alturaMae) + AJUSTE_SEXO_CM) / 2.0
        }

        // For example, mother 160 and father 175 give a girl 161.0 cm with a range of 152.5 to
        // 169.5 cm, or a boy 174.0 cm with a range of 165.5 to 182.5 cm.
        val limiteInferior = alturaAlvo - MARGEM_FAMILIAR_CM
        val limiteSuperior = alturaAlvo + MARGEM_FAMILIAR_CM

        mostrarResultado(
            menina = menina,
            alturaMae = alturaMae,
            alturaPai = alturaPai,
            alturaAlvo = alturaAlvo,
            limiteInferior = limiteInferior,
            limiteSuperior = limiteSuperior
        )
    }

    private fun mostrarResultado(
        menina: Boolean,
        alturaMae: Double,
        alturaPai: Double,
        alturaAlvo: Double,
        limiteInferior: Double,
        limiteSuperior: Double
    ) {
        txtTituloAlturaAlvo.text = if (menina) {
            "ALTURA-ALVO PARA MENINA"
        } else {
            "ALTURA-ALVO PARA MENINO"
        }

        txtTituloAlturaAlvo.setTextColor(Color.parseColor("#0D47A1"))

        txtValorAlturaAlvo.text = "${formatoDecimal.format(alturaAlvo)} cm"

        txtFaixaAlturaAlvo.text =
                            "Faixa familiar aproximada:\n" +
                "${formatoDecimal.format(limiteInferior)} " +
                "a ${formatoDecimal.format(limiteSuperior)} cm"

        txtFormulaAlturaAlvo.text = if (menina) {
            "Fórmula utilizada:\n" +
                "(${formatoDecimal.format(alturaPai)} + ${formatoDecimal.format(alturaMae)} − 13) ÷ 2"
        } else {
            "Fórmula utilizada:\n" +
                "(${formatoDecimal.format(alturaPai)} + ${formatoDecimal.format(alturaMae)} + 13) ÷ 2"
        }

        txtOrientacaoAlturaAlvo.text =
                            "A altura-alvo representa o centro " +
                "aproximado do potencial familiar, e não uma " +
                "previsão exata da altura adulta. A faixa exibida " +
                "corresponde a aproximadamente 8,5 cm abaixo ou " +
                "acima do valor central.\n\n" +
                "A análise clínica também considera curva de " +
                "crescimento, velocidade, puberdade, idade óssea, " +
                "saúde geral e eventuais diferenças importantes em " +
                "relação ao padrão familiar."

        cardResultadoAlturaAlvo.setCardBackgroundColor(
            Color.parseColor("#E3F2FD")
        )

        cardResultadoAlturaAlvo.visibility = CardView.VISIBLE
    }

    /**
     * Trims the text and turns a decimal comma into a point, so "165,5" becomes 165.5. Empty or
     * whitespace-only text, or text that still cannot be parsed, returns null.
     */
    private fun converterParaDouble(valor: String): Double? {
        if (valor.isBlank()) {
            return null
        }

        return valor.trim()
            .replace(",", ".")
            .toDoubleOrNull()
    }

    /**
     * Only the two height fields are cleared here; an error shown on the spinner's view is not
     * touched.
     */
    private fun limparErros() {
        editAlturaMae.error = null
        editAlturaPai.error = null
    }

    private fun limparFormulario() {
        spinnerSexoAlturaAlvo.setSelection(0)

        editAlturaMae.text.clear()
        editAlturaPai.text.clear()

        limparErros()

        cardResultadoAlturaAlvo.visibility = CardView.GONE
    }
}
