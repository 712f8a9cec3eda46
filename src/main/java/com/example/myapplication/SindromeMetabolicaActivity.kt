/*
 * Collects waist, lipid, blood pressure and fasting glucose values, counts how many of five
 * metabolic syndrome components are present, and shows that count in a result card. onCreate binds
 * the views, fills the sex spinner and wires the back, evaluate and clear buttons. Choosing a sex
 * preloads the waist limit and hides any earlier result. On evaluate, avaliarCriterios reads each
 * field through converterParaDouble and stops at the first missing or out-of-range value, marking
 * that field with an error. Otherwise it sorts each component into a present or absent list for
 * mostrarResultado. A checked treatment box lets its field stay empty and makes its component
 * count as present.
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
import java.text.DecimalFormat

/**
 * All state lives in the bound views, and every evaluation rereads them, so nothing from an
 * earlier click is reused.
 */
class SindromeMetabolicaActivity : AppCompatActivity() {

    private lateinit var spinnerSexoMetabolico: Spinner
    private lateinit var editCinturaMetabolica: EditText
    private lateinit var editLimiteCintura: EditText
    private lateinit var editTriglicerideosMetabolico: EditText
    private lateinit var editHdlMetabolico: EditText
    private lateinit var editPressaoSistolica: EditText
    private lateinit var editPressaoDiastolica: EditText
    private lateinit var editGlicemiaJejumMetabolica: EditText

    private lateinit var checkTratamentoTriglicerideos: CheckBox
    private lateinit var checkTratamentoHdl: CheckBox
    private lateinit var checkTratamentoPressao: CheckBox
    private lateinit var checkTratamentoGlicose: CheckBox

    private lateinit var cardResultadoMetabolico: CardView
    private lateinit var txtTituloResultadoMetabolico: TextView
    private lateinit var txtContagemCriterios: TextView
    private lateinit var txtCriteriosPresentes: TextView
    private lateinit var txtCriteriosAusentes: TextView
    private lateinit var txtOrientacaoMetabolica: TextView

    /**
     * Prints at most one decimal and drops a zero fraction: 85.0 prints as "85" and 85.46 as
     * "85.5".
     */
    private val formato = DecimalFormat("0.#")

    /**
     * The position in this list is the value the rest of the class tests: 0 means no choice, 1 is
     * female and 2 is male.
     */
    private val opcoesSexo = listOf(
        "Selecione o sexo",
        "Feminino",
        "Masculino"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sindrome_metabolica)

