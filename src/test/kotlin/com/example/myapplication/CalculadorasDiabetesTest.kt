/*
 * Drives the diabetes screens: diagnosis, type 1 warning signs, type 2 risk, gestational diabetes,
 * complications follow-up, glycated hemoglobin and lipids. Most tests first press the action
 * button on an empty form. They then enter values and read the verdict title and detail texts,
 * reusing the same screen with changed input to reach neighbouring verdicts. Two private helpers
 * read a field's error text and a view's visibility so each assertion stays on one line.
 */
package com.example.myapplication

import android.app.Activity
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Gives null when the field shows no error.
 */
private fun Activity.erro(id: Int) = findViewById<EditText>(id).error?.toString()
private fun Activity.visivel(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

/** The diabetes calculators: each screen's verdict and its empty input, and the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class CalculadorasDiabetesTest {

    @Test
    fun diagnosticoDaLinhasPorExameEVeredito() {
        val a = abrir<DiagnosticoDiabetesActivity>()
        a.clica(R.id.btnAvaliarDiagnostico)
        // With every field empty the diagnosis screen warns by toast rather than on a field, and
        // the result card stays hidden.
        assertEquals("Informe pelo menos um resultado", ShadowToast.getTextOfLatestToast())
        assertTrue(!a.visivel(R.id.cardResultadoDiagnostico))

        a.digita(R.id.editGlicemiaJejum, "130")
        a.digita(R.id.editA1cDiagnostico, "6")
        a.clica(R.id.btnAvaliarDiagnostico)
        // Fasting 130 alone is in the diabetes range, so the overall verdict is diabetes even
        // though A1c 6 is only prediabetes.
        assertEquals("RESULTADO NA FAIXA DE DIABETES", a.texto(R.id.txtClassificacaoGeral))
        assertEquals("Glicemia de jejum: 130 mg/dL\nfaixa compatível com diabetes.", a.texto(R.id.txtResultadoJejum))
        assertEquals("Hemoglobina glicada: 6 %\nfaixa de pré-diabetes.", a.texto(R.id.txtResultadoA1cDiagnostico))
        // Only filled tests get a result line: the glucose tolerance line stays hidden while the
        // A1c line shows.
        assertTrue(!a.visivel(R.id.txtResultadoTotg) && a.visivel(R.id.txtResultadoA1cDiagnostico))
        assertTrue(a.texto(R.id.txtCondutaDiagnostico).startsWith("Na ausência de hiperglicemia inequívoca"))
        // Because fasting and A1c land in different classes, the conduct text says the
        // classifications disagree.
        assertTrue(a.texto(R.id.txtCondutaDiagnostico).contains("classificações diferentes"))
    }

    @Test
    fun casualComSintomasPrevaleceSobreDoisResultadosDeDiabetes() {
        val a = abrir<DiagnosticoDiabetesActivity>()
        a.digita(R.id.editGlicemiaJejum, "130")
        a.digita(R.id.editGlicemiaCasual, "250")
        a.marca(R.id.checkSintomasClassicos)
        a.clica(R.id.btnAvaliarDiagnostico)
        // A casual glucose of 250 with classic symptoms decides the conduct, even though fasting
        // 130 is also in the diabetes range.
        assertTrue(a.texto(R.id.txtCondutaDiagnostico).startsWith("Glicemia casual igual ou superior a 200"))

        a.findViewById<CheckBox>(R.id.checkSintomasClassicos).isChecked = false
        a.clica(R.id.btnAvaliarDiagnostico)
        // Without symptoms, the same two values are read as two diabetes-range results instead.
        assertTrue(a.texto(R.id.txtCondutaDiagnostico).startsWith("Foram informados pelo menos dois resultados"))
    }

    @Test
    fun tipo1SinaisMarcadosDaoOAlertaEBotaoAbreORegistro() {
        val a = abrir<DiabetesTipo1Activity>()
        a.clica(R.id.btnAvaliarSinaisTipo1)
        // Pressing with nothing checked still gives a verdict rather than an error.
        assertEquals("NENHUM SINAL DE ALERTA SELECIONADO", a.texto(R.id.txtNivelAlertaTipo1))

        a.marca(R.id.checkMuitaSede)
        a.clica(R.id.btnAvaliarSinaisTipo1)
        assertEquals("REALIZE AVALIAÇÃO MÉDICA", a.texto(R.id.txtNivelAlertaTipo1))

        // Sede com náusea sobe para urgência.
        a.marca(R.id.checkNauseasVomitos)
        a.clica(R.id.btnAvaliarSinaisTipo1)
        // Thirst combined with nausea or vomiting raises the level from medical evaluation to
        // urgent care.
        assertEquals("PROCURE ATENDIMENTO URGENTE", a.texto(R.id.txtNivelAlertaTipo1))
        // Each checked sign gets one bullet, in the order shown.
        assertEquals("Sinais informados:\n• muita sede\n• náuseas ou vômitos", a.texto(R.id.txtSintomasSelecionados))

        a.clica(R.id.btnAbrirHistoricoTipo1)
        assertEquals(HistoricoGlicemiaActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }

    @Test
    fun tipo2IdadeImcEFatoresDaoOVereditoEBotaoAbreDiagnostico() {
        val a = abrir<DiabetesTipo2Activity>()
        a.clica(R.id.btnAvaliarRiscoTipo2)
        // Age is checked first, and the empty form reports it on the age field.
        assertEquals("Informe a idade", a.erro(R.id.editIdadeTipo2))

        // 30 anos, IMC 26 e um fator: sobrepeso com fator indica rastreamento.
        a.digita(R.id.editIdadeTipo2, "30")
        a.digita(R.id.editPesoTipo2, "80")
        a.digita(R.id.editAlturaTipo2, "175")
        a.marca(R.id.checkHipertensaoTipo2)
        a.clica(R.id.btnAvaliarRiscoTipo2)
        assertEquals("RASTREAMENTO LABORATORIAL INDICADO", a.texto(R.id.txtResultadoRiscoTipo2))
        // 80 / 1.75² ≈ 26.1 kg/m², in the overweight band.
        assertTrue(a.texto(R.id.txtResultadoImcTipo2).endsWith("kg/m² — sobrepeso"))
        assertEquals("Fatores informados:\n• hipertensão arterial", a.texto(R.id.txtFatoresSelecionadosTipo2))

        // Sem sobrepeso, aos 30 anos, o fator sozinho não indica.
        a.digita(R.id.editPesoTipo2, "60")
        // 60 / 1.75² ≈ 19.6 kg/m² is not overweight, so at 30 the hypertension factor alone does
        // not call for screening.
        a.clica(R.id.btnAvaliarRiscoTipo2)
        assertEquals("MANTENHA AVALIAÇÃO PREVENTIVA", a.texto(R.id.txtResultadoRiscoTipo2))

        a.clica(R.id.btnAbrirDiagnosticoTipo2)
        assertEquals(DiagnosticoDiabetesActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }

    @Test
    fun gestacionalTotgEGlicemiaDeControle() {
        val a = abrir<DiabetesGestacionalActivity>()
        a.clica(R.id.btnAvaliarTotgDMG)
        // The gestational week is required before the glucose tolerance test is judged.
        assertEquals("Informe a semana gestacional", a.erro(R.id.editSemanaGestacao))

        a.digita(R.id.editSemanaGestacao, "20")
        a.digita(R.id.editTotgJejum, "92")
        a.digita(R.id.editTotgUmaHora, "170")
        a.digita(R.id.editTotgDuasHorasDMG, "140")
        a.clica(R.id.btnAvaliarTotgDMG)
        assertEquals("RESULTADO COMPATÍVEL COM DMG", a.texto(R.id.txtTituloDiagnosticoDMG))
        // Fasting 92 is already marked altered, which is enough for the gestational diabetes
        // verdict while the one-hour 170 is marked normal.
        assertTrue(a.texto(R.id.txtDetalhesDiagnosticoDMG).startsWith("⚠ Jejum: 92 mg/dL — alterado\n✓ 1 hora"))
        assertTrue(a.texto(R.id.txtOrientacaoDiagnosticoDMG).contains("foi informada a 20ª semana"))

        val momento = a.findViewById<Spinner>(R.id.spinnerMomentoGlicemiaDMG)
        a.digita(R.id.editGlicemiaControleDMG, "150")
        a.clica(R.id.btnAvaliarControleDMG)
        // At the spinner's first position, pressing with 150 shows no control result.
        assertTrue(!a.visivel(R.id.cardResultadoControleDMG))
        momento.setSelection(2)
        a.clica(R.id.btnAvaliarControleDMG)
        assertEquals("GLICEMIA ACIMA DA META", a.texto(R.id.txtTituloControleDMG))
        // At position 2, a value of 150 sits 10 mg/dL above, so the goal for that moment is 140.
        assertTrue(a.texto(R.id.txtDetalhesControleDMG).contains("ficou 10 mg/dL acima da meta"))
        momento.setSelection(3)
        a.digita(R.id.editGlicemiaControleDMG, "120")
        a.clica(R.id.btnAvaliarControleDMG)
        // At position 3, 120 is within the goal.
        assertEquals("GLICEMIA DENTRO DA META", a.texto(R.id.txtTituloControleDMG))
    }

    @Test
    fun complicacoesPendenciasUrgenciaENotaDoTipo1() {
        val a = abrir<ComplicacoesDiabetesActivity>()
        val tipo = a.findViewById<Spinner>(R.id.spinnerTipoDiabetesComplicacoes)
        tipo.setSelection(2)
        a.clica(R.id.btnAvaliarComplicacoes)
        // Once a type is chosen, the diagnosis time is required; position 2 is used first.
        assertEquals("Informe há quantos anos recebeu o diagnóstico", a.erro(R.id.editTempoDiabetes))

        a.digita(R.id.editTempoDiabetes, "3")
        a.marca(R.id.checkPressao, R.id.checkColesterol)
        a.clica(R.id.btnAvaliarComplicacoes)
        assertEquals("HÁ ITENS PARA REVISAR", a.texto(R.id.txtTituloResultadoComplicacoes))
        // After three years with this type, the eye examination is among the pending items.
        assertTrue(a.texto(R.id.txtPendenciasComplicacoes).contains("• Avaliação oftalmológica com dilatação pupilar"))

        // Tipo 1 com menos de 5 anos: olhos, rins e pés ainda não entram, e a nota é acrescentada.
        tipo.setSelection(1)
        a.clica(R.id.btnAvaliarComplicacoes)
        // Position 1 with three years leaves no pending items and adds the note for type 1 under
        // five years.
        assertEquals("ACOMPANHAMENTO INFORMADO COMO ATUALIZADO", a.texto(R.id.txtTituloResultadoComplicacoes))
        assertTrue(a.texto(R.id.txtOrientacaoComplicacoes).contains("No diabetes tipo 1 com menos de cinco anos"))

        a.marca(R.id.checkDorPeito)
        a.clica(R.id.btnAvaliarComplicacoes)
        // Chest pain overrides the follow-up verdict and asks for urgent care.
        assertEquals("PROCURE ATENDIMENTO URGENTE", a.texto(R.id.txtTituloResultadoComplicacoes))
    }

    @Test
    fun hemoglobinaGlicadaDaMediaEstimadaEMeta() {
        val a = abrir<HemoglobinaGlicadaActivity>()
        a.clica(R.id.btnCalcularA1c)
        assertEquals("Informe a hemoglobina glicada", a.erro(R.id.editA1cAtual))

        a.digita(R.id.editA1cAtual, "8")
        a.clica(R.id.btnCalcularA1c)
        assertEquals("ACIMA DA META", a.texto(R.id.txtInterpretacao))
        // A1c 8 is above goal and maps to an estimated mean glucose of 182 mg/dL.
        assertEquals("Glicemia média estimada: 182 mg/dL", a.texto(R.id.txtGlicemiaMedia))

        a.digita(R.id.editA1cAtual, "7")
        a.clica(R.id.btnCalcularA1c)
        assertEquals("META ATINGIDA", a.texto(R.id.txtInterpretacao))
        // An A1c of exactly 7 counts as meeting the goal and gets its own message.
        assertEquals("Resultado exatamente no limite da meta.", a.texto(R.id.txtDiferencaMeta))
    }

    @Test
    fun ldlETriglicerideosContraAsMetas() {
        val a = abrir<LDLTrigliceridesActivity>()
        a.clica(R.id.btnCalcularLipideos)
        assertEquals("Informe o LDL atual", a.erro(R.id.editLdlAtual))

        a.digita(R.id.editLdlAtual, "85")
        a.digita(R.id.editTriglicerideos, "120")
        a.clica(R.id.btnCalcularLipideos)
        assertEquals("RESULTADOS FORA DAS METAS", a.texto(R.id.txtStatusGeral))
        // 85 − 70 = 15 mg/dL above the LDL goal.
        assertEquals("15 mg/dL acima da meta de 70 mg/dL.", a.texto(R.id.txtDiferencaLdl))

        a.digita(R.id.editLdlAtual, "60")
        a.clica(R.id.btnCalcularLipideos)
        assertEquals("RESULTADOS DENTRO DAS METAS", a.texto(R.id.txtStatusGeral))

        // LDL igual à meta não está na meta; triglicerídeos de 500 ou mais têm prioridade.
        a.digita(R.id.editLdlAtual, "70")
        a.clica(R.id.btnCalcularLipideos)
        assertEquals("RESULTADOS FORA DAS METAS", a.texto(R.id.txtStatusGeral))
        a.digita(R.id.editTriglicerideos, "600")
        a.clica(R.id.btnCalcularLipideos)
        assertEquals("ATENÇÃO AOS TRIGLICERÍDEOS", a.texto(R.id.txtStatusGeral))
    }
}
