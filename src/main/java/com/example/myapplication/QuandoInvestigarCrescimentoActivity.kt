/*
 * Checks a child's age and optional height Z-score, turns the ticked warning boxes into readable
 * phrases and shows one of three outcome cards. onCreate binds every view into the lateinit fields
 * and then attaches the click handlers. avaliarSinais and limparFormulario both read those fields,
 * so neither may run before onCreate. An evaluation validates the inputs, builds the sign list and
 * calls one of three show methods, each of which sets the title, texts and colors and shows the
 * follow-up button. adicionarEscoreZAoResultado then appends the Z-score note, and clearing the
 * form hides the card and the button again.
 */
package com.example.myapplication

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import java.text.DecimalFormat

class QuandoInvestigarCrescimentoActivity : AppCompatActivity() {

    /**
     * Every lateinit field is assigned in inicializarViews; reading one before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var editIdadeInvestigacao: EditText
    private lateinit var editEscoreZAlturaInvestigacao: EditText

    /**
     * These five boxes, or a Z-score below -2, make growth count as worrying in avaliarSinais.
     */
    private lateinit var checkAlturaAbaixoPercentil3: CheckBox
    private lateinit var checkQuedaPercentis: CheckBox
    private lateinit var checkVelocidadeBaixa: CheckBox
    private lateinit var checkAbaixoAlvoFamiliar: CheckBox
    private lateinit var checkPIGSemRecuperacao: CheckBox

    /**
     * These five boxes only add phrases to the sign list, except checkCefaleiaVisao, which also
     * decides the priority outcome.
     */
    private lateinit var checkDesproporcaoCorporal: CheckBox
    private lateinit var checkSintomasCronicos: CheckBox
    private lateinit var checkUsoCorticoide: CheckBox
    private lateinit var checkAlteracaoPuberdade: CheckBox
    private lateinit var checkCefaleiaVisao: CheckBox

    private lateinit var cardResultadoInvestigacao: CardView
    private lateinit var txtTituloInvestigacao: TextView
    private lateinit var txtSinaisInvestigacao: TextView
    private lateinit var txtOrientacaoInvestigacao: TextView
    private lateinit var btnAbrirAcompanhamentoInvestigacao: Button

