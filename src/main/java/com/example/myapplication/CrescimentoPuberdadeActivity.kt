/*
 * Implements a puberty-screening form: the user picks a sex in a spinner, enters age in years and
 * months, and ticks sign checkboxes. Pressing evaluate validates the inputs and then routes to
 * exactly one result renderer, which fills the shared result card. Each renderer sets the title,
 * title color, summary, guidance and card background, so no earlier result's text survives.
 * Changing the spinner relabels the main-sign checkbox, shows or hides the menstruation box and
 * hides the card. onCreate must run inicializarViews before the other setup calls, because every
 * lateinit view field is assigned there.
 */
package com.example.myapplication

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

class CrescimentoPuberdadeActivity : AppCompatActivity() {

    /**
     * Index 0 is a placeholder. Positions 1 and 2 are the values that atualizarCamposPorSexo and
     * avaliarPuberdade branch on, so reordering this list changes which sex each branch handles.
     */
    private val opcoesSexo = listOf("Selecione o sexo", "Menina", "Menino")

    private lateinit var spinnerSexoPuberdade: Spinner
    private lateinit var editIdadeAnosPuberdade: EditText
    private lateinit var editIdadeMesesPuberdade: EditText

    private lateinit var checkSinalPrincipalPuberdade: CheckBox
    private lateinit var checkPelosPuberdade: CheckBox
    private lateinit var checkEstiraoPuberdade: CheckBox
    private lateinit var checkMenstruacaoPuberdade: CheckBox
    private lateinit var checkProgressaoRapidaPuberdade: CheckBox
    private lateinit var checkSintomasNeurologicosPuberdade: CheckBox

