/*
 * Reads a chosen growth indicator and a typed z-score, checks both, converts the score to an
 * approximate percentile and shows a colour-coded interpretation card. onCreate must bind the
 * views before the spinner and the button handlers are set up, because those steps use the
 * lateinit fields. A press on the interpret button runs interpretarEscoreZ, which validates the
 * input, calls calcularPercentil and passes the numbers to mostrarResultado. The clear button
 * resets the same views and hides the card. The indicator list is shared state: its positions
 * drive both the spinner entries and the extra note shown for some indicators.
 */
package com.example.myapplication

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import java.text.DecimalFormat
import kotlin.math.abs
import kotlin.math.exp

class CurvasCrescimentoActivity : AppCompatActivity() {

    private lateinit var spinnerIndicadorCrescimento: Spinner
    private lateinit var editEscoreZ: EditText
    private lateinit var cardResultadoEscoreZ: CardView
    private lateinit var txtTituloResultadoZ: TextView
    private lateinit var txtPercentilAproximado: TextView
    private lateinit var txtPosicaoCurva: TextView
    private lateinit var txtOrientacaoCurva: TextView

    /**
     * Always prints two decimals, so 1.5 comes out with a trailing zero.
     */
    private val formatoZ = DecimalFormat("0.00")
    /**
     * Prints up to two decimals and drops trailing zeros, so 50.0 comes out as 50.
     */
    private val formatoPercentil = DecimalFormat("0.##")

    /**
     * Position 0 is a prompt, not an indicator, and interpretarEscoreZ rejects it.
     * mostrarResultado relies on positions 3 and 4 being the weight-for-length and BMI entries, so
     * reordering the list changes which results get the extra note.
     */
    private val indicadores = listOf(
        "Selecione o indicador",
        "Comprimento/altura para idade",
        "Peso para idade",
        "Peso para comprimento/altura",
        "IMC para idade",
        "Perímetro cefálico para idade"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_curvas_crescimento)

