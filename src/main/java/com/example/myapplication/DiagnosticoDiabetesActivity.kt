/*
 * Takes up to four glucose test values typed by the user, classifies each one as normal,
 * pre-diabetes or diabetes against fixed cut-offs, and shows one line per test plus an overall
 * conclusion inside a result card. A click on the evaluate button runs avaliarExames. It clears
 * old errors, parses the fields, checks ranges and builds a list of ResultadoExame through the
 * classificar functions. It then passes that list to mostrarResultadosIndividuais and
 * mostrarConclusaoGeral. All view fields are lateinit and are bound in onCreate, so no handler may
 * run before inicializarViews. The symptoms checkbox is read twice: once when the casual glucose
 * is classified and again when the overall guidance text is chosen.
 */
package com.example.myapplication

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import java.text.DecimalFormat

class DiagnosticoDiabetesActivity : AppCompatActivity() {

    /**
     * Input fields for the four tests; any of them may be left empty, and an empty field adds no
     * result to the evaluation.
     */
    private lateinit var editGlicemiaJejum: EditText
    private lateinit var editA1cDiagnostico: EditText
    private lateinit var editTotgDuasHoras: EditText
    private lateinit var editGlicemiaCasual: EditText

    private lateinit var checkSintomasClassicos: CheckBox

    private lateinit var cardResultadoDiagnostico: CardView

    private lateinit var txtClassificacaoGeral: TextView
    private lateinit var txtResultadoJejum: TextView
    private lateinit var txtResultadoA1c: TextView
    private lateinit var txtResultadoTotg: TextView
    private lateinit var txtResultadoCasual: TextView
    private lateinit var txtCondutaDiagnostico: TextView

    /**
     * The pattern "0.#" keeps at most one decimal and drops a zero fraction, so 126.0 prints as
     * "126" and 6.54 prints as "6.5".
     */
    private val formatoDecimal = DecimalFormat("0.#")

    /**
     * Holds one classified test. The nome value also acts as the key that both display methods
     * match on, so the strings written in the classificar functions must stay identical to the
     * ones those methods compare against.
     */
    private data class ResultadoExame(
        val nome: String,
        val valor: Double,
        val unidade: String,
        val classificacao: Classificacao,
        val descricao: String
    )

    /**
     * prioridade orders severity, with a higher number meaning worse, so the overall result can
     * pick the worst test with maxByOrNull.
     */
    private enum class Classificacao(val prioridade: Int) {
        NORMAL(0),
        PREDIABETES(1),
        DIABETES(2)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_diagnostico_diabetes)