    private lateinit var cardResultadoPuberdade: CardView
    private lateinit var txtTituloResultadoPuberdade: TextView
    private lateinit var txtResumoResultadoPuberdade: TextView
    private lateinit var txtOrientacaoResultadoPuberdade: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_crescimento_puberdade)

        inicializarViews()
        configurarSpinner()
        configurarEventos()
    }

    private fun inicializarViews() {
        spinnerSexoPuberdade = findViewById(R.id.spinnerSexoPuberdade)

        editIdadeAnosPuberdade = findViewById(R.id.editIdadeAnosPuberdade)
        editIdadeMesesPuberdade = findViewById(R.id.editIdadeMesesPuberdade)

        checkSinalPrincipalPuberdade = findViewById(R.id.checkSinalPrincipalPuberdade)
        checkPelosPuberdade = findViewById(R.id.checkPelosPuberdade)
        checkEstiraoPuberdade = findViewById(R.id.checkEstiraoPuberdade)
        checkMenstruacaoPuberdade = findViewById(R.id.checkMenstruacaoPuberdade)
        checkProgressaoRapidaPuberdade = findViewById(R.id.checkProgressaoRapidaPuberdade)
        checkSintomasNeurologicosPuberdade = findViewById(R.id.checkSintomasNeurologicosPuberdade)

        cardResultadoPuberdade = findViewById(R.id.cardResultadoPuberdade)
        txtTituloResultadoPuberdade = findViewById(R.id.txtTituloResultadoPuberdade)
        txtResumoResultadoPuberdade = findViewById(R.id.txtResumoResultadoPuberdade)
        txtOrientacaoResultadoPuberdade = findViewById(R.id.txtOrientacaoResultadoPuberdade)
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

        spinnerSexoPuberdade.adapter = adapter

        spinnerSexoPuberdade.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // The spinner position is passed straight through as the sex code, matching the
                // order of opcoesSexo.
                atualizarCamposPorSexo(position)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                atualizarCamposPorSexo(0)
            }
        }
    }

    /**
     * Adapts the checkbox set to the chosen sex. It hides the result card on every call so that a
     * result computed for a different selection is not left on screen.
     */
    private fun atualizarCamposPorSexo(sexoSelecionado: Int) {
        // 0 = seleção inicial
        // 1 = menina
        // 2 = menino

        when (sexoSelecionado) {
            1 -> {
                checkSinalPrincipalPuberdade.text = "Início do desenvolvimento das mamas"
                checkMenstruacaoPuberdade.visibility = View.VISIBLE
            }

            2 -> {
                checkSinalPrincipalPuberdade.text = "Aumento dos testículos ou desenvolvimento genital"
                // The box is unchecked before it is hidden, so a stale tick cannot stay hidden.
                // avaliarPuberdade also ignores this box unless the sex is girl.
                checkMenstruacaoPuberdade.isChecked = false
                checkMenstruacaoPuberdade.visibility = View.GONE
            }

            else -> {
                checkSinalPrincipalPuberdade.text = "Primeiro sinal puberal"
                checkMenstruacaoPuberdade.isChecked = false
                checkMenstruacaoPuberdade.visibility = View.GONE
            }
        }

        // This runs for all three branches, including the placeholder.
        cardResultadoPuberdade.visibility = View.GONE
    }

    private fun configurarEventos() {
        findViewById<ImageButton>(R.id.btnVoltarPuberdade).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.btnAvaliarPuberdade).setOnClickListener {
            avaliarPuberdade()
        }

        findViewById<Button>(R.id.btnLimparPuberdade).setOnClickListener {
            limparFormulario()
        }
    }

    private fun avaliarPuberdade() {
        // This clears only the two age fields. The spinner error is not reset here.
        limparErros()

        val sexoSelecionado = spinnerSexoPuberdade.selectedItemPosition

        if (sexoSelecionado == 0) {
            (spinnerSexoPuberdade.selectedView as? TextView)?.error = "Selecione o sexo"
            return
        }

        val anos = editIdadeAnosPuberdade.text.toString().trim().toIntOrNull()
        // A blank months field counts as 0, while non-numeric text becomes null and is rejected
        // below. For example, "" gives 0, "abc" gives null, and " 5 " gives 5.
        val meses =
            editIdadeMesesPuberdade.text.toString().trim().toIntOrNull()
                ?: if (editIdadeMesesPuberdade.text.toString().trim().isBlank()) 0 else null

        // The checks run in order and each stops at its first failure, so a months error appears
        // only once the years field is valid.
        if (anos == null) {
            editIdadeAnosPuberdade.error = "Informe a idade em anos"
            editIdadeAnosPuberdade.requestFocus()
            return
        }

        if (anos !in 0..18) {
            editIdadeAnosPuberdade.error = "Informe uma idade entre 0 e 18 anos"
            editIdadeAnosPuberdade.requestFocus()
            return
        }

        if (meses == null || meses !in 0..11) {
            editIdadeMesesPuberdade.error = "Informe os meses entre 0 e 11"
            editIdadeMesesPuberdade.requestFocus()
            return
        }

        // Caps the accepted age at exactly 18 years 0 months, so 18 years 3 months is rejected
        // even though both fields are in range on their own.
        if (anos == 18 && meses > 0) {
            editIdadeMesesPuberdade.error = "A idade máxima desta avaliação é 18 anos"
            editIdadeMesesPuberdade.requestFocus()
            return
        }

        // Converts the age to fractional years for the threshold checks. For example, 7 years 6
        // months gives 7.5 and 8 years 0 months gives 8.0.
        val idadeDecimal = anos + (meses / 12.0)

        val menina = sexoSelecionado == 1

        val temSinalPrincipal = checkSinalPrincipalPuberdade.isChecked
        val temPelos = checkPelosPuberdade.isChecked
        val temEstirao = checkEstiraoPuberdade.isChecked
        // The box is counted only for girls, in addition to being unchecked whenever it is hidden.
        val temMenstruacao = menina && checkMenstruacaoPuberdade.isChecked
        val progressaoRapida = checkProgressaoRapidaPuberdade.isChecked
        val sintomasNeurologicos = checkSintomasNeurologicosPuberdade.isChecked

        // Neurological symptoms take precedence over sex and age. When ticked, no age-based rule
        // is evaluated.
        if (sintomasNeurologicos) {
            mostrarAvaliacaoPrioritaria(
                anos = anos,
                meses = meses
            )
        } else if (menina) {
            avaliarMenina(
                idadeDecimal = idadeDecimal,
                anos = anos,
                meses = meses,
                desenvolvimentoMamas = temSinalPrincipal,
                pelos = temPelos,
                estirao = temEstirao,
                menstruacao = temMenstruacao,
                progressaoRapida = progressaoRapida
            )
        } else {
            avaliarMenino(
                idadeDecimal = idadeDecimal,
                anos = anos,
                meses = meses,
                desenvolvimentoGenital = temSinalPrincipal,
                pelos = temPelos,
                estirao = temEstirao,
                progressaoRapida = progressaoRapida
            )
        }

        // The card is shown only after a renderer has filled it, and never on a validation
        // failure, because those branches return early.
        cardResultadoPuberdade.visibility = View.VISIBLE
    }

    /**
     * Selects one outcome by the first matching rule in the when block. For example, 15 years with
     * neither breasts nor menstruation ticked hits the 13-year rule first and never reaches the
     * 15-year one.
     */
    private fun avaliarMenina(
        idadeDecimal: Double,
        anos: Int,
        meses: Int,
        desenvolvimentoMamas: Boolean,
        pelos: Boolean,
        estirao: Boolean,
        menstruacao: Boolean,
        progressaoRapida: Boolean
    ) {
        // Any single tick, including menstruation alone, counts as a pubertal sign for the
        // early-onset rule.
        val possuiAlgumSinal =
            desenvolvimentoMamas || pelos || estirao || menstruacao

        when {
            // The comparison is strict, so exactly 8.0 years with signs falls through. 7 years 11
            // months is about 7.92 and does trigger this rule.
            idadeDecimal < 8.0 && possuiAlgumSinal -> {
                mostrarPossivelPuberdadePrecoce(
                    sexo = "menina",
                    anos = anos,
                    meses = meses,
                    progressaoRapida = progressaoRapida
                )
            }

            // For this rule, absence of the main sign matters, not absence of all signs. A girl of
            // 13 or older with only hair ticked still matches.
            idadeDecimal >= 13.0 && !desenvolvimentoMamas -> {
                mostrarPossivelAtraso(
                    "Não foi informado desenvolvimento das mamas em uma menina com 13 anos ou mais."
                )
            }

            idadeDecimal >= 15.0 && !menstruacao -> {
                mostrarPossivelAtraso(
                    "Não foi informada menstruação em uma adolescente com 15 anos ou mais."
                )
            }

            // Rapid progression is reported only when no age-based rule above matched. In the
            // early-onset case it is instead appended to that result's guidance.
            progressaoRapida -> {
                mostrarProgressaoRapida()
            }

            else -> {
                mostrarVariacaoPossivelmenteEsperada(
                    anos = anos,
                    meses = meses,
                    possuiAlgumSinal = possuiAlgumSinal
                )
            }
        }
    }

    /**
     * Mirrors avaliarMenina with boy thresholds of 9.0 and 14.0 years and no menstruation rule.
     * For example, 9 years 0 months with signs is not flagged as early.
     */
    private fun avaliarMenino(
        idadeDecimal: Double,
        anos: Int,
        meses: Int,
        desenvolvimentoGenital: Boolean,
        pelos: Boolean,
        estirao: Boolean,
        progressaoRapida: Boolean
    ) {
        // Menstruation is not part of the boy's sign set.
        val possuiAlgumSinal =
            desenvolvimentoGenital || pelos || estirao

        when {
            // Strict comparison, so 8 years 11 months (about 8.92) with any sign matches and 9.0
            // does not.
            idadeDecimal < 9.0 && possuiAlgumSinal -> {
                mostrarPossivelPuberdadePrecoce(
                    sexo = "menino",
                    anos = anos,
                    meses = meses,
                    progressaoRapida = progressaoRapida
                )
            }

            idadeDecimal >= 14.0 && !desenvolvimentoGenital -> {
                mostrarPossivelAtraso(
                    "Não foi informado aumento testicular ou desenvolvimento genital em um menino com 14 anos ou mais."
                )
            }

            progressaoRapida -> {
                mostrarProgressaoRapida()
            }

            else -> {
                mostrarVariacaoPossivelmenteEsperada(
                    anos = anos,
                    meses = meses,
                    possuiAlgumSinal = possuiAlgumSinal
                )
            }
        }
    }

    /**
     * sexo is inserted verbatim into the summary sentence, so callers pass the lowercase
     * Portuguese word.
     */
    private fun mostrarPossivelPuberdadePrecoce(
        sexo: String,
        anos: Int,
        meses: Int,
        progressaoRapida: Boolean
    ) {
        txtTituloResultadoPuberdade.text = "AVALIAÇÃO PEDIÁTRICA RECOMENDADA"
        txtTituloResultadoPuberdade.setTextColor(Color.parseColor("#B71C1C"))

        txtResumoResultadoPuberdade.text =
            "Foram informados sinais puberais em $sexo com ${formatarIdade(anos, meses)}."

        // The guidance text is reassigned here first, so the append below adds to fresh text
        // rather than piling up over repeated evaluations.
        txtOrientacaoResultadoPuberdade.text =
            "O início de sinais puberais antes dos 8 anos nas meninas ou antes dos 9 anos nos meninos deve ser avaliado. " +
                    "Nem todo sinal isolado representa puberdade central, mas é necessário diferenciar as possíveis causas."

        if (progressaoRapida) {
            txtOrientacaoResultadoPuberdade.append(
                "\n\nTambém foi informada progressão rápida dos sinais, o que reforça a necessidade de avaliação."
            )
        }

        cardResultadoPuberdade.setCardBackgroundColor(
            Color.parseColor("#FFEBEE")
        )
    }

    /**
     * The guidance paragraph is the same for every delay case; only the caller's summary message
     * differs.
     */
    private fun mostrarPossivelAtraso(mensagem: String) {
        txtTituloResultadoPuberdade.text = "INVESTIGAR POSSÍVEL ATRASO PUBERAL"
        txtTituloResultadoPuberdade.setTextColor(Color.parseColor("#E65100"))

        txtResumoResultadoPuberdade.text = mensagem

        txtOrientacaoResultadoPuberdade.text =
            "O atraso pode ser apenas uma variação familiar, mas também pode estar associado a baixo peso, exercício intenso, doenças crônicas ou alterações hormonais. " +
                    "A avaliação pode incluir curva de crescimento, exame físico, idade óssea e exames laboratoriais."

        cardResultadoPuberdade.setCardBackgroundColor(
            Color.parseColor("#FFF8E1")
        )
    }

    /**
     * This can be reached only when the age rules did not match, so its text speaks of onset
     * within the usual age range.
     */
    private fun mostrarProgressaoRapida() {
        txtTituloResultadoPuberdade.text = "ACOMPANHAR PROGRESSÃO DOS SINAIS"
        txtTituloResultadoPuberdade.setTextColor(Color.parseColor("#E65100"))

        txtResumoResultadoPuberdade.text =
            "Foi informada mudança puberal rápida em poucos meses."

        txtOrientacaoResultadoPuberdade.text =
            "Mesmo quando o início ocorre dentro da faixa etária habitual, progressão muito rápida, estirão acelerado " +
                    "ou avanço importante da idade óssea podem precisar de avaliação pediátrica."

        cardResultadoPuberdade.setCardBackgroundColor(
            Color.parseColor("#FFF8E1")
        )
    }

    /**
     * Used as the fallback for both sexes. possuiAlgumSinal chooses between a message for signs at
     * a compatible age and one for no signs ticked.
     */
    private fun mostrarVariacaoPossivelmenteEsperada(
        anos: Int,
        meses: Int,
        possuiAlgumSinal: Boolean
    ) {
        txtTituloResultadoPuberdade.text = "FAIXA ETÁRIA POSSIVELMENTE COMPATÍVEL"
        txtTituloResultadoPuberdade.setTextColor(Color.parseColor("#1B5E20"))

        txtResumoResultadoPuberdade.text =
            "Idade informada: ${formatarIdade(anos, meses)}."

        txtOrientacaoResultadoPuberdade.text =
            if (possuiAlgumSinal) {
                "Os sinais informados começaram em uma faixa etária que pode ser compatível com a puberdade habitual. " +
                        "A velocidade da progressão e o exame físico continuam importantes."
            } else {
                "Nenhum sinal foi marcado. Dependendo da idade, isso pode ser esperado. " +
                        "Continue acompanhando a curva de crescimento e o desenvolvimento nas consultas."
            }

        cardResultadoPuberdade.setCardBackgroundColor(
            Color.parseColor("#E8F5E9")
        )
    }

    /**
     * Does not receive sex or sign flags; the summary mentions only the formatted age.
     */
    private fun mostrarAvaliacaoPrioritaria(anos: Int, meses: Int) {
        txtTituloResultadoPuberdade.text = "AVALIAÇÃO MÉDICA PRIORITÁRIA"
        txtTituloResultadoPuberdade.setTextColor(Color.parseColor("#B71C1C"))

        txtResumoResultadoPuberdade.text =
            "Foram informados sintomas neurológicos associados aos sinais puberais aos ${formatarIdade(anos, meses)}."

        txtOrientacaoResultadoPuberdade.text =
            "Dor de cabeça intensa ou persistente, alteração visual, vômitos recorrentes, convulsão ou outras alterações neurológicas " +
                    "precisam de avaliação médica prioritária."

        cardResultadoPuberdade.setCardBackgroundColor(
            Color.parseColor("#FFEBEE")
        )
    }

    /**
     * Builds a Portuguese age phrase with singular and plural forms. For example, (0, 1) gives "1
     * mês", (0, 0) gives "0 meses", (5, 0) gives "5 anos", and (1, 3) gives "1 ano e 3 meses".
     */
    private fun formatarIdade(anos: Int, meses: Int): String {
        return when {
            // A zero years value prints months only, even when months is also 0.
            anos == 0 -> "$meses ${if (meses == 1) "mês" else "meses"}"
            meses == 0 -> "$anos ${if (anos == 1) "ano" else "anos"}"
            else -> "$anos ${if (anos == 1) "ano" else "anos"} e $meses ${if (meses == 1) "mês" else "meses"}"
        }
    }

    private fun limparErros() {
        editIdadeAnosPuberdade.error = null
        editIdadeMesesPuberdade.error = null
    }

    private fun limparFormulario() {
        // Returns the spinner to the placeholder, so evaluating again is blocked until a sex is
        // chosen.
        spinnerSexoPuberdade.setSelection(0)

        editIdadeAnosPuberdade.text.clear()
        editIdadeMesesPuberdade.text.clear()

        checkSinalPrincipalPuberdade.isChecked = false
        checkPelosPuberdade.isChecked = false
        checkEstiraoPuberdade.isChecked = false
        // The menstruation box is unchecked regardless of whether it is currently visible.
        checkMenstruacaoPuberdade.isChecked = false
        checkProgressaoRapidaPuberdade.isChecked = false
        checkSintomasNeurologicosPuberdade.isChecked = false

        limparErros()
        // The card is hidden here directly, in addition to the hiding done in
        // atualizarCamposPorSexo.
        cardResultadoPuberdade.visibility = View.GONE
    }
}
