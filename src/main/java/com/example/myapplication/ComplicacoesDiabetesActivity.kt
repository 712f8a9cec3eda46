/*
 * Runs a diabetes complications checklist screen. The user picks a diabetes type, enters the years
 * since diagnosis, ticks the preventive checks already done and any warning signs, then evaluates.
 * Evaluation first validates the inputs. Any ticked warning sign skips straight to an urgent
 * alert; otherwise each preventive item goes into a pending list or a done list, and a result card
 * is filled from them. onCreate binds the views once, and all later handlers read those lateinit
 * fields. Clearing resets every input and hides the card.
 */
package com.example.myapplication

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

class ComplicacoesDiabetesActivity : AppCompatActivity() {

    /**
     * Position 0 is a placeholder that avaliarChecklist treats as no selection, and position 1 is
     * read as type 1, so reordering this list changes the evaluation logic.
     */
    private val tiposDiabetes = listOf(
        "Selecione o tipo de diabetes",
        "Diabetes tipo 1",
        "Diabetes tipo 2"
    )

    private lateinit var spinnerTipoDiabetesComplicacoes: Spinner
    private lateinit var editTempoDiabetes: EditText

    private lateinit var checkOftalmologico: CheckBox
    private lateinit var checkRins: CheckBox
    private lateinit var checkPes: CheckBox
    private lateinit var checkPressao: CheckBox
    private lateinit var checkColesterol: CheckBox

    /**
     * These warning-sign boxes take priority: if any is checked, the preventive checklist is not
     * evaluated at all.
     */
    private lateinit var checkVisaoSubita: CheckBox
    private lateinit var checkFeridaPe: CheckBox
    private lateinit var checkDorPeito: CheckBox
    private lateinit var checkSinalNeurologico: CheckBox

