/*
 * Runs a gestational diabetes screen with two independent forms: one reads a 75 g glucose
 * tolerance test (gestational week plus fasting, 1 hour and 2 hour values), and one checks a
 * single glucose reading against a target picked by the moment chosen in a spinner. `onCreate`
 * binds the views, fills the spinner and wires the buttons. Each evaluate button checks its fields
 * in a fixed order and stops at the first problem. When every field passes, it writes a title,
 * details, colours and guidance, then shows that form's result card. Each clear button resets its
 * own form and hides its card, and both forms share the parsing, range and formatting helpers at
 * the end.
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

class DiabetesGestacionalActivity : AppCompatActivity() {

    private lateinit var editSemanaGestacao: EditText
    private lateinit var editTotgJejum: EditText
    private lateinit var editTotgUmaHora: EditText
    private lateinit var editTotgDuasHorasDMG: EditText
    private lateinit var cardResultadoDiagnosticoDMG: CardView
    private lateinit var txtTituloDiagnosticoDMG: TextView
    private lateinit var txtDetalhesDiagnosticoDMG: TextView
    private lateinit var txtOrientacaoDiagnosticoDMG: TextView

    private lateinit var spinnerMomentoGlicemiaDMG: Spinner
    private lateinit var editGlicemiaControleDMG: EditText
    private lateinit var cardResultadoControleDMG: CardView
    private lateinit var txtTituloControleDMG: TextView
    private lateinit var txtDetalhesControleDMG: TextView

    /**
     * Prints at most one fractional digit, so 95.0 shows as "95" and 120.5 as "120.5". The decimal
     * separator comes from the device locale.
     */
    private val formatoDecimal = DecimalFormat("0.#")
    /**
     * Index 0 is a placeholder that the control check rejects. Indices 1 to 3 must stay in step
     * with the `when` in `avaliarControleGlicemico`, which picks the target by the same position.
     */
    private val momentosGlicemia = listOf(
        "Selecione o momento",
        "Jejum ou antes da refeição",
        "1 hora após o início da refeição",
        "2 horas após o início da refeição"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_diabetes_gestacional)

        // This must run first, because `configurarSpinner` and `configurarEventos` read the
        // lateinit fields it assigns.
        inicializarViews()
        configurarSpinner()
        configurarEventos()
    }

    private fun inicializarViews() {
        editSemanaGestacao = findViewById(R.id.editSemanaGestacao)
        editTotgJejum = findViewById(R.id.editTotgJejum)
        editTotgUmaHora = findViewById(R.id.editTotgUmaHora)
        editTotgDuasHorasDMG = findViewById(R.id.editTotgDuasHorasDMG)
        cardResultadoDiagnosticoDMG = findViewById(R.id.cardResultadoDiagnosticoDMG)
        txtTituloDiagnosticoDMG = findViewById(R.id.txtTituloDiagnosticoDMG)
        txtDetalhesDiagnosticoDMG = findViewById(R.id.txtDetalhesDiagnosticoDMG)
        txtOrientacaoDiagnosticoDMG = findViewById(R.id.txtOrientacaoDiagnosticoDMG)

        spinnerMomentoGlicemiaDMG = findViewById(R.id.spinnerMomentoGlicemiaDMG)
        editGlicemiaControleDMG = findViewById(R.id.editGlicemiaControleDMG)
        cardResultadoControleDMG = findViewById(R.id.cardResultadoControleDMG)
        txtTituloControleDMG = findViewById(R.id.txtTituloControleDMG)
        txtDetalhesControleDMG = findViewById(R.id.txtDetalhesControleDMG)
    }

    private fun configurarSpinner() {
        // The adapter is built straight from `momentosGlicemia`, so a spinner position always
        // equals an index into that list.
        val adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            momentosGlicemia
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerMomentoGlicemiaDMG.adapter = adapter
    }

    private fun configurarEventos() {
        findViewById<ImageButton>(R.id.btnVoltarDMG).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.btnAvaliarTotgDMG).setOnClickListener {
            avaliarTotg()
        }

        findViewById<Button>(R.id.btnLimparTotgDMG).setOnClickListener {
            limparTotg()
        }

        findViewById<Button>(R.id.btnAvaliarControleDMG).setOnClickListener {
            avaliarControleGlicemico()
        }

        findViewById<Button>(R.id.btnLimparControleDMG).setOnClickListener {
            limparControle()
        }
    }

    /**
     * Validation goes in this order: the week is present, the week is in 1..45, each glucose value
     * is present, then each value is in range. Only the first failing field gets an error and
     * focus. An early return leaves any card from an earlier successful run on screen unchanged.
     */
    private fun avaliarTotg() {
        // Clears errors left by a previous attempt, so only the current first failure is marked.
        limparErrosTotg()

        // Only whole numbers parse here, so "26,5" becomes null and gets the "informe" message
        // rather than the validity message.
        val semanaGestacao = editSemanaGestacao.text.toString()
            .trim()
            .toIntOrNull()
        val jejum = converterParaDouble(editTotgJejum.text.toString())
        val umaHora = converterParaDouble(editTotgUmaHora.text.toString())
        val duasHoras = converterParaDouble(editTotgDuasHorasDMG.text.toString())

        if (semanaGestacao == null) {
            editSemanaGestacao.error = "Informe a semana gestacional"
            editSemanaGestacao.requestFocus()
            return
        }
        if (semanaGestacao !in 1..45) {
            editSemanaGestacao.error = "Informe uma semana gestacional válida"
            editSemanaGestacao.requestFocus()
            return
        }
        if (jejum == null) {
            editTotgJejum.error = "Informe a glicemia de jejum"
            editTotgJejum.requestFocus()
            return
        }
        if (umaHora == null) {
            editTotgUmaHora.error = "Informe o resultado de 1 hora"
            editTotgUmaHora.requestFocus()
            return
        }
        if (duasHoras == null) {
            editTotgDuasHorasDMG.error = "Informe o resultado de 2 horas"
            editTotgDuasHorasDMG.requestFocus()
            return
        }
        if (!valorGlicemiaValido(jejum)) {
            editTotgJejum.error = "Informe um valor entre 20 e 1000 mg/dL"
            editTotgJejum.requestFocus()
            return
        }
        if (!valorGlicemiaValido(umaHora)) {
            editTotgUmaHora.error = "Informe um valor entre 20 e 1000 mg/dL"
            editTotgUmaHora.requestFocus()
            return
        }
        if (!valorGlicemiaValido(duasHoras)) {
            editTotgDuasHorasDMG.error = "Informe um valor entre 20 e 1000 mg/dL"
            editTotgDuasHorasDMG.requestFocus()
            return
        }

        // Limites do TOTG de 75 g: basta um valor igual ou acima para o critério
        val jejumAlterado = jejum >= 92.0
        val umaHoraAlterada = umaHora >= 180.0
        val duasHorasAlterada = duasHoras >= 153.0
        val quantidadeAlterada = listOf(jejumAlterado, umaHoraAlterada, duasHorasAlterada)
            .count { it }

        // The first two lines end in a newline and the last uses `append`, so the text has no
        // trailing blank line.
        val detalhes = buildString {
            appendLine(
                if (jejumAlterado) {
                    "⚠ Jejum: ${formatar(jejum)} mg/dL — alterado"
                } else {
                    "✓ Jejum: ${formatar(jejum)} mg/dL — abaixo de 92"
                }
            )
            appendLine(
                if (umaHoraAlterada) {
                    "⚠ 1 hora: ${formatar(umaHora)} mg/dL — alterado"
                } else {
                    "✓ 1 hora: ${formatar(umaHora)} mg/dL — abaixo de 180"
                }
            )
            append(
                if (duasHorasAlterada) {
                    "⚠ 2 horas: ${formatar(duasHoras)} mg/dL — alterado"
                } else {
                    "✓ 2 horas: ${formatar(duasHoras)} mg/dL — abaixo de 153"
                }
            )
        }

        txtDetalhesDiagnosticoDMG.text = detalhes

        // A count of at least 1 means any single flag is enough for the "compatible" result. The
        // exact count is not shown anywhere.
        if (quantidadeAlterada >= 1) {
            txtTituloDiagnosticoDMG.text = "RESULTADO COMPATÍVEL COM DMG"
            txtTituloDiagnosticoDMG.setTextColor(Color.parseColor("#B71C1C"))
            txtOrientacaoDiagnosticoDMG.text =
                "No método de uma etapa com TOTG de 75 g, um único valor que " +
                        "alcance ou ultrapasse o limite é suficiente para preencher o critério " +
                        "laboratorial. O resultado deve ser avaliado pela equipe obstétrica."
            cardResultadoDiagnosticoDMG.setCardBackgroundColor(Color.parseColor("#FFEBEE"))
        } else {
            txtTituloDiagnosticoDMG.text = "SEM ALTERAÇÃO PELOS LIMITES INFORMADOS"
            txtTituloDiagnosticoDMG.setTextColor(Color.parseColor("#1B5E20"))
            txtOrientacaoDiagnosticoDMG.text =
                "Os três resultados ficaram abaixo dos limites do TOTG de 75 g. A " +
                        "interpretação final depende da idade gestacional, do método usado " +
                        "pelo serviço e da avaliação obstétrica."
            cardResultadoDiagnosticoDMG.setCardBackgroundColor(Color.parseColor("#E8F5E9"))
        }

        // This must run after the branch above, because it appends to the guidance text that the
        // branch has just replaced. Weeks 24 and 28 are inside the range, so they add no warning,
        // while week 30 does.
        if (semanaGestacao !in 24..28) {
            txtOrientacaoDiagnosticoDMG.append(
                "\n\nAtenção: foi informada a ${semanaGestacao}ª semana. Estes " +
                        "limites são apresentados para o rastreamento habitualmente " +
                        "realizado entre 24 e 28 semanas. Resultados obtidos mais cedo ou " +
                        "mais tarde precisam de interpretação médica específica."
            )
        }

        // The card stays hidden until the first evaluation that passes every check.
        cardResultadoDiagnosticoDMG.visibility = View.VISIBLE
    }

    /**
     * Unlike the test form, the moment choice is checked before the glucose value.
     */
    private fun avaliarControleGlicemico() {
        editGlicemiaControleDMG.error = null

        val posicaoMomento = spinnerMomentoGlicemiaDMG.selectedItemPosition
        // The error is placed on the spinner's displayed `TextView` and only if that view really
        // is a `TextView`. No focus is requested here.
        if (posicaoMomento == 0) {
            (spinnerMomentoGlicemiaDMG.selectedView as? TextView)
                ?.error = "Selecione o momento"
            return
        }

        // A blank field or text that cannot be parsed, such as "abc", both end up in the null
        // branch.
        val glicemia = converterParaDouble(editGlicemiaControleDMG.text.toString())
        if (glicemia == null) {
            editGlicemiaControleDMG.error = "Informe a glicemia"
            editGlicemiaControleDMG.requestFocus()
            return
        }
        if (!valorGlicemiaValido(glicemia)) {
            editGlicemiaControleDMG.error = "Informe um valor entre 20 e 1000 mg/dL"
            editGlicemiaControleDMG.requestFocus()
            return
        }

        // Meta máxima conforme o momento escolhido no spinner
        val limite = when (posicaoMomento) {
            1 -> 95.0
            2 -> 140.0
            3 -> 120.0
            else -> return
        }
        // The comparison is inclusive, so a fasting reading of exactly 95 is within the target.
        val dentroDaMeta = glicemia <= limite
        val momento = momentosGlicemia[posicaoMomento]

        if (dentroDaMeta) {
            txtTituloControleDMG.text = "GLICEMIA DENTRO DA META"
            txtTituloControleDMG.setTextColor(Color.parseColor("#1B5E20"))
            txtDetalhesControleDMG.text =
                "$momento: ${formatar(glicemia)} mg/dL.\n\n" +
                        "Meta utilizada: até ${formatar(limite)} mg/dL. " +
                        "Continue registrando as glicemias conforme a orientação da equipe " +
                        "de saúde."
            cardResultadoControleDMG.setCardBackgroundColor(Color.parseColor("#E8F5E9"))
        } else {
            // This is always positive because this branch runs only when the reading exceeds the
            // limit. For example, 152 at 1 hour against 140 gives 12.
            val diferenca = glicemia - limite
            txtTituloControleDMG.text = "GLICEMIA ACIMA DA META"
            txtTituloControleDMG.setTextColor(Color.parseColor("#B71C1C"))
            txtDetalhesControleDMG.text =
                "$momento: ${formatar(glicemia)} mg/dL.\n\n" +
                        "Meta utilizada: até ${formatar(limite)} mg/dL. O resultado " +
                        "ficou ${formatar(diferenca)} mg/dL acima da meta. Registre o valor " +
                        "e siga a orientação da equipe obstétrica. Resultados " +
                        "repetidamente elevados podem exigir ajuste do tratamento."
            cardResultadoControleDMG.setCardBackgroundColor(Color.parseColor("#FFEBEE"))
        }

        cardResultadoControleDMG.visibility = View.VISIBLE
    }

    /**
     * Both ends are inclusive, so 20.0 and 1000.0 are accepted. Every glucose field, in both
     * forms, goes through this check.
     */
    private fun valorGlicemiaValido(valor: Double): Boolean {
        return valor in 20.0..1000.0
    }

    /**
     * Returns null for blank input, so callers show the "informe" message. Otherwise it swaps
     * every comma for a dot: "95,5" becomes 95.5, while "1,234.5" becomes "1.234.5" and fails to
     * parse.
     */
    private fun converterParaDouble(valor: String): Double? {
        if (valor.isBlank()) {
            return null
        }

        // Aceita vírgula como separador decimal
        return valor.trim()
            .replace(",", ".")
            .toDoubleOrNull()
    }

    /**
     * All numbers shown to the user go through the shared `formatoDecimal`.
     */
    private fun formatar(valor: Double): String {
        return formatoDecimal.format(valor)
    }

    /**
     * Removes only the error markers and leaves the typed values as they are. It is used both
     * before validating and when clearing the form.
     */
    private fun limparErrosTotg() {
        editSemanaGestacao.error = null
        editTotgJejum.error = null
        editTotgUmaHora.error = null
        editTotgDuasHorasDMG.error = null
    }

    /**
     * Empties the four inputs, removes their errors, hides the result card and puts the cursor
     * back on the week field, so the form looks as it did when the screen opened.
     */
    private fun limparTotg() {
        editSemanaGestacao.text.clear()
        editTotgJejum.text.clear()
        editTotgUmaHora.text.clear()
        editTotgDuasHorasDMG.text.clear()
        limparErrosTotg()
        cardResultadoDiagnosticoDMG.visibility = View.GONE
        editSemanaGestacao.requestFocus()
    }

    /**
     * Selecting position 0 brings back the placeholder, which the next evaluation will reject
     * until a real moment is chosen.
     */
    private fun limparControle() {
        spinnerMomentoGlicemiaDMG.setSelection(0)
        editGlicemiaControleDMG.text.clear()
        editGlicemiaControleDMG.error = null
        cardResultadoControleDMG.visibility = View.GONE
    }
}