    /**
     * Always two decimals, so 1.2 prints as 1.20; the decimal separator follows the device's
     * default locale.
     */
    private val formatoDecimal = DecimalFormat("0.00")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_quando_investigar_crescimento)

        // Views must be bound first, because configurarEventos sets a listener on the
        // btnAbrirAcompanhamentoInvestigacao field.
        inicializarViews()
        configurarEventos()
    }

    private fun inicializarViews() {
        editIdadeInvestigacao =
            findViewById(R.id.editIdadeInvestigacao)

        editEscoreZAlturaInvestigacao =
            findViewById(R.id.editEscoreZAlturaInvestigacao)

        checkAlturaAbaixoPercentil3 =
            findViewById(R.id.checkAlturaAbaixoPercentil3)

        checkQuedaPercentis =
            findViewById(R.id.checkQuedaPercentis)

        checkVelocidadeBaixa =
            findViewById(R.id.checkVelocidadeBaixa)

        checkAbaixoAlvoFamiliar =
            findViewById(R.id.checkAbaixoAlvoFamiliar)

        checkPIGSemRecuperacao =
            findViewById(R.id.checkPIGSemRecuperacao)

        checkDesproporcaoCorporal =
            findViewById(R.id.checkDesproporcaoCorporal)

        checkSintomasCronicos =
            findViewById(R.id.checkSintomasCronicos)

        checkUsoCorticoide =
            findViewById(R.id.checkUsoCorticoide)

        checkAlteracaoPuberdade =
            findViewById(R.id.checkAlteracaoPuberdade)

        checkCefaleiaVisao =
            findViewById(R.id.checkCefaleiaVisao)

        cardResultadoInvestigacao =
            findViewById(R.id.cardResultadoInvestigacao)

        txtTituloInvestigacao =
            findViewById(R.id.txtTituloInvestigacao)

        txtSinaisInvestigacao =
            findViewById(R.id.txtSinaisInvestigacao)

        txtOrientacaoInvestigacao =
            findViewById(R.id.txtOrientacaoInvestigacao)

        btnAbrirAcompanhamentoInvestigacao =
            findViewById(R.id.btnAbrirAcompanhamentoInvestigacao)
    }

    private fun configurarEventos() {
        findViewById<ImageButton>(R.id.btnVoltarInvestigacao)
            .setOnClickListener {
                finish()
            }

        findViewById<Button>(R.id.btnAvaliarInvestigacao)
            .setOnClickListener {
                avaliarSinais()
            }

        findViewById<Button>(R.id.btnLimparInvestigacao)
            .setOnClickListener {
                limparFormulario()
            }

        // This button stays hidden until one of the show methods makes it visible.
        btnAbrirAcompanhamentoInvestigacao
            .setOnClickListener {
                startActivity(
                    Intent(
                        this,
                        Menu1Activity::class.java
                    )
                )
            }
    }

    private fun avaliarSinais() {
        // Errors from a previous attempt are removed first, so only the field that fails now shows
        // a message.
        limparErros()

        // Both fields are parsed before any check; a blank field and text that does not parse both
        // come back as null.
        val idade =
            converterParaDouble(
                editIdadeInvestigacao.text.toString()
            )

        val escoreZ =
            converterParaDouble(
                editEscoreZAlturaInvestigacao.text.toString()
            )

        // Age is required, but the Z-score is optional: a blank Z-score skips its range check and
        // every Z-based rule below.
        if (idade == null) {
            editIdadeInvestigacao.error =
                "Informe a idade"

            editIdadeInvestigacao.requestFocus()
            return
        }

        // Both bounds are inclusive: 0 and 19 pass, 19.5 fails. Age is checked before the Z-score,
        // so at most one error shows at a time.
        if (idade < 0 || idade > 19) {
            editIdadeInvestigacao.error =
                "Informe uma idade entre 0 e 19 anos"

            editIdadeInvestigacao.requestFocus()
            return
        }

        // Inclusive limits: -6.0 and 5.0 pass, -6.01 is rejected. Typed text that does not parse
        // is rejected too, rather than read as no Z-score.
        if ((escoreZ == null && editEscoreZAlturaInvestigacao.text.isNotBlank()) ||
            (escoreZ != null && (escoreZ < -6.0 || escoreZ > 5.0))
        ) {
            editEscoreZAlturaInvestigacao.error =
                "Informe um escore-Z entre -6 e +5"

            editEscoreZAlturaInvestigacao.requestFocus()
            return
        }

        val sinais =
            obterSinaisSelecionados(
                idade = idade,
                escoreZ = escoreZ
            )

        // The comparison is strict, so a Z-score of exactly -2.0 does not make growth worrying,
        // and a blank Z-score never does.
        val crescimentoPreocupante =
            checkAlturaAbaixoPercentil3.isChecked ||
                    checkQuedaPercentis.isChecked ||
                    checkVelocidadeBaixa.isChecked ||
                    checkAbaixoAlvoFamiliar.isChecked ||
                    checkPIGSemRecuperacao.isChecked ||
                    (escoreZ != null && escoreZ < -2.0)

        val possuiSinalNeurologico =
            checkCefaleiaVisao.isChecked

        // Branch order matters. Priority needs both the headache/vision box and worrying growth.
        // If only that box is ticked, it still adds a phrase to sinais, so the scheduled branch
        // runs instead. A Z-score of -2.5 on its own adds one sign and also leads to the scheduled
        // branch.
        when {
            possuiSinalNeurologico && crescimentoPreocupante -> {
                mostrarAvaliacaoPrioritaria(
                    sinais = sinais,
                    escoreZ = escoreZ
                )
            }

            sinais.isNotEmpty() -> {
                mostrarAvaliacaoProgramada(
                    sinais = sinais,
                    escoreZ = escoreZ
                )
            }

            else -> {
                mostrarAcompanhamentoRotina(
                    escoreZ = escoreZ
                )
            }
        }

        // The early returns on invalid input skip this line, so the card keeps whatever visibility
        // and text it had before.
        cardResultadoInvestigacao.visibility =
            View.VISIBLE
    }

    /**
     * Phrases come in the order of these checks, not the order the boxes were ticked. Each phrase
     * appears at most once, and the Z-score phrase follows the percentile-3 phrase.
     */
    private fun obterSinaisSelecionados(
        idade: Double,
        escoreZ: Double?
    ): List<String> {
        val sinais = mutableListOf<String>()

        if (checkAlturaAbaixoPercentil3.isChecked) {
            sinais.add(
                "altura abaixo do percentil 3"
            )
        }

        if (escoreZ != null && escoreZ < -2.0) {
            sinais.add(
                "escore-Z de altura ${formatarZ(escoreZ)}"
            )
        }

        if (checkQuedaPercentis.isChecked) {
            // The test is strict: an age of exactly 3.0 gets the general curve wording, while 3.5
            // gets the after-3-years wording.
            sinais.add(
                if (idade > 3.0) {
                    "queda de percentis após os 3 anos"
                } else {
                    "queda de percentis na curva"
                }
            )
        }

        if (checkVelocidadeBaixa.isChecked) {
            sinais.add(
                "velocidade de crescimento reduzida"
            )
        }

        if (checkAbaixoAlvoFamiliar.isChecked) {
            sinais.add(
                "altura significativamente abaixo do potencial familiar"
            )
        }

        if (checkPIGSemRecuperacao.isChecked) {
            sinais.add(
                "nascimento pequeno para a idade gestacional sem recuperação"
            )
        }

        if (checkDesproporcaoCorporal.isChecked) {
            sinais.add(
                "desproporção corporal ou características sindrômicas"
            )
        }

        if (checkSintomasCronicos.isChecked) {
            sinais.add(
                "sintomas persistentes ou doença crônica"
            )
        }

        if (checkUsoCorticoide.isChecked) {
            sinais.add(
                "uso prolongado ou recorrente de corticoide"
            )
        }

        if (checkAlteracaoPuberdade.isChecked) {
            sinais.add(
                "puberdade precoce, atrasada ou com progressão diferente"
            )
        }

        if (checkCefaleiaVisao.isChecked) {
            sinais.add(
                "dor de cabeça persistente ou alteração visual"
            )
        }

        return sinais
    }

    private fun mostrarAvaliacaoPrioritaria(
        sinais: List<String>,
        escoreZ: Double?
    ) {
        // Each of the three show methods writes the same four views with its own title, colors and
        // guidance.
        txtTituloInvestigacao.text =
            "AVALIAÇÃO MÉDICA PRIORITÁRIA"

        txtTituloInvestigacao.setTextColor(
            Color.parseColor("#B71C1C")
        )

        txtSinaisInvestigacao.text =
            formatarSinais(sinais)

        txtOrientacaoInvestigacao.text =
            "Crescimento inadequado associado a dor de " +
                    "cabeça persistente ou alteração visual " +
                    "precisa de avaliação médica prioritária. " +
                    "Esses sintomas podem ter diferentes causas " +
                    "e não devem ser investigados apenas pelo aplicativo."

        // append adds to the text already in the view, so this call must come after the guidance
        // text is assigned; called earlier, the assignment would erase the note.
        adicionarEscoreZAoResultado(escoreZ)

        cardResultadoInvestigacao
            .setCardBackgroundColor(
                Color.parseColor("#FFEBEE")
            )

        // The button becomes visible on all three outcomes, and only limparFormulario hides it
        // again.
        btnAbrirAcompanhamentoInvestigacao
            .visibility = View.VISIBLE
    }

    private fun mostrarAvaliacaoProgramada(
        sinais: List<String>,
        escoreZ: Double?
    ) {
        txtTituloInvestigacao.text =
            "CONVERSE COM O PEDIATRA"

        txtTituloInvestigacao.setTextColor(
            Color.parseColor("#E65100")
        )

        txtSinaisInvestigacao.text =
            formatarSinais(sinais)

        // Reached only when sinais is non-empty and the priority condition failed.
        txtOrientacaoInvestigacao.text =
            "Foi identificado pelo menos um motivo para revisar " +
                    "o crescimento. Isso não significa necessariamente " +
                    "uma doença. A avaliação deve confirmar as medidas, " +
                    "analisar a curva, a velocidade, o potencial familiar, " +
                    "a puberdade e a história clínica."

        adicionarEscoreZAoResultado(escoreZ)

        cardResultadoInvestigacao
            .setCardBackgroundColor(
                Color.parseColor("#FFF8E1")
            )

        btnAbrirAcompanhamentoInvestigacao
            .visibility = View.VISIBLE
    }

    private fun mostrarAcompanhamentoRotina(
        escoreZ: Double?
    ) {
        txtTituloInvestigacao.text =
            "MANTENHA O ACOMPANHAMENTO"

        txtTituloInvestigacao.setTextColor(
            Color.parseColor("#1B5E20")
        )

        // This branch runs only when sinais is empty, so a fixed message replaces formatarSinais.
        txtSinaisInvestigacao.text =
            "Nenhum sinal de alerta foi selecionado."

        txtOrientacaoInvestigacao.text =
            "Continue registrando altura e peso com técnica adequada. " +
                    "A ausência dos sinais desta lista não substitui o " +
                    "acompanhamento pediátrico nem exclui alterações."

        adicionarEscoreZAoResultado(escoreZ)

        cardResultadoInvestigacao
            .setCardBackgroundColor(
                Color.parseColor("#E8F5E9")
            )

        btnAbrirAcompanhamentoInvestigacao
            .visibility = View.VISIBLE
    }

    /**
     * Adds nothing for a null Z-score, otherwise one or two sentences. For -1.5 it appends the
     * value line plus the remark. For -2.5 it appends only the value line, because that value is
     * already listed among the signs.
     */
    private fun adicionarEscoreZAoResultado(
        escoreZ: Double?
    ) {
        if (escoreZ == null) {
            return
        }

        txtOrientacaoInvestigacao.append(
            "\n\nEscore-Z informado: ${formatarZ(escoreZ)}."
        )

        // The inclusive check mirrors the strict one in avaliarSinais: exactly -2.0 gets the
        // remark, because it was not treated as worrying.
        if (escoreZ >= -2.0) {
            txtOrientacaoInvestigacao.append(
                " Esse valor, isoladamente, não está abaixo de \u22122. " +
                        "A trajetória continua sendo importante."
            )
        }
    }

    /**
     * Puts each sign on its own bulleted line, for example two signs a and b give a header, then
     * "• a" and "• b" on separate lines.
     */
    private fun formatarSinais(
        sinais: List<String>
    ): String {
        return if (sinais.isEmpty()) {
            "Nenhum sinal selecionado."
        } else {
            "Sinais informados:\n• " +
                    sinais.joinToString("\n• ")
        }
    }

    /**
     * Only values above zero get an explicit plus: 1.2 gives +1.20, 0.0 gives 0.00 and -2.5 gives
     * -2.50.
     */
    private fun formatarZ(
        valor: Double
    ): String {
        return if (valor > 0) {
            "+${formatoDecimal.format(valor)}"
        } else {
            formatoDecimal.format(valor)
        }
    }

    // Aceita vírgula ou ponto como separador decimal
    private fun converterParaDouble(
        valor: String
    ): Double? {
        // Testing isBlank before trimming makes a string of spaces return null, the same as an
        // empty field.
        if (valor.isBlank()) {
            return null
        }

        // Every comma is replaced, so "1,5" reads as 1.5, but "1,000,5" becomes "1.000.5" and
        // yields null.
        return valor.trim()
            .replace(",", ".")
            .toDoubleOrNull()
    }

    /**
     * Shared by evaluation and clearing so that old error messages never linger on the fields.
     */
    private fun limparErros() {
        editIdadeInvestigacao.error = null
        editEscoreZAlturaInvestigacao.error = null
    }

    /**
     * Returns the screen to its initial state; hiding the card and the button keeps an old result
     * from staying on screen after the inputs are cleared.
     */
    private fun limparFormulario() {
        editIdadeInvestigacao
            .text
            .clear()

        editEscoreZAlturaInvestigacao
            .text
            .clear()

        checkAlturaAbaixoPercentil3
            .isChecked = false

        checkQuedaPercentis.isChecked = false
        checkVelocidadeBaixa.isChecked = false
        checkAbaixoAlvoFamiliar.isChecked = false
        checkPIGSemRecuperacao.isChecked = false
        checkDesproporcaoCorporal.isChecked = false
        checkSintomasCronicos.isChecked = false
        checkUsoCorticoide.isChecked = false
        checkAlteracaoPuberdade.isChecked = false
        checkCefaleiaVisao.isChecked = false

        limparErros()

        cardResultadoInvestigacao.visibility =
            View.GONE

        btnAbrirAcompanhamentoInvestigacao
            .visibility = View.GONE
    }
}
