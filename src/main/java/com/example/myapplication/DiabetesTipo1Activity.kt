/*
 * Shows a symptom checklist and classifies the checked boxes into one of four alert levels.
 * Pressing evaluate reads the nine checkboxes, picks the level, and fills the shared result card
 * with a title, guidance text, the selected symptoms and a color pair. Every views field is
 * lateinit, so onCreate must bind all views before any listener can run; reading a field before it
 * is assigned throws. Clearing unchecks every box and hides the card, and the next evaluation
 * overwrites all the text.
 */
package com.example.myapplication

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

class DiabetesTipo1Activity : AppCompatActivity() {

    // Sintomas de hiperglicemia
    private lateinit var checkMuitaSede: CheckBox
    private lateinit var checkUrinaFrequente: CheckBox
    private lateinit var checkPerdaPeso: CheckBox

    // Sintomas digestivos
    private lateinit var checkNauseasVomitos: CheckBox
    private lateinit var checkDorAbdominal: CheckBox

    // Sinais clínicos importantes
    private lateinit var checkRespiracaoAlterada: CheckBox
    private lateinit var checkSonolenciaConfusao: CheckBox
    private lateinit var checkHalitoFrutado: CheckBox

    // Cetonas
    private lateinit var checkCetonasElevadas: CheckBox