        // inicializarViews must run first, because the other two calls use the lateinit fields it
        // assigns.
        inicializarViews()
        configurarSpinner()
        configurarEventos()
    }

    private fun inicializarViews() {
        spinnerSexoMetabolico = findViewById(R.id.spinnerSexoMetabolico)
        editCinturaMetabolica = findViewById(R.id.editCinturaMetabolica)
        editLimiteCintura = findViewById(R.id.editLimiteCintura)
        editTriglicerideosMetabolico = findViewById(R.id.editTriglicerideosMetabolico)
        editHdlMetabolico = findViewById(R.id.editHdlMetabolico)
        editPressaoSistolica = findViewById(R.id.editPressaoSistolica)
        editPressaoDiastolica = findViewById(R.id.editPressaoDiastolica)
        editGlicemiaJejumMetabolica = findViewById(R.id.editGlicemiaJejumMetabolica)

        checkTratamentoTriglicerideos = findViewById(R.id.checkTratamentoTriglicerideos)
        checkTratamentoHdl = findViewById(R.id.checkTratamentoHdl)
        checkTratamentoPressao = findViewById(R.id.checkTratamentoPressao)
        checkTratamentoGlicose = findViewById(R.id.checkTratamentoGlicose)

        cardResultadoMetabolico = findViewById(R.id.cardResultadoMetabolico)
        txtTituloResultadoMetabolico = findViewById(R.id.txtTituloResultadoMetabolico)
        txtContagemCriterios = findViewById(R.id.txtContagemCriterios)
        txtCriteriosPresentes = findViewById(R.id.txtCriteriosPresentes)
        txtCriteriosAusentes = findViewById(R.id.txtCriteriosAusentes)
        txtOrientacaoMetabolica = findViewById(R.id.txtOrientacaoMetabolica)
    }

    private fun configurarSpinner() {
        val adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            opcoesSexo
        )

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerSexoMetabolico.adapter = adapter

        // Each change of sex resets the waist limit and hides the card, so a result computed for
        // the previous choice does not stay on screen.
        spinnerSexoMetabolico.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                atualizarLimiteCintura(position)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                editLimiteCintura.text.clear()
            }
        }
    }

    /**
     * Preloads 80 for position 1 and 90 for position 2. The field stays editable, and
     * avaliarCriterios compares the waist against whatever text the field holds at that moment,
     * not against these constants.
     */
    private fun atualizarLimiteCintura(sexoSelecionado: Int) {
        when (sexoSelecionado) {
            1 -> editLimiteCintura.setText("80")
            2 -> editLimiteCintura.setText("90")
            else -> editLimiteCintura.text.clear()
        }

        cardResultadoMetabolico.visibility = CardView.GONE
    }

    private fun configurarEventos() {
        findViewById<ImageButton>(R.id.btnVoltarMetabolico).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.btnAvaliarMetabolico).setOnClickListener {
            avaliarCriterios()
        }

        findViewById<Button>(R.id.btnLimparMetabolico).setOnClickListener {
            limparFormulario()
        }
    }

    /**
     * Reads the fields in screen order, then checks their ranges in the same order, and returns at
     * the first problem, so only one field at a time gets an error and focus. Because every value
     * is parsed before any range is checked, an empty HDL is reported before an out-of-range
     * waist.
     */
    private fun avaliarCriterios() {
        limparErros()

        val sexoSelecionado = spinnerSexoMetabolico.selectedItemPosition

        // The spinner is not an EditText, so the error goes on its selected TextView without a
        // focus request, and limparErros does not reset it.
        if (sexoSelecionado == 0) {
            (spinnerSexoMetabolico.selectedView as? TextView)?.error = "Selecione o sexo"
            return
        }

        val cintura = lerCampoObrigatorio(
            editCinturaMetabolica,
            "Informe a circunferência abdominal"
        ) ?: return

        val limiteCintura = lerCampoObrigatorio(
            editLimiteCintura,
            "Informe o limite da cintura"
        ) ?: return

        // Com o tratamento marcado, um campo vazio vale 0.0
        val triglicerideos = lerCampoComTratamento(
            editTriglicerideosMetabolico,
            checkTratamentoTriglicerideos.isChecked,
            "Informe os triglicerídeos ou marque o tratamento"
        ) ?: if (checkTratamentoTriglicerideos.isChecked) {
            0.0
        } else {
            return
        }

        val hdl = lerCampoComTratamento(
            editHdlMetabolico,
            checkTratamentoHdl.isChecked,
            "Informe o HDL ou marque o tratamento"
        ) ?: if (checkTratamentoHdl.isChecked) {
            0.0
        } else {
            return
        }

        val pressaoSistolica = lerCampoComTratamento(
            editPressaoSistolica,
            checkTratamentoPressao.isChecked,
            "Informe a pressão sistólica ou marque o tratamento"
        ) ?: if (checkTratamentoPressao.isChecked) {
            0.0
        } else {
            return
        }

        // Both pressure fields share checkTratamentoPressao, so one box excuses both empty
        // readings. Below, the same box also skips both range checks and marks the pressure
        // component present.
        val pressaoDiastolica = lerCampoComTratamento(
            editPressaoDiastolica,
            checkTratamentoPressao.isChecked,
            "Informe a pressão diastólica ou marque o tratamento"
        ) ?: if (checkTratamentoPressao.isChecked) {
            0.0
        } else {
            return
        }

        val glicemia = lerCampoComTratamento(
            editGlicemiaJejumMetabolica,
            checkTratamentoGlicose.isChecked,
            "Informe a glicemia ou marque o tratamento"
        ) ?: if (checkTratamentoGlicose.isChecked) {
            0.0
        } else {
            return
        }

        // A treatment box skips the range check for its own field, so the 0.0 taken for an empty
        // treated field is never rejected here.
        if (cintura !in 40.0..250.0) {
            mostrarErro(editCinturaMetabolica, "Informe uma cintura entre 40 e 250 cm")
            return
        }

        if (limiteCintura !in 50.0..150.0) {
            mostrarErro(editLimiteCintura, "Informe um limite entre 50 e 150 cm")
            return
        }

        if (!checkTratamentoTriglicerideos.isChecked && triglicerideos !in 20.0..3000.0) {
            mostrarErro(editTriglicerideosMetabolico, "Informe triglicerídeos entre 20 e 3000 mg/dL")
            return
        }

        if (!checkTratamentoHdl.isChecked && hdl !in 5.0..200.0) {
            mostrarErro(editHdlMetabolico, "Informe HDL entre 5 e 200 mg/dL")
            return
        }

        if (!checkTratamentoPressao.isChecked && pressaoSistolica !in 50.0..300.0) {
            mostrarErro(editPressaoSistolica, "Informe uma pressão sistólica válida")
            return
        }

        if (!checkTratamentoPressao.isChecked && pressaoDiastolica !in 30.0..200.0) {
            mostrarErro(editPressaoDiastolica, "Informe uma pressão diastólica válida")
            return
        }

        if (!checkTratamentoGlicose.isChecked && glicemia !in 30.0..1000.0) {
            mostrarErro(editGlicemiaJejumMetabolica, "Informe uma glicemia válida")
            return
        }

        // Only positions 1 and 2 reach this point, because position 0 returned earlier. The HDL
        // cut-off is 50 for position 1 and 40 for position 2.
        val sexoFeminino = sexoSelecionado == 1
        val limiteHdl = if (sexoFeminino) 50.0 else 40.0

        // Equality counts as elevated: a waist of 80 with a limit of 80 is present.
        val cinturaElevada = cintura >= limiteCintura

        // Each component is present when its reading crosses the threshold or its treatment box is
        // checked; once the box is checked, the typed value no longer matters. For example,
        // unchecked triglycerides of 149 are absent and 150 are present.
        val triglicerideosAlterado =
            triglicerideos >= 150.0 || checkTratamentoTriglicerideos.isChecked

        val hdlBaixo =
            hdl < limiteHdl || checkTratamentoHdl.isChecked

        // Either pressure reading is enough on its own: 128/86 counts because 86 >= 85.
        val pressaoAlterada =
            pressaoSistolica >= 130.0 ||
                    pressaoDiastolica >= 85.0 ||
                    checkTratamentoPressao.isChecked

        val glicemiaAlterada =
            glicemia >= 100.0 || checkTratamentoGlicose.isChecked

        // Each of the five adicionarCriterio calls adds to exactly one of these lists, so their
        // sizes always add up to five.
        val criteriosPresentes = mutableListOf<String>()
        val criteriosAusentes = mutableListOf<String>()

        adicionarCriterio(
            presente = cinturaElevada,
            descricaoPresente =
                "Circunferência abdominal: ${formato.format(cintura)} cm " +
                        "(limite informado: ${formato.format(limiteCintura)} cm)",
            descricaoAusente =
                "Circunferência abdominal abaixo do limite informado",
            presentes = criteriosPresentes,
            ausentes = criteriosAusentes
        )

        // With the box checked, the text names the treatment instead of a number, because the
        // value may be the 0.0 used for an empty field.
        adicionarCriterio(
            presente = triglicerideosAlterado,
            descricaoPresente =
                if (checkTratamentoTriglicerideos.isChecked) {
                    "Triglicerídeos: tratamento em uso"
                } else {
                    "Triglicerídeos: ${formato.format(triglicerideos)} mg/dL"
                },
            descricaoAusente =
                "Triglicerídeos abaixo de 150 mg/dL",
            presentes = criteriosPresentes,
            ausentes = criteriosAusentes
        )

        adicionarCriterio(
            presente = hdlBaixo,
            descricaoPresente =
                if (checkTratamentoHdl.isChecked) {
                    "HDL baixo: tratamento informado"
                } else {
                    "HDL: ${formato.format(hdl)} mg/dL (limite: abaixo de ${formato.format(limiteHdl)} mg/dL)"
                },
            descricaoAusente =
                "HDL não está abaixo do limite para o sexo informado",
            presentes = criteriosPresentes,
            ausentes = criteriosAusentes
        )

        adicionarCriterio(
            presente = pressaoAlterada,
            descricaoPresente =
                if (checkTratamentoPressao.isChecked) {
                    "Pressão arterial: tratamento em uso"
                } else {
                    "Pressão arterial: " +
                            "${formato.format(pressaoSistolica)}/" +
                            "${formato.format(pressaoDiastolica)} mmHg"
                },
            descricaoAusente =
                "Pressão arterial abaixo de 130/85 mmHg",
            presentes = criteriosPresentes,
            ausentes = criteriosAusentes
        )

        adicionarCriterio(
            presente = glicemiaAlterada,
            descricaoPresente =
                if (checkTratamentoGlicose.isChecked) {
                    "Glicose/diabetes: tratamento informado"
                } else {
                    "Glicemia de jejum: ${formato.format(glicemia)} mg/dL"
                },
            descricaoAusente =
                "Glicemia de jejum abaixo de 100 mg/dL",
            presentes = criteriosPresentes,
            ausentes = criteriosAusentes
        )

        mostrarResultado(criteriosPresentes, criteriosAusentes)
    }

    /**
     * Routes one component by its flag. Only the matching description is stored; the other string
     * is discarded.
     */
    private fun adicionarCriterio(
        presente: Boolean,
        descricaoPresente: String,
        descricaoAusente: String,
        presentes: MutableList<String>,
        ausentes: MutableList<String>
    ) {
        if (presente) {
            presentes.add(descricaoPresente)
        } else {
            ausentes.add(descricaoAusente)
        }
    }

    /**
     * Three or more present components give the compatible title and one card color. Fewer
     * components split into zero versus one or two, each with its own title and background colors.
     * For example, 2 present and 3 absent give "2 de 5 componentes presentes" and the non-zero
     * colors of the second branch.
     */
    private fun mostrarResultado(
        presentes: List<String>,
        ausentes: List<String>
    ) {
        val quantidade = presentes.size
        val atendeCriterioNumerico = quantidade >= 3

        txtContagemCriterios.text = "$quantidade de 5 componentes presentes"

        // The header ends with the first bullet and the separator adds the rest, so ["a", "b"]
        // shows the header line followed by "• a" and "• b" on separate lines.
        txtCriteriosPresentes.text =
            if (presentes.isEmpty()) {
                "Nenhum componente foi identificado."
            } else {
                "COMPONENTES PRESENTES\n• " + presentes.joinToString(separator = "\n• ")
            }

        txtCriteriosAusentes.text =
            if (ausentes.isEmpty()) {
                "Todos os cinco componentes foram identificados."
            } else {
                "COMPONENTES NÃO IDENTIFICADOS\n• " + ausentes.joinToString(separator = "\n• ")
            }

        if (atendeCriterioNumerico) {
            txtTituloResultadoMetabolico.text = "CRITÉRIO NUMÉRICO COMPATÍVEL"
            txtTituloResultadoMetabolico.setTextColor(Color.parseColor("#B71C1C"))

            txtOrientacaoMetabolica.text =
                "Foram identificados três ou mais dos cinco componentes utilizados " +
                        "na definição harmonizada da síndrome metabólica. " +
                        "O diagnóstico e o tratamento devem ser confirmados por um profissional de saúde."

            cardResultadoMetabolico.setCardBackgroundColor(Color.parseColor("#FFEBEE"))
        } else {
            txtTituloResultadoMetabolico.text = "MENOS DE TRÊS COMPONENTES"

            txtTituloResultadoMetabolico.setTextColor(
                if (quantidade == 0) {
                    Color.parseColor("#1B5E20")
                } else {
                    Color.parseColor("#E65100")
                }
            )

            txtOrientacaoMetabolica.text =
                "A contagem ficou abaixo de três componentes. " +
                        "Cada alteração presente continua tendo importância própria " +
                        "e pode precisar de acompanhamento, mesmo sem preencher a definição de síndrome metabólica."

            cardResultadoMetabolico.setCardBackgroundColor(
                if (quantidade == 0) {
                    Color.parseColor("#E8F5E9")
                } else {
                    Color.parseColor("#FFF8E1")
                }
            )
        }

        // The card becomes visible only here, after all its text and colors are set;
        // atualizarLimiteCintura and limparFormulario hide it again.
        cardResultadoMetabolico.visibility = CardView.VISIBLE
    }

    /**
     * Returns null for blank or unparseable text after putting the message on the field, and the
     * caller's ?: return then ends the evaluation.
     */
    private fun lerCampoObrigatorio(
        campo: EditText,
        mensagem: String
    ): Double? {
        val valor = converterParaDouble(campo.text.toString())

        if (valor == null) {
            mostrarErro(campo, mensagem)
        }

        return valor
    }

    /**
     * Unlike lerCampoObrigatorio, this shows the message only when the treatment box is unchecked.
     * It still returns null with the box checked, and the caller then uses 0.0. A parsed value is
     * returned whether or not the box is checked.
     */
    private fun lerCampoComTratamento(
        campo: EditText,
        tratamentoMarcado: Boolean,
        mensagem: String
    ): Double? {
        val valor = converterParaDouble(campo.text.toString())

        if (valor == null && !tratamentoMarcado) {
            mostrarErro(campo, mensagem)
        }

        return valor
    }

    private fun mostrarErro(
        campo: EditText,
        mensagem: String
    ) {
        // Focus moves to the failing field, which is the only one marked, because avaliarCriterios
        // returns right after each error.
        campo.error = mensagem
        campo.requestFocus()
    }

    /**
     * Accepts a comma as the decimal separator: " 12,5 " is trimmed to "12,5", becomes "12.5" and
     * parses to 12.5. Text that still fails, such as "1,234.5" turning into "1.234.5", gives null
     * just like blank text.
     */
    private fun converterParaDouble(valor: String): Double? {
        if (valor.isBlank()) {
            return null
        }

        return valor.trim().replace(",", ".").toDoubleOrNull()
    }

    /**
     * Runs at the start of each evaluation so that errors from the previous click disappear before
     * new ones are set.
     */
    private fun limparErros() {
        editCinturaMetabolica.error = null
        editLimiteCintura.error = null
        editTriglicerideosMetabolico.error = null
        editHdlMetabolico.error = null
        editPressaoSistolica.error = null
        editPressaoDiastolica.error = null
        editGlicemiaJejumMetabolica.error = null
    }

    /**
     * The clears and the hiding below do not depend on whether the spinner listener fires for this
     * selection.
     */
    private fun limparFormulario() {
        spinnerSexoMetabolico.setSelection(0)

        editCinturaMetabolica.text.clear()
        editLimiteCintura.text.clear()
        editTriglicerideosMetabolico.text.clear()
        editHdlMetabolico.text.clear()
        editPressaoSistolica.text.clear()
        editPressaoDiastolica.text.clear()
        editGlicemiaJejumMetabolica.text.clear()

        checkTratamentoTriglicerideos.isChecked = false
        checkTratamentoHdl.isChecked = false
        checkTratamentoPressao.isChecked = false
        checkTratamentoGlicose.isChecked = false

        // Called after the text is cleared, so no error icon from an earlier evaluation stays on
        // the emptied fields.
        limparErros()

        cardResultadoMetabolico.visibility = CardView.GONE
    }
}