    private lateinit var cardResultadoComplicacoes: CardView
    private lateinit var txtTituloResultadoComplicacoes: TextView
    private lateinit var txtPendenciasComplicacoes: TextView
    private lateinit var txtOrientacaoComplicacoes: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_complicacoes_diabetes)

        // Views must be bound first, because the next two calls read the lateinit fields and would
        // throw UninitializedPropertyAccessException if they were still unassigned.
        inicializarViews()
        configurarSpinner()
        configurarEventos()
    }

    private fun inicializarViews() {
        spinnerTipoDiabetesComplicacoes =
            findViewById(R.id.spinnerTipoDiabetesComplicacoes)
        editTempoDiabetes = findViewById(R.id.editTempoDiabetes)

        checkOftalmologico = findViewById(R.id.checkOftalmologico)
        checkRins = findViewById(R.id.checkRins)
        checkPes = findViewById(R.id.checkPes)
        checkPressao = findViewById(R.id.checkPressao)
        checkColesterol = findViewById(R.id.checkColesterol)

        checkVisaoSubita = findViewById(R.id.checkVisaoSubita)
        checkFeridaPe = findViewById(R.id.checkFeridaPe)
        checkDorPeito = findViewById(R.id.checkDorPeito)
        checkSinalNeurologico = findViewById(R.id.checkSinalNeurologico)

        cardResultadoComplicacoes =
            findViewById(R.id.cardResultadoComplicacoes)
        txtTituloResultadoComplicacoes =
            findViewById(R.id.txtTituloResultadoComplicacoes)
        txtPendenciasComplicacoes =
            findViewById(R.id.txtPendenciasComplicacoes)
        txtOrientacaoComplicacoes =
            findViewById(R.id.txtOrientacaoComplicacoes)
    }

    private fun configurarSpinner() {
        val adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            tiposDiabetes
        )

        adapter.setDropDownViewResource(
            android.R.layout.simple_spinner_dropdown_item
        )

        spinnerTipoDiabetesComplicacoes.adapter = adapter
    }

    private fun configurarEventos() {
        findViewById<ImageButton>(R.id.btnVoltarComplicacoes)
            .setOnClickListener {
                finish()
            }

        findViewById<Button>(R.id.btnAvaliarComplicacoes)
            .setOnClickListener {
                avaliarChecklist()
            }

        findViewById<Button>(R.id.btnLimparComplicacoes)
            .setOnClickListener {
                limparFormulario()
            }
    }

    /**
     * Checks run in a fixed order (type, then parse, then range), and each failure returns before
     * the card is touched.
     */
    private fun avaliarChecklist() {
        // Clears the error left by an earlier attempt, so a corrected value does not keep showing
        // the old error.
        editTempoDiabetes.error = null

        val tipoSelecionado =
            spinnerTipoDiabetesComplicacoes.selectedItemPosition

        if (tipoSelecionado == 0) {
            // selectedView is the row view built from simple_spinner_item; the type check skips
            // setting the error when that view is null or not a TextView.
            val spinnerSelecionado =
                spinnerTipoDiabetesComplicacoes.selectedView

            if (spinnerSelecionado is TextView) {
                spinnerSelecionado.error = "Selecione o tipo de diabetes"
            }

            return
        }

        // Trimming lets " 7 " parse as 7, while an empty entry or "7.5" gives null; "-3" parses
        // but fails the range check below.
        val tempoDiabetes =
            editTempoDiabetes.text.toString().trim().toIntOrNull()

        if (tempoDiabetes == null) {
            editTempoDiabetes.error =
                "Informe há quantos anos recebeu o diagnóstico"
            editTempoDiabetes.requestFocus()
            return
        }

        // The range is inclusive, so 0 (diagnosed this year) and 100 are both accepted.
        if (tempoDiabetes !in 0..100) {
            editTempoDiabetes.error =
                "Informe um tempo entre 0 e 100 anos"
            editTempoDiabetes.requestFocus()
            return
        }

        // The urgent path never builds the preventive lists, so the card shows only the alert text
        // set by mostrarAlertaUrgente.
        if (possuiSinalUrgente()) {
            mostrarAlertaUrgente()

            cardResultadoComplicacoes.visibility = View.VISIBLE
            return
        }

        val diabetesTipo1 =
            tipoSelecionado == 1

        // Only type 1 under five years gives false. For example, type 1 with 3 years is false and
        // the eye, kidney and feet items are skipped; type 1 with 5 years, or type 2 with 0 years,
        // is true.
        val rastreamentoMicrovascularIndicado =
            !diabetesTipo1 || tempoDiabetes >= 5

        val pendencias = mutableListOf<String>()
        val itensEmDia = mutableListOf<String>()

        // Each call adds to at most one of the two lists, and the order of these calls sets the
        // order of the bullets in the result.
        avaliarItem(
            indicado = rastreamentoMicrovascularIndicado,
            concluido = checkOftalmologico.isChecked,
            pendencia =
                "Avaliação oftalmológica com dilatação pupilar",
            emDia = "Avaliação dos olhos",
            pendencias = pendencias,
            itensEmDia = itensEmDia
        )

        avaliarItem(
            indicado = rastreamentoMicrovascularIndicado,
            concluido = checkRins.isChecked,
            pendencia =
                "Avaliação renal com eTFG e relação albumina/creatinina urinária",
            emDia = "Avaliação dos rins",
            pendencias = pendencias,
            itensEmDia = itensEmDia
        )

        avaliarItem(
            indicado = rastreamentoMicrovascularIndicado,
            concluido = checkPes.isChecked,
            pendencia =
                "Avaliação dos pés e rastreamento de neuropatia",
            emDia = "Avaliação dos pés e da sensibilidade",
            pendencias = pendencias,
            itensEmDia = itensEmDia
        )

        // Blood pressure and cholesterol are indicated for every type and duration, so they always
        // land in one of the two lists.
        avaliarItem(
            indicado = true,
            concluido = checkPressao.isChecked,
            pendencia =
                "Verificação e acompanhamento da pressão arterial",
            emDia = "Pressão arterial",
            pendencias = pendencias,
            itensEmDia = itensEmDia
        )

        avaliarItem(
            indicado = true,
            concluido = checkColesterol.isChecked,
            pendencia =
                "Avaliação do colesterol e do risco cardiovascular",
            emDia = "Colesterol e risco cardiovascular",
            pendencias = pendencias,
            itensEmDia = itensEmDia
        )

        mostrarResultadoPreventivo(
            diabetesTipo1 = diabetesTipo1,
            tempoDiabetes = tempoDiabetes,
            rastreamentoMicrovascularIndicado =
                rastreamentoMicrovascularIndicado,
            pendencias = pendencias,
            itensEmDia = itensEmDia
        )

        cardResultadoComplicacoes.visibility = View.VISIBLE
    }

    /**
     * Appends to the caller's lists instead of returning a value: items that are not indicated are
     * dropped, and indicated ones are sorted by concluido.
     */
    private fun avaliarItem(
        indicado: Boolean,
        concluido: Boolean,
        pendencia: String,
        emDia: String,
        pendencias: MutableList<String>,
        itensEmDia: MutableList<String>
    ) {
        if (!indicado) {
            return
        }

        if (concluido) {
            itensEmDia.add(emDia)
        } else {
            pendencias.add(pendencia)
        }
    }

    /**
     * Returns true as soon as any one of the four warning boxes is checked.
     */
    private fun possuiSinalUrgente(): Boolean {
        return checkVisaoSubita.isChecked ||
                checkFeridaPe.isChecked ||
                checkDorPeito.isChecked ||
                checkSinalNeurologico.isChecked
    }

    /**
     * Only runs when possuiSinalUrgente is true, so sinais has at least one entry and the bullet
     * list below is never empty. The signs keep this fixed order whatever order they were ticked
     * in.
     */
    private fun mostrarAlertaUrgente() {
        val sinais = mutableListOf<String>()

        if (checkVisaoSubita.isChecked) {
            sinais.add("perda súbita ou importante da visão")
        }

        if (checkFeridaPe.isChecked) {
            sinais.add("ferida no pé com infecção, secreção ou escurecimento")
        }

        if (checkDorPeito.isChecked) {
            sinais.add("dor no peito ou falta de ar importante")
        }

        if (checkSinalNeurologico.isChecked) {
            sinais.add("fraqueza de um lado, alteração da fala ou assimetria facial")
        }

        txtTituloResultadoComplicacoes.text =
            "PROCURE ATENDIMENTO URGENTE"

        // The title colour and card background are overwritten on every result, so an urgent
        // colour does not carry over into a later preventive result.
        txtTituloResultadoComplicacoes.setTextColor(
            Color.parseColor("#B71C1C")
        )

        // The leading bullet plus a "\n• " separator gives one bullet per line; two signs a and b
        // give "Sinais informados:\n• a\n• b".
        txtPendenciasComplicacoes.text =
            "Sinais informados:\n• ${sinais.joinToString("\n• ")}"

        txtOrientacaoComplicacoes.text =
            "Os sinais selecionados podem representar uma complicação aguda. " +
                    "Procure um serviço de urgência. Não aguarde a próxima consulta de rotina."

        cardResultadoComplicacoes.setCardBackgroundColor(
            Color.parseColor("#FFEBEE")
        )
    }

    /**
     * Both branches set the title, its colour, both texts and the card background, so nothing from
     * an earlier result remains before the optional type-1 note is added.
     */
    private fun mostrarResultadoPreventivo(
        diabetesTipo1: Boolean,
        tempoDiabetes: Int,
        rastreamentoMicrovascularIndicado: Boolean,
        pendencias: List<String>,
        itensEmDia: List<String>
    ) {
        if (pendencias.isEmpty()) {
            txtTituloResultadoComplicacoes.text =
                "ACOMPANHAMENTO INFORMADO COMO ATUALIZADO"

            txtTituloResultadoComplicacoes.setTextColor(
                Color.parseColor("#1B5E20")
            )

            // With pendencias empty, this lists whatever was marked done and falls back to a fixed
            // message if that list is empty too.
            txtPendenciasComplicacoes.text =
                if (itensEmDia.isEmpty()) {
                    "Nenhum item obrigatório foi identificado nesta avaliação."
                } else {
                    "Itens informados como realizados:\n• ${itensEmDia.joinToString("\n• ")}"
                }

            txtOrientacaoComplicacoes.text =
                "Continue seguindo a periodicidade definida pela equipe de saúde. " +
                        "O intervalo pode ser menor quando já existe alguma complicação ou resultado alterado."

            cardResultadoComplicacoes.setCardBackgroundColor(
                Color.parseColor("#E8F5E9")
            )
        } else {
            txtTituloResultadoComplicacoes.text =
                "HÁ ITENS PARA REVISAR"

            txtTituloResultadoComplicacoes.setTextColor(
                Color.parseColor("#E65100")
            )

            txtPendenciasComplicacoes.text =
                "Converse com a equipe sobre:\n• ${pendencias.joinToString("\n• ")}"

            txtOrientacaoComplicacoes.text =
                "O checklist indica exames ou avaliações que não foram marcados como atualizados. " +
                        "Isso não significa que exista uma complicação, mas que a prevenção deve ser revisada."

            cardResultadoComplicacoes.setCardBackgroundColor(
                Color.parseColor("#FFF8E1")
            )
        }

        // True only for type 1 under five years, which is exactly the case where the three
        // screening items were left out of both lists; for example, type 1 with 2 years gets the
        // extra note.
        if (
            diabetesTipo1 &&
            tempoDiabetes < 5 &&
            !rastreamentoMicrovascularIndicado
        ) {
            // append keeps the orientation text set just above and adds the note after a blank
            // line.
            txtOrientacaoComplicacoes.append(
                "\n\nNo diabetes tipo 1 com menos de cinco anos, o rastreamento sistemático de retinopatia, doença renal e neuropatia geralmente começa após cinco anos. Sintomas, gravidez ou situações especiais podem exigir avaliação mais precoce."
            )
        }
    }

    /**
     * Returns the form to its starting state, with the spinner back on the placeholder and every
     * box unticked.
     */
    private fun limparFormulario() {
        spinnerTipoDiabetesComplicacoes.setSelection(0)
        editTempoDiabetes.text.clear()
        editTempoDiabetes.error = null

        checkOftalmologico.isChecked = false
        checkRins.isChecked = false
        checkPes.isChecked = false
        checkPressao.isChecked = false
        checkColesterol.isChecked = false

        checkVisaoSubita.isChecked = false
        checkFeridaPe.isChecked = false
        checkDorPeito.isChecked = false
        checkSinalNeurologico.isChecked = false

        // GONE also removes the card from the layout space until the next successful evaluation
        // makes it visible again.
        cardResultadoComplicacoes.visibility = View.GONE
    }
}
