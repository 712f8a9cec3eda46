/*
 * Android screen that takes the current LDL, an LDL target and triglycerides, checks them, and
 * shows a colored result card. A tap on the calculate button runs calcularResultados. It clears
 * old errors, parses the three fields and checks them in a fixed order, stopping at the first
 * failure. Then avaliarLdl and avaliarTriglicerideos each fill their own text views and return
 * whether their value is at target. Those two booleans go to atualizarStatusGeral, which sets the
 * overall headline and card color. limparFormulario clears the form, puts the target back to 70
 * and hides the card.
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

class LDLTrigliceridesActivity : AppCompatActivity() {

    /**
     * These lateinit view fields are assigned only in inicializarViews, so reading any of them
     * before that call throws.
     */
    private lateinit var editLdlAtual: EditText
    private lateinit var editMetaLdl: EditText
    private lateinit var editTriglicerideos: EditText

    private lateinit var cardResultado: CardView
    private lateinit var txtStatusGeral: TextView
    private lateinit var txtResultadoLdl: TextView
    private lateinit var txtDiferencaLdl: TextView
    private lateinit var txtResultadoTriglicerideos: TextView
    private lateinit var txtOrientacaoTriglicerideos: TextView

    /**
     * Shows at most one decimal digit and drops a trailing zero, so 130.0 appears as "130" and
     * 129.4 as "129.4".
     */
    private val formatoDecimal = DecimalFormat("0.#")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ldl_triglicerides)

        // Views must be bound first, because the listeners set up next read these fields.
        inicializarViews()
        configurarEventos()
    }

    private fun inicializarViews() {
        editLdlAtual = findViewById(R.id.editLdlAtual)
        editMetaLdl = findViewById(R.id.editMetaLdl)
        editTriglicerideos = findViewById(R.id.editTriglicerideos)

        cardResultado = findViewById(R.id.cardResultadoLipideos)
        txtStatusGeral = findViewById(R.id.txtStatusGeral)
        txtResultadoLdl = findViewById(R.id.txtResultadoLdl)
        txtDiferencaLdl = findViewById(R.id.txtDiferencaLdl)
        txtResultadoTriglicerideos = findViewById(R.id.txtResultadoTriglicerideos)
        txtOrientacaoTriglicerideos = findViewById(R.id.txtOrientacaoTriglicerideos)
    }

    private fun configurarEventos() {
        findViewById<ImageButton>(R.id.btnVoltarLipideos).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.btnCalcularLipideos).setOnClickListener {
            calcularResultados()
        }

        findViewById<Button>(R.id.btnLimparLipideos).setOnClickListener {
            limparFormulario()
        }
    }

    private fun calcularResultados() {
        // Removes error markers left by an earlier failed attempt before the fields are checked
        // again.
        limparErros()

        val ldlAtual = converterParaDouble(editLdlAtual.text.toString())
        val metaLdl = converterParaDouble(editMetaLdl.text.toString())
        val triglicerideos = converterParaDouble(editTriglicerideos.text.toString())

        // Missing or unparseable values are reported before range problems, in field order. The
        // first failure sets an error, takes focus and returns, so no result text is touched.
        if (ldlAtual == null) {
            editLdlAtual.error = "Informe o LDL atual"
            editLdlAtual.requestFocus()
            return
        }

        if (metaLdl == null) {
            editMetaLdl.error = "Informe a meta de LDL"
            editMetaLdl.requestFocus()
            return
        }

        if (triglicerideos == null) {
            editTriglicerideos.error = "Informe os triglicerídeos"
            editTriglicerideos.requestFocus()
            return
        }

        // Both ends are inclusive, so 0 and 1000 pass.
        if (ldlAtual < 0 || ldlAtual > 1000) {
            editLdlAtual.error = "Informe um LDL entre 0 e 1000 mg/dL"
            editLdlAtual.requestFocus()
            return
        }

        // Zero and negative targets are rejected, and 300 itself is accepted.
        if (metaLdl <= 0 || metaLdl > 300) {
            editMetaLdl.error = "Informe uma meta entre 1 e 300 mg/dL"
            editMetaLdl.requestFocus()
            return
        }

        if (triglicerideos < 0 || triglicerideos > 5000) {
            editTriglicerideos.error = "Informe triglicerídeos entre 0 e 5000 mg/dL"
            editTriglicerideos.requestFocus()
            return
        }

        // Both evaluations run before the status update, so the LDL and triglyceride lines are
        // always both refreshed together.
        val ldlNaMeta = avaliarLdl(ldlAtual, metaLdl)
        val triglicerideosNaMeta = avaliarTriglicerideos(triglicerideos)

        atualizarStatusGeral(
            ldlNaMeta = ldlNaMeta,
            triglicerideosNaMeta = triglicerideosNaMeta,
            triglicerideos = triglicerideos
        )

        cardResultado.visibility = View.VISIBLE
    }

    private fun avaliarLdl(ldlAtual: Double, metaLdl: Double): Boolean {
        // The comparison is strict, so an LDL equal to the target is not counted as at target. For
        // example, LDL 85 with target 70 gives a difference of 15 and the text "15 mg/dL acima da
        // meta".
        val ldlNaMeta = ldlAtual < metaLdl
        val diferenca = abs(ldlAtual - metaLdl)

        txtResultadoLdl.text = "LDL: ${formatoDecimal.format(ldlAtual)} mg/dL"

        when {
            ldlNaMeta -> {
                txtResultadoLdl.setTextColor(Color.parseColor("#1B5E20"))
                txtDiferencaLdl.text =
                    "${formatoDecimal.format(diferenca)} mg/dL abaixo da meta de " +
                            "${formatoDecimal.format(metaLdl)} mg/dL."
            }

            // This branch is reached only when the LDL is not below the target. Equality shows
            // orange here and still returns false.
            ldlAtual == metaLdl -> {
                txtResultadoLdl.setTextColor(Color.parseColor("#E65100"))
                txtDiferencaLdl.text =
                    "Resultado no limite da meta. O objetivo informado é LDL menor que " +
                            "${formatoDecimal.format(metaLdl)} mg/dL."
            }

            else -> {
                txtResultadoLdl.setTextColor(Color.parseColor("#B71C1C"))
                txtDiferencaLdl.text =
                    "${formatoDecimal.format(diferenca)} mg/dL acima da meta de " +
                            "${formatoDecimal.format(metaLdl)} mg/dL."
            }
        }

        return ldlNaMeta
    }

    private fun avaliarTriglicerideos(triglicerideos: Double): Boolean {
        txtResultadoTriglicerideos.text =
            "Triglicerídeos: ${formatoDecimal.format(triglicerideos)} mg/dL"

        // Branches are checked top to bottom. Below 150 returns true (green). From 150 up to just
        // under 500 returns false (orange). 500 and above returns false (red). For example,
        // exactly 150 falls in the orange branch.
        return when {
            triglicerideos < 150 -> {
                txtResultadoTriglicerideos.setTextColor(Color.parseColor("#1B5E20"))
                txtOrientacaoTriglicerideos.text =
                    "Resultado abaixo de 150 mg/dL."
                true
            }

            triglicerideos < 500 -> {
                txtResultadoTriglicerideos.setTextColor(Color.parseColor("#E65100"))
                txtOrientacaoTriglicerideos.text =
                    "Triglicerídeos elevados. Avaliar hábitos de vida, controle glicêmico, " +
                            "medicamentos e possíveis causas secundárias."
                false
            }

            else -> {
                txtResultadoTriglicerideos.setTextColor(Color.parseColor("#B71C1C"))
                txtOrientacaoTriglicerideos.text =
                    "Triglicerídeos muito elevados. Valores a partir de 500 mg/dL " +
                            "requerem avaliação médica por causa do risco de pancreatite " +
                            "e de possíveis causas secundárias."
                false
            }
        }
    }

    private fun atualizarStatusGeral(
        ldlNaMeta: Boolean,
        triglicerideosNaMeta: Boolean,
        triglicerideos: Double
    ) {
        // The first matching branch wins. Green needs both flags true. Triglycerides at 500 or
        // more turn the headline red even when LDL is at target. Every other combination is amber:
        // LDL 60 with target 70 and triglycerides 200 gives "FORA DAS METAS".
        when {
            ldlNaMeta && triglicerideosNaMeta -> {
                txtStatusGeral.text = "RESULTADOS DENTRO DAS METAS"
                txtStatusGeral.setTextColor(Color.parseColor("#1B5E20"))
                cardResultado.setCardBackgroundColor(Color.parseColor("#E8F5E9"))
            }

            triglicerideos >= 500 -> {
                txtStatusGeral.text = "ATENÇÃO AOS TRIGLICERÍDEOS"
                txtStatusGeral.setTextColor(Color.parseColor("#B71C1C"))
                cardResultado.setCardBackgroundColor(Color.parseColor("#FFEBEE"))
            }

            else -> {
                txtStatusGeral.text = "RESULTADOS FORA DAS METAS"
                txtStatusGeral.setTextColor(Color.parseColor("#E65100"))
                cardResultado.setCardBackgroundColor(Color.parseColor("#FFF8E1"))
            }
        }
    }

    private fun limparErros() {
        editLdlAtual.error = null
        editMetaLdl.error = null
        editTriglicerideos.error = null
    }

    /**
     * Trims spaces and turns commas into dots, so "130,5" parses to 130.5. Blank or non-numeric
     * text returns null. "1.000,5" becomes "1.000.5", which is not a valid number, so it also
     * returns null.
     */
    private fun converterParaDouble(valor: String): Double? {
        return valor
            .trim()
            .replace(",", ".")
            .toDoubleOrNull()
    }

    private fun limparFormulario() {
        editLdlAtual.text.clear()
        // The target is reset to 70 instead of cleared, so the form still has a target after
        // clearing.
        editMetaLdl.setText("70")
        editTriglicerideos.text.clear()

        limparErros()
        // GONE hides the card and takes away its layout space until the next successful
        // calculation makes it visible.
        cardResultado.visibility = View.GONE
        editLdlAtual.requestFocus()

        Toast.makeText(this, "Dados apagados", Toast.LENGTH_SHORT).show()
    }
}