        // Views must be bound first, because configurarSpinner and configurarEventos read the
        // lateinit fields and would throw if they ran earlier.
        inicializarViews()
        configurarSpinner()
        configurarEventos()
    }

    private fun inicializarViews() {
        spinnerIndicadorCrescimento =
            findViewById(R.id.spinnerIndicadorCrescimento)

        editEscoreZ =
            findViewById(R.id.editEscoreZ)

        cardResultadoEscoreZ =
            findViewById(R.id.cardResultadoEscoreZ)

        txtTituloResultadoZ =
            findViewById(R.id.txtTituloResultadoZ)

        txtPercentilAproximado =
            findViewById(R.id.txtPercentilAproximado)

        txtPosicaoCurva =
            findViewById(R.id.txtPosicaoCurva)

        txtOrientacaoCurva =
            findViewById(R.id.txtOrientacaoCurva)
    }

    private fun configurarSpinner() {
        val adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            indicadores
        )

        adapter.setDropDownViewResource(
            android.R.layout.simple_spinner_dropdown_item
        )

        spinnerIndicadorCrescimento.adapter = adapter
    }

    private fun configurarEventos() {
        findViewById<ImageButton>(R.id.btnVoltarCurvas).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.btnInterpretarEscoreZ).setOnClickListener {
            interpretarEscoreZ()
        }

        findViewById<Button>(R.id.btnLimparEscoreZ).setOnClickListener {
            limparFormulario()
        }
    }

    /**
     * Validates in a fixed order, indicator first and then the score, and stops at the first
     * failure so only one error shows at a time. The previous score error is cleared up front so
     * it does not linger after a correction.
     */
    private fun interpretarEscoreZ() {
        editEscoreZ.error = null

        val indicadorSelecionado =
            spinnerIndicadorCrescimento.selectedItemPosition

        // If the selected view is not a TextView, the safe cast yields null and no message
        // appears, but the method still stops here.
        if (indicadorSelecionado == 0) {
            (spinnerIndicadorCrescimento.selectedView as? TextView)
                ?.error = "Selecione o indicador"

            return
        }

        val escoreZ =
            converterParaDouble(editEscoreZ.text.toString())

        // Covers both blank input and text that does not parse, such as letters.
        if (escoreZ == null) {
            editEscoreZ.error = "Informe o escore-Z"
            editEscoreZ.requestFocus()
            return
        }

        // The bounds are inclusive: -5 and +5 pass, while -5.01 is rejected.
        if (escoreZ < -5.0 || escoreZ > 5.0) {
            editEscoreZ.error = "Informe um valor entre -5 e +5"
            editEscoreZ.requestFocus()
            return
        }

        val percentil =
            calcularPercentil(escoreZ)

        mostrarResultado(
            escoreZ = escoreZ,
            percentil = percentil,
            indicadorSelecionado =
                indicadorSelecionado
        )
    }

    private fun mostrarResultado(
        escoreZ: Double,
        percentil: Double,
        indicadorSelecionado: Int
    ) {
        val nomeIndicador =
            indicadores[indicadorSelecionado]

        txtTituloResultadoZ.text =
            nomeIndicador.uppercase()

        txtPercentilAproximado.text =
            "Escore-Z: ${formatarZComSinal(escoreZ)}\n" +
                    "Percentil aproximado: ${formatarPercentil(percentil)}"

        // Branches are tested top-down, so each one covers a half-open band. For example, z = -2.0
        // fails both strict tests and lands in the central band, z = 3.0 lands in the
        // above-central band, and only values over 3 reach else.
        when {
            escoreZ < -3.0 -> {
                txtPosicaoCurva.text =
                    "MUITO ABAIXO DA MEDIANA"

                txtPosicaoCurva.setTextColor(
                    Color.parseColor("#B71C1C")
                )

                txtOrientacaoCurva.text =
                    "A medida está a mais de três desvios-padrão abaixo da mediana da referência. O significado clínico depende do indicador, da idade, do sexo e da trajetória nas medidas anteriores."

                cardResultadoEscoreZ.setCardBackgroundColor(
                    Color.parseColor("#FFEBEE")
                )
            }

            escoreZ < -2.0 -> {
                txtPosicaoCurva.text =
                    "ABAIXO DA FAIXA CENTRAL"

                txtPosicaoCurva.setTextColor(
                    Color.parseColor("#E65100")
                )

                txtOrientacaoCurva.text =
                    "A medida está entre dois e três desvios-padrão abaixo da mediana. É importante confirmar a medição e analisar a evolução na curva."

                cardResultadoEscoreZ.setCardBackgroundColor(
                    Color.parseColor("#FFF8E1")
                )
            }

            escoreZ <= 2.0 -> {
                txtPosicaoCurva.text =
                    "ENTRE -2 E +2 ESCORES-Z"

                txtPosicaoCurva.setTextColor(
                    Color.parseColor("#1B5E20")
                )

                txtOrientacaoCurva.text =
                    "A medida está dentro da faixa central da distribuição de referência. Isso não substitui a análise da velocidade e da trajetória individual."

                cardResultadoEscoreZ.setCardBackgroundColor(
                    Color.parseColor("#E8F5E9")
                )
            }

            escoreZ <= 3.0 -> {
                txtPosicaoCurva.text =
                    "ACIMA DA FAIXA CENTRAL"

                txtPosicaoCurva.setTextColor(
                    Color.parseColor("#E65100")
                )

                txtOrientacaoCurva.text =
                    "A medida está entre dois e três desvios-padrão acima da mediana. A interpretação muda conforme o indicador selecionado e a faixa etária."

                cardResultadoEscoreZ.setCardBackgroundColor(
                    Color.parseColor("#FFF8E1")
                )
            }

            else -> {
                txtPosicaoCurva.text =
                    "MUITO ACIMA DA MEDIANA"

                txtPosicaoCurva.setTextColor(
                    Color.parseColor("#B71C1C")
                )

                txtOrientacaoCurva.text =
                    "A medida está a mais de três desvios-padrão acima da mediana. Confirme a técnica de medição e discuta a interpretação com o profissional."

                cardResultadoEscoreZ.setCardBackgroundColor(
                    Color.parseColor("#FFEBEE")
                )
            }
        }

        // This must follow the when above, because that block replaces the orientation text and
        // this one appends to it.
        when (indicadorSelecionado) {
            3, 4 -> {
                txtOrientacaoCurva.append(
                    "\n\nPara peso por altura e IMC por idade, os limites de classificação nutricional variam conforme a idade e a referência utilizada. Esta conversão mostra apenas a posição estatística aproximada."
                )
            }
        }

        // The card is shown only after every field has been filled; limparFormulario hides it
        // again.
        cardResultadoEscoreZ.visibility = View.VISIBLE
    }

    /**
     * Converte o escore-Z em percentil usando aproximação da função de distribuição normal padrão.
     */
    private fun calcularPercentil(escoreZ: Double): Double {
        // Works on |z| and restores the sign at the end, using the symmetry of the distribution.
        val absoluto = abs(escoreZ)

        // k falls from 1 at z = 0 toward 0 as |z| grows, so the tail term shrinks for large
        // scores.
        val k =
            1.0 / (1.0 + 0.2316419 * absoluto)

        val densidadeNormal =
            0.3989422804014327 *
                    exp(-(absoluto * absoluto) / 2.0)

        // Nested evaluation of a fifth-degree polynomial in k with no constant term, scaled by the
        // density. At z = 0, k = 1 and the coefficients sum to about 1.2533, which times the
        // density gives about 0.5.
        val polinomio =
            densidadeNormal * k *
                    (
                            0.319381530 +
                                    k *
                                    (
                                            -0.356563782 +
                                                    k *
                                                    (
                                                            1.781477937 +
                                                                    k *
                                                                    (
                                                                            -1.821255978 +
                                                                                    k *
                                                                                    1.330274429
                                                                            )
                                                            )
                                    )
                            )

        // Subtracts the upper-tail area from 1; at z = 0 this is about 0.5, which gives percentile
        // 50.
        val probabilidadePositiva = 1.0 - polinomio

        // For negative z the positive-side value is mirrored, so z = -1 yields 1 minus the value
        // computed for +1.
        val percentil = if (escoreZ >= 0.0) {
            probabilidadePositiva
        } else {
            1.0 - probabilidadePositiva
        }

        return percentil * 100.0
    }

    /**
     * Adds a plus sign only for positive values. Negatives keep the minus sign from the formatter,
     * and zero has no sign.
     */
    private fun formatarZComSinal(valor: Double): String {
        return if (valor > 0.0) {
            "+${formatoZ.format(valor)}"
        } else {
            formatoZ.format(valor)
        }
    }

    /**
     * Extreme tails collapse to fixed text. Within the accepted range, scores near -5 or +5 fall
     * below 0.01 or above 99.99 and show these labels.
     */
    private fun formatarPercentil(percentil: Double): String {
        return when {
            percentil < 0.01 -> "< 0,01"
            percentil > 99.99 -> "> 99,99"
            else -> formatoPercentil.format(percentil)
        }
    }

    /**
     * Accepts a decimal comma, so " 1,5 " becomes 1.5. Returns null for blank text or anything
     * that still cannot be parsed, such as "1,5,2".
     */
    private fun converterParaDouble(valor: String): Double? {
        if (valor.isBlank()) {
            return null
        }

        return valor
            .trim()
            .replace(",", ".")
            .toDoubleOrNull()
    }

    /**
     * Selecting position 0 puts the spinner back on its prompt, so the next interpret press fails
     * until a new indicator is chosen.
     */
    private fun limparFormulario() {
        spinnerIndicadorCrescimento.setSelection(0)
        editEscoreZ.text.clear()

        editEscoreZ.error = null

        cardResultadoEscoreZ.visibility =
            View.GONE
    }
}