        // Views are bound before listeners are attached because every handler reads the lateinit
        // fields.
        inicializarViews()
        configurarEventos()
    }

    private fun inicializarViews() {
        editGlicemiaJejum = findViewById(R.id.editGlicemiaJejum)
        editA1cDiagnostico = findViewById(R.id.editA1cDiagnostico)
        editTotgDuasHoras = findViewById(R.id.editTotgDuasHoras)
        editGlicemiaCasual = findViewById(R.id.editGlicemiaCasual)

        checkSintomasClassicos = findViewById(R.id.checkSintomasClassicos)

        cardResultadoDiagnostico = findViewById(R.id.cardResultadoDiagnostico)

        txtClassificacaoGeral = findViewById(R.id.txtClassificacaoGeral)
        txtResultadoJejum = findViewById(R.id.txtResultadoJejum)
        txtResultadoA1c = findViewById(R.id.txtResultadoA1cDiagnostico)
        txtResultadoTotg = findViewById(R.id.txtResultadoTotg)
        txtResultadoCasual = findViewById(R.id.txtResultadoCasual)
        txtCondutaDiagnostico = findViewById(R.id.txtCondutaDiagnostico)
    }

    private fun configurarEventos() {
        findViewById<ImageButton>(R.id.btnVoltarDiagnostico).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.btnAvaliarDiagnostico).setOnClickListener {
            avaliarExames()
        }

        findViewById<Button>(R.id.btnLimparDiagnostico).setOnClickListener {
            limparFormulario()
        }
    }

    private fun avaliarExames() {
        // Errors left by an earlier run are cleared first, so only the current failure is marked.
        limparErros()

        val jejum = converterParaDouble(editGlicemiaJejum.text.toString())
        val a1c = converterParaDouble(editA1cDiagnostico.text.toString())
        val totg = converterParaDouble(editTotgDuasHoras.text.toString())
        val casual = converterParaDouble(editGlicemiaCasual.text.toString())

        // Nothing to classify when every field yields null, whether it was left blank or holds
        // text that does not parse as a number.
        if (jejum == null && a1c == null && totg == null && casual == null) {
            Toast.makeText(
                this,
                "Informe pelo menos um resultado",
                Toast.LENGTH_LONG
            ).show()

            editGlicemiaJejum.requestFocus()
            return
        }

        // Nothing is classified or shown unless every value that was entered is within range.
        if (!validarValores(jejum, a1c, totg, casual)) {
            return
        }

        val resultados = mutableListOf<ResultadoExame>()

        // Results are added in a fixed order (fasting, A1C, TOTG, casual), and only for fields
        // that parsed, so the list holds between one and four items.
        if (jejum != null) {
            resultados.add(classificarGlicemiaJejum(jejum))
        }

        if (a1c != null) {
            resultados.add(classificarA1c(a1c))
        }

        if (totg != null) {
            resultados.add(classificarTotg(totg))
        }

        if (casual != null) {
            resultados.add(
                classificarGlicemiaCasual(casual, checkSintomasClassicos.isChecked)
            )
        }

        mostrarResultadosIndividuais(resultados)
        mostrarConclusaoGeral(resultados)

        // The card is revealed only after both display methods have filled it.
        cardResultadoDiagnostico.visibility = View.VISIBLE
    }

    /**
     * Checks fasting, A1C, TOTG and casual in that order and returns false at the first value
     * outside its inclusive range. Only that field gets an error and focus. Bounds are inclusive:
     * 20 and 1000 pass, while 19.9 fails.
     */
    private fun validarValores(
        jejum: Double?,
        a1c: Double?,
        totg: Double?,
        casual: Double?
    ): Boolean {
        if (jejum != null && (jejum < 20 || jejum > 1000)) {
            editGlicemiaJejum.error = "Informe um valor entre 20 e 1000 mg/dL"
            editGlicemiaJejum.requestFocus()
            return false
        }

        if (a1c != null && (a1c < 2 || a1c > 25)) {
            editA1cDiagnostico.error = "Informe uma A1C entre 2% e 25%"
            editA1cDiagnostico.requestFocus()
            return false
        }

        if (totg != null && (totg < 20 || totg > 1000)) {
            editTotgDuasHoras.error = "Informe um valor entre 20 e 1000 mg/dL"
            editTotgDuasHoras.requestFocus()
            return false
        }

        if (casual != null && (casual < 20 || casual > 1000)) {
            editGlicemiaCasual.error = "Informe um valor entre 20 e 1000 mg/dL"
            editGlicemiaCasual.requestFocus()
            return false
        }

        return true
    }

    /**
     * Thresholds are tested from the highest down, so the first match wins. For example, 126 gives
     * DIABETES, 110 gives PREDIABETES and 99.9 gives NORMAL.
     */
    private fun classificarGlicemiaJejum(valor: Double): ResultadoExame {
        return when {
            valor >= 126 -> {
                ResultadoExame(
                    nome = "Glicemia de jejum",
                    valor = valor,
                    unidade = "mg/dL",
                    classificacao = Classificacao.DIABETES,
                    descricao = "faixa compatível com diabetes"
                )
            }

            valor >= 100 -> {
                ResultadoExame(
                    nome = "Glicemia de jejum",
                    valor = valor,
                    unidade = "mg/dL",
                    classificacao = Classificacao.PREDIABETES,
                    descricao = "faixa de pré-diabetes"
                )
            }

            else -> {
                ResultadoExame(
                    nome = "Glicemia de jejum",
                    valor = valor,
                    unidade = "mg/dL",
                    classificacao = Classificacao.NORMAL,
                    descricao = "abaixo da faixa de pré-diabetes"
                )
            }
        }
    }

    /**
     * Same top-down order as the fasting check. For example, 6.5 gives DIABETES, 6.0 gives
     * PREDIABETES and 5.6 gives NORMAL.
     */
    private fun classificarA1c(valor: Double): ResultadoExame {
        return when {
            valor >= 6.5 -> {
                ResultadoExame(
                    nome = "Hemoglobina glicada",
                    valor = valor,
                    unidade = "%",
                    classificacao = Classificacao.DIABETES,
                    descricao = "faixa compatível com diabetes"
                )
            }

            valor >= 5.7 -> {
                ResultadoExame(
                    nome = "Hemoglobina glicada",
                    valor = valor,
                    unidade = "%",
                    classificacao = Classificacao.PREDIABETES,
                    descricao = "faixa de pré-diabetes"
                )
            }

            else -> {
                ResultadoExame(
                    nome = "Hemoglobina glicada",
                    valor = valor,
                    unidade = "%",
                    classificacao = Classificacao.NORMAL,
                    descricao = "abaixo da faixa de pré-diabetes"
                )
            }
        }
    }

    /**
     * Same top-down order. For example, 200 gives DIABETES, 199.9 gives PREDIABETES and 139 gives
     * NORMAL.
     */
    private fun classificarTotg(valor: Double): ResultadoExame {
        return when {
            valor >= 200 -> {
                ResultadoExame(
                    nome = "TOTG após 2 horas",
                    valor = valor,
                    unidade = "mg/dL",
                    classificacao = Classificacao.DIABETES,
                    descricao = "faixa compatível com diabetes"
                )
            }

            valor >= 140 -> {
                ResultadoExame(
                    nome = "TOTG após 2 horas",
                    valor = valor,
                    unidade = "mg/dL",
                    classificacao = Classificacao.PREDIABETES,
                    descricao = "faixa de pré-diabetes"
                )
            }

            else -> {
                ResultadoExame(
                    nome = "TOTG após 2 horas",
                    valor = valor,
                    unidade = "mg/dL",
                    classificacao = Classificacao.NORMAL,
                    descricao = "abaixo da faixa de pré-diabetes"
                )
            }
        }
    }

    /**
     * Casual glucose has no pre-diabetes band: 180 gives NORMAL. At 200 or above, both branches
     * give DIABETES, and possuiSintomas changes only the descricao text.
     */
    private fun classificarGlicemiaCasual(
        valor: Double,
        possuiSintomas: Boolean
    ): ResultadoExame {
        return when {
            valor >= 200 && possuiSintomas -> {
                ResultadoExame(
                    nome = "Glicemia casual",
                    valor = valor,
                    unidade = "mg/dL",
                    classificacao = Classificacao.DIABETES,
                    descricao = "critério de diabetes associado a sintomas clássicos"
                )
            }

            valor >= 200 -> {
                ResultadoExame(
                    nome = "Glicemia casual",
                    valor = valor,
                    unidade = "mg/dL",
                    classificacao = Classificacao.DIABETES,
                    descricao = "valor elevado, mas sem sintomas clássicos informados"
                )
            }

            else -> {
                ResultadoExame(
                    nome = "Glicemia casual",
                    valor = valor,
                    unidade = "mg/dL",
                    classificacao = Classificacao.NORMAL,
                    descricao = "isoladamente não define pré-diabetes"
                )
            }
        }
    }

    private fun mostrarResultadosIndividuais(resultados: List<ResultadoExame>) {
        // All four lines are hidden first, so a test cleared since the last evaluation does not
        // keep its old text on screen.
        ocultarResultadosIndividuais()

        resultados.forEach { resultado ->
            val textView = when (resultado.nome) {
                "Glicemia de jejum" -> txtResultadoJejum
                "Hemoglobina glicada" -> txtResultadoA1c
                "TOTG após 2 horas" -> txtResultadoTotg
                "Glicemia casual" -> txtResultadoCasual
                else -> null
            }

            // Only the lines for tests in the list become visible. A nome matching no branch gives
            // null and is skipped.
            textView?.apply {
                visibility = View.VISIBLE
                // For example, a fasting value of 110 renders as "Glicemia de jejum: 110 mg/dL"
                // followed by a new line with "faixa de pré-diabetes.".
                text = "${resultado.nome}: ${formatoDecimal.format(resultado.valor)} ${resultado.unidade}\n${resultado.descricao}."
                setTextColor(obterCor(resultado.classificacao))
            }
        }
    }

    private fun mostrarConclusaoGeral(resultados: List<ResultadoExame>) {
        // The worst classification among the tests. The NORMAL fallback applies only to an empty
        // list, and avaliarExames never passes one.
        val maiorClassificacao = resultados
            .maxByOrNull { it.classificacao.prioridade }
            ?.classificacao
            ?: Classificacao.NORMAL

        val diabetesCount = resultados.count {
            it.classificacao == Classificacao.DIABETES
        }

        // Recomputed from the stored value and the checkbox as it is now, not from the casual
        // result's descricao. It matches the first casual branch because both read the checkbox
        // within the same click.
        val casualComSintomas = resultados.any {
            it.nome == "Glicemia casual" &&
                    it.valor >= 200 &&
                    checkSintomasClassicos.isChecked
        }

        // True when the tests disagree. For example, a fasting value of 130 (DIABETES) with an A1C
        // of 5.5 (NORMAL) gives true.
        val classificacoesDiferentes = resultados
            .map { it.classificacao }
            .distinct()
            .size > 1

        when (maiorClassificacao) {
            Classificacao.NORMAL -> {
                txtClassificacaoGeral.text = "SEM CRITÉRIOS LABORATORIAIS DE PRÉ-DIABETES"

                txtClassificacaoGeral.setTextColor(
                    Color.parseColor("#1B5E20")
                )

                txtCondutaDiagnostico.text = "Os exames informados não atingiram as faixas laboratoriais de pré-diabetes ou diabetes. A necessidade e a periodicidade de novo rastreamento dependem dos fatores de risco individuais."

                cardResultadoDiagnostico.setCardBackgroundColor(
                    Color.parseColor("#E8F5E9")
                )
            }

            Classificacao.PREDIABETES -> {
                txtClassificacaoGeral.text = "RESULTADO NA FAIXA DE PRÉ-DIABETES"

                txtClassificacaoGeral.setTextColor(
                    Color.parseColor("#E65100")
                )

                txtCondutaDiagnostico.text = "Há pelo menos um exame na faixa de pré-diabetes. É recomendada avaliação profissional, abordagem dos fatores de risco e acompanhamento periódico."

                cardResultadoDiagnostico.setCardBackgroundColor(
                    Color.parseColor("#FFF8E1")
                )
            }

            Classificacao.DIABETES -> {
                txtClassificacaoGeral.text = "RESULTADO NA FAIXA DE DIABETES"

                txtClassificacaoGeral.setTextColor(
                    Color.parseColor("#B71C1C")
                )

                // Picks the first case that matches: casual glucose with symptoms, then two or
                // more results in the diabetes range, then the note asking for a confirming test.
                // For example, a fasting value of 130 with an A1C of 6.8 gives diabetesCount 2 and
                // the second text.
                txtCondutaDiagnostico.text = when {
                    casualComSintomas -> "Glicemia casual igual ou superior a 200 mg/dL associada a sintomas clássicos atende a um critério diagnóstico. Procure avaliação médica."

                    diabetesCount >= 2 -> "Foram informados pelo menos dois resultados na faixa de diabetes. Os resultados devem ser avaliados por um profissional de saúde no contexto clínico."

                    else -> "Na ausência de hiperglicemia inequívoca, um resultado na faixa de diabetes geralmente precisa ser confirmado por um segundo teste."
                }

                cardResultadoDiagnostico.setCardBackgroundColor(
                    Color.parseColor("#FFEBEE")
                )
            }
        }

        // Appended after the when block, so the discordance note always follows the guidance text
        // set just above. This depends on every branch assigning txtCondutaDiagnostico.text first;
        // otherwise the note would stack onto the previous run's text.
        if (classificacoesDiferentes) {
            txtCondutaDiagnostico.append(
                "\n\nOs exames apresentaram classificações diferentes. Quando os resultados são discordantes, o exame acima do limite diagnóstico deve ser repetido e possíveis interferências devem ser consideradas."
            )
        }
    }

    /**
     * Returns the same three colour values used for the overall title in mostrarConclusaoGeral, so
     * the two must be changed together to stay consistent.
     */
    private fun obterCor(classificacao: Classificacao): Int {
        return when (classificacao) {
            Classificacao.NORMAL -> {
                Color.parseColor("#1B5E20")
            }

            Classificacao.PREDIABETES -> {
                Color.parseColor("#E65100")
            }

            Classificacao.DIABETES -> {
                Color.parseColor("#B71C1C")
            }
        }
    }

    /**
     * Uses GONE rather than INVISIBLE, so hidden lines take no space in the card.
     */
    private fun ocultarResultadosIndividuais() {
        txtResultadoJejum.visibility = View.GONE
        txtResultadoA1c.visibility = View.GONE
        txtResultadoTotg.visibility = View.GONE
        txtResultadoCasual.visibility = View.GONE
    }

    private fun limparErros() {
        editGlicemiaJejum.error = null
        editA1cDiagnostico.error = null
        editTotgDuasHoras.error = null
        editGlicemiaCasual.error = null
    }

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
     * Resets the inputs, the checkbox, the errors, the result lines and the card's visibility. The
     * overall title, guidance text and card colour stay as they were, but the next evaluation
     * overwrites all three before the card is shown again.
     */
    private fun limparFormulario() {
        editGlicemiaJejum.text.clear()
        editA1cDiagnostico.text.clear()
        editTotgDuasHoras.text.clear()
        editGlicemiaCasual.text.clear()

        checkSintomasClassicos.isChecked = false

        limparErros()
        ocultarResultadosIndividuais()

        cardResultadoDiagnostico.visibility = View.GONE

        // Focus returns to the first field so the user can start typing again immediately.
        editGlicemiaJejum.requestFocus()

        Toast.makeText(
            this,
            "Dados apagados",
            Toast.LENGTH_SHORT
        ).show()
    }
}