    /**
     * Shared result card that the mostrar methods fill in; limparAvaliacao hides it and each
     * evaluation makes it visible again.
     */
    private lateinit var cardResultadoAlertaTipo1: CardView
    private lateinit var txtNivelAlertaTipo1: TextView
    private lateinit var txtOrientacaoAlertaTipo1: TextView
    /**
     * Holds either the bulleted symptom list or, at the no-signs level, a disclaimer sentence
     * instead.
     */
    private lateinit var txtSintomasSelecionados: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_diabetes_tipo1)

        // Binding runs first so the lateinit fields are assigned before any click listener can
        // read them.
        inicializarViews()
        configurarEventos()
    }

    private fun inicializarViews() {
        checkMuitaSede = findViewById(R.id.checkMuitaSede)
        checkUrinaFrequente = findViewById(R.id.checkUrinaFrequente)
        checkPerdaPeso = findViewById(R.id.checkPerdaPeso)

        checkNauseasVomitos = findViewById(R.id.checkNauseasVomitos)
        checkDorAbdominal = findViewById(R.id.checkDorAbdominal)

        checkRespiracaoAlterada = findViewById(R.id.checkRespiracaoAlterada)
        checkSonolenciaConfusao = findViewById(R.id.checkSonolenciaConfusao)
        checkHalitoFrutado = findViewById(R.id.checkHalitoFrutado)

        checkCetonasElevadas = findViewById(R.id.checkCetonasElevadas)

        cardResultadoAlertaTipo1 = findViewById(R.id.cardResultadoAlertaTipo1)
        txtNivelAlertaTipo1 = findViewById(R.id.txtNivelAlertaTipo1)
        txtOrientacaoAlertaTipo1 = findViewById(R.id.txtOrientacaoAlertaTipo1)
        txtSintomasSelecionados = findViewById(R.id.txtSintomasSelecionados)
    }

    private fun configurarEventos() {
        // Back finishes this screen, while the history button opens HistoricoGlicemiaActivity on
        // top of it, so returning from history lands here again.
        findViewById<ImageButton>(R.id.btnVoltarTipo1).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.btnAvaliarSinaisTipo1).setOnClickListener {
            avaliarSinaisDeAlerta()
        }

        findViewById<Button>(R.id.btnLimparSinaisTipo1).setOnClickListener {
            limparAvaliacao()
        }

        findViewById<Button>(R.id.btnAbrirHistoricoTipo1).setOnClickListener {
            val intent = Intent(this, HistoricoGlicemiaActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Groups the nine checkboxes into four flags and lets a fixed precedence choose the level,
     * then reveals the card whatever level was chosen.
     */
    private fun avaliarSinaisDeAlerta() {
        val sintomasSelecionados = obterSintomasSelecionados()

        val possuiSintomasClassicos =
            checkMuitaSede.isChecked ||
            checkUrinaFrequente.isChecked ||
            checkPerdaPeso.isChecked

        val possuiSintomasDigestivos =
            checkNauseasVomitos.isChecked ||
            checkDorAbdominal.isChecked

        val possuiSinaisGraves =
            checkRespiracaoAlterada.isChecked ||
            checkSonolenciaConfusao.isChecked ||
            checkHalitoFrutado.isChecked

        val possuiCetonasElevadas = checkCetonasElevadas.isChecked

        when {
            // The when takes the first branch whose condition is true. Any severe sign or elevated
            // ketones alone means emergency, and so does a classic symptom combined with a
            // digestive one; for example, "muita sede" plus "dor abdominal" lands here, not in the
            // digestive branch.
            possuiSinaisGraves || possuiCetonasElevadas || (possuiSintomasDigestivos && possuiSintomasClassicos) -> {
                mostrarEmergencia(sintomasSelecionados)
            }

            // This branch is reached only with digestive symptoms and no classic symptoms, because
            // the combination was already caught above.
            possuiSintomasDigestivos -> {
                mostrarAlertaImportante(sintomasSelecionados)
            }

            // This branch is reached only with classic symptoms and nothing else checked.
            possuiSintomasClassicos -> {
                mostrarNecessidadeAvaliacao(sintomasSelecionados)
            }

            else -> {
                // Reached only when all nine boxes are unchecked.
                mostrarSemSinaisSelecionados()
            }
        }

        // Set after the texts so the card appears already filled for every branch.
        cardResultadoAlertaTipo1.visibility = View.VISIBLE
    }

    /**
     * Builds the labels in the fixed checkbox order, not the order the user ticked them, so the
     * displayed list is stable.
     */
    private fun obterSintomasSelecionados(): List<String> {
        val sintomas = mutableListOf<String>()

        if (checkMuitaSede.isChecked) sintomas.add("muita sede")
        if (checkUrinaFrequente.isChecked) sintomas.add("urina frequente")
        if (checkPerdaPeso.isChecked) sintomas.add("perda de peso inexplicada")
        if (checkNauseasVomitos.isChecked) sintomas.add("náuseas ou vômitos")
        if (checkDorAbdominal.isChecked) sintomas.add("dor abdominal")
        if (checkRespiracaoAlterada.isChecked) sintomas.add("respiração profunda ou dificuldade para respirar")
        if (checkSonolenciaConfusao.isChecked) sintomas.add("sonolência intensa ou confusão")
        if (checkHalitoFrutado.isChecked) sintomas.add("hálito frutado")
        if (checkCetonasElevadas.isChecked) sintomas.add("cetonas moderadas ou elevadas")

        return sintomas
    }

    /**
     * Each level writes the same three views plus a text color and a card background. The two
     * middle levels share one color pair and differ only in their texts.
     */
    private fun mostrarEmergencia(sintomas: List<String>) {
        txtNivelAlertaTipo1.text = "PROCURE ATENDIMENTO URGENTE"
        txtNivelAlertaTipo1.setTextColor(Color.parseColor("#B71C1C"))

        txtOrientacaoAlertaTipo1.text = "Os sinais selecionados podem ocorrer na cetoacidose diabética, uma complicação grave que pode evoluir rapidamente. Procure imediatamente um serviço de urgência. Não espere os sintomas desaparecerem."

        txtSintomasSelecionados.text = formatarSintomas(sintomas)

        cardResultadoAlertaTipo1.setCardBackgroundColor(Color.parseColor("#FFEBEE"))
    }

    private fun mostrarAlertaImportante(sintomas: List<String>) {
        txtNivelAlertaTipo1.text = "ATENÇÃO AOS SINTOMAS"
        txtNivelAlertaTipo1.setTextColor(Color.parseColor("#E65100"))

        txtOrientacaoAlertaTipo1.text = "Náuseas, vômitos ou dor abdominal podem ter várias causas. Em pessoas com diabetes tipo 1, especialmente quando a glicemia está elevada, é importante verificar cetonas e seguir o plano para dias de doença. Procure orientação profissional."

        txtSintomasSelecionados.text = formatarSintomas(sintomas)

        cardResultadoAlertaTipo1.setCardBackgroundColor(Color.parseColor("#FFF8E1"))
    }

    private fun mostrarNecessidadeAvaliacao(sintomas: List<String>) {
        txtNivelAlertaTipo1.text = "REALIZE AVALIAÇÃO MÉDICA"
        txtNivelAlertaTipo1.setTextColor(Color.parseColor("#E65100"))

        txtOrientacaoAlertaTipo1.text = "Muita sede, aumento da frequência urinária e perda de peso inexplicada são sintomas clássicos de hiperglicemia. Verifique a glicemia, se possível, e procure avaliação médica. Esses sintomas não determinam sozinhos o tipo de diabetes."

        txtSintomasSelecionados.text = formatarSintomas(sintomas)

        cardResultadoAlertaTipo1.setCardBackgroundColor(Color.parseColor("#FFF8E1"))
    }

    /**
     * Does not call formatarSintomas; the list view gets a disclaimer, since no symptom exists to
     * show.
     */
    private fun mostrarSemSinaisSelecionados() {
        txtNivelAlertaTipo1.text = "NENHUM SINAL DE ALERTA SELECIONADO"
        txtNivelAlertaTipo1.setTextColor(Color.parseColor("#1B5E20"))

        txtOrientacaoAlertaTipo1.text = "Nenhum dos sinais listados foi informado. Continue o acompanhamento e siga o plano terapêutico definido pela equipe de saúde. A ausência desses sintomas não exclui alterações da glicemia."

        txtSintomasSelecionados.text = "Esta avaliação não substitui a medição da glicemia ou a avaliação médica."

        cardResultadoAlertaTipo1.setCardBackgroundColor(Color.parseColor("#E8F5E9"))
    }

    /**
     * Joins the labels with a bullet on each line. For example, ["muita sede", "dor abdominal"]
     * becomes "Sinais informados:", then "• muita sede" and "• dor abdominal" on separate lines.
     */
    private fun formatarSintomas(sintomas: List<String>): String {
        if (sintomas.isEmpty()) return "Nenhum sintoma selecionado."
        return "Sinais informados:\n• ${sintomas.joinToString("\n• ")}"
    }

    /**
     * Only unchecks the boxes and hides the card. The stale texts and colors stay in the views
     * until the next evaluation overwrites all of them.
     */
    private fun limparAvaliacao() {
        checkMuitaSede.isChecked = false
        checkUrinaFrequente.isChecked = false
        checkPerdaPeso.isChecked = false

        checkNauseasVomitos.isChecked = false
        checkDorAbdominal.isChecked = false

        checkRespiracaoAlterada.isChecked = false
        checkSonolenciaConfusao.isChecked = false
        checkHalitoFrutado.isChecked = false

        checkCetonasElevadas.isChecked = false

        // GONE rather than INVISIBLE, so the hidden card also gives up its layout space.
        cardResultadoAlertaTipo1.visibility = View.GONE
    }
}
