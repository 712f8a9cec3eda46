/*
 * Tests the growth guides: target height, growth velocity, puberty, Z-score reading and when to
 * investigate. Each test opens one activity, types into fields, presses the action button and
 * reads the result card, a field error or the next activity started. One screen is reused with new
 * input to walk through several verdicts in turn. Spinner choices go through escolher, because the
 * selection callback reaches the screen through the main looper and must run before the next step.
 */
package com.example.myapplication

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The growth guides that compute on the screen alone: target height, velocity, puberty, Z-score, when to investigate. */
@RunWith(RobolectricTestRunner::class)
class CalculadorasCrescimentoTest {

    /**
     * setSelection delivers the selection through the main looper, so idling here lets the screen
     * react (for example by hiding the result card) before the test continues.
     */
    private fun Activity.escolher(spinner: Int, posicao: Int) {
        findViewById<Spinner>(spinner).setSelection(posicao)
        shadowOf(Looper.getMainLooper()).idle()
    }


    @Test
    fun alturaAlvoDaMeninaComFaixaFamiliar_eAlturaForaDaFaixa() {
        val tela = abrir<AlturaAlvoActivity>()
        tela.escolher(R.id.spinnerSexoAlturaAlvo, 1)
        tela.digita(R.id.editAlturaMae, "160")
        tela.digita(R.id.editAlturaPai, "175")
        tela.clica(R.id.btnCalcularAlturaAlvo)
        assertEquals(View.VISIBLE, tela.findViewById<View>(R.id.cardResultadoAlturaAlvo).visibility)
        assertEquals("ALTURA-ALVO PARA MENINA", tela.texto(R.id.txtTituloAlturaAlvo))
        // The expected range is 8.5 cm either side of the 161.0 cm target.
        assertEquals("161.0 cm", tela.texto(R.id.txtValorAlturaAlvo))
        assertTrue(tela.texto(R.id.txtFaixaAlturaAlvo).endsWith("152.5 a 169.5 cm"))

        tela.digita(R.id.editAlturaPai, "240")
        tela.clica(R.id.btnCalcularAlturaAlvo)
        // A father's height of 240 is outside the accepted 120 to 230 cm, so the error lands on
        // that field.
        assertEquals("Informe uma altura entre 120 e 230 cm", tela.findViewById<EditText>(R.id.editAlturaPai).error)

        tela.clica(R.id.btnLimparAlturaAlvo)
        // Clearing the form hides the result card again.
        assertEquals(View.GONE, tela.findViewById<View>(R.id.cardResultadoAlturaAlvo).visibility)
    }

    @Test
    fun velocidadeAnualComReferenciaDaFase_eDatasForaDeOrdem() {
        val tela = abrir<ComoCriancaCresceActivity>()
        // Position 4 is the phase whose reference reads 5 to 6 cm per year.
        tela.escolher(R.id.spinnerFaseCrescimento, 4)
        tela.digita(R.id.editDataPrimeiraMedida, "01/01/2024")
        tela.digita(R.id.editPrimeiraAltura, "110")
        // 2024 is a leap year, so 1 January to 29 June is 180 days.
        tela.digita(R.id.editDataSegundaMedida, "29/06/2024")
        tela.digita(R.id.editSegundaAltura, "113")
        tela.clica(R.id.btnCalcularVelocidade)
        // 3 cm in 180 days: 365.25 * 3 / 180 = 6.09 cm/year.
        assertEquals("6.1 cm/ano", tela.texto(R.id.txtVelocidadeCalculada))
        val referencia = tela.texto(R.id.txtReferenciaVelocidade)
        assertTrue(referencia.contains("5 a 6 cm por ano"))
        // The note about short intervals must not appear for a 180-day gap.
        assertTrue(!referencia.contains("intervalos curtos"))

        tela.digita(R.id.editDataSegundaMedida, "01/01/2023")
        tela.clica(R.id.btnCalcularVelocidade)
        // A second date earlier than the first is flagged on the second date field.
        assertEquals("A segunda data deve ser posterior à primeira", tela.findViewById<EditText>(R.id.editDataSegundaMedida).error)
    }

    @Test
    fun puberdadeVereditosPorIdadeESinais() {
        val tela = abrir<CrescimentoPuberdadeActivity>()
        tela.escolher(R.id.spinnerSexoPuberdade, 1)
        // Position 1 is the girl, as the summary below confirms, and choosing it must reveal the
        // menstruation checkbox.
        assertEquals(View.VISIBLE, tela.findViewById<View>(R.id.checkMenstruacaoPuberdade).visibility)
        tela.digita(R.id.editIdadeAnosPuberdade, "7")
        tela.digita(R.id.editIdadeMesesPuberdade, "6")
        tela.marca(R.id.checkSinalPrincipalPuberdade)
        tela.clica(R.id.btnAvaliarPuberdade)
        assertEquals("AVALIAÇÃO PEDIÁTRICA RECOMENDADA", tela.texto(R.id.txtTituloResultadoPuberdade))
        assertEquals("Foram informados sinais puberais em menina com 7 anos e 6 meses.", tela.texto(R.id.txtResumoResultadoPuberdade))

        // Boy of 14 with hair only: genital development missing means a possible delay.
        tela.escolher(R.id.spinnerSexoPuberdade, 2)
        // Changing the sex hides the earlier result card, so the girl's verdict does not stay on
        // screen for the boy.
        assertEquals(View.GONE, tela.findViewById<View>(R.id.cardResultadoPuberdade).visibility)
        // The main sign checked for the girl stays checked across the sex change, so it is cleared
        // here by hand.
        tela.findViewById<CheckBox>(R.id.checkSinalPrincipalPuberdade).isChecked = false
        tela.marca(R.id.checkPelosPuberdade)
        tela.digita(R.id.editIdadeAnosPuberdade, "14")
        // An empty months field is accepted; only a value outside 0 to 11 is refused, as the end
        // of the test shows.
        tela.digita(R.id.editIdadeMesesPuberdade, "")
        tela.clica(R.id.btnAvaliarPuberdade)
        assertEquals("INVESTIGAR POSSÍVEL ATRASO PUBERAL", tela.texto(R.id.txtTituloResultadoPuberdade))

        // Neurological symptoms override the age rules.
        tela.marca(R.id.checkSintomasNeurologicosPuberdade)
        tela.clica(R.id.btnAvaliarPuberdade)
        assertEquals("AVALIAÇÃO MÉDICA PRIORITÁRIA", tela.texto(R.id.txtTituloResultadoPuberdade))

        // 12 months is one past the allowed 11 and is flagged on the months field.
        tela.digita(R.id.editIdadeMesesPuberdade, "12")
        tela.clica(R.id.btnAvaliarPuberdade)
        assertEquals("Informe os meses entre 0 e 11", tela.findViewById<EditText>(R.id.editIdadeMesesPuberdade).error)
    }

    @Test
    fun escoreZDaPercentilEFaixa_eValorForaDoIntervalo() {
        val tela = abrir<CurvasCrescimentoActivity>()
        tela.escolher(R.id.spinnerIndicadorCrescimento, 4)
        // The decimal comma is accepted and the value is shown with a point and two places; −2.5
        // gives a percentile of about 0.62.
        tela.digita(R.id.editEscoreZ, "-2,5")
        tela.clica(R.id.btnInterpretarEscoreZ)
        assertEquals("IMC PARA IDADE", tela.texto(R.id.txtTituloResultadoZ))
        assertEquals("Escore-Z: -2.50\nPercentil aproximado: 0.62", tela.texto(R.id.txtPercentilAproximado))
        assertEquals("ABAIXO DA FAIXA CENTRAL", tela.texto(R.id.txtPosicaoCurva))
        assertTrue(tela.texto(R.id.txtOrientacaoCurva).contains("peso por altura e IMC por idade"))

        tela.digita(R.id.editEscoreZ, "2")
        // Exactly +2 counts as inside the central band, so the band's bounds are inclusive.
        tela.clica(R.id.btnInterpretarEscoreZ)
        assertEquals("ENTRE -2 E +2 ESCORES-Z", tela.texto(R.id.txtPosicaoCurva))

        tela.digita(R.id.editEscoreZ, "5.5")
        tela.clica(R.id.btnInterpretarEscoreZ)
        // 5.5 lies outside −5 to +5 and is refused on the Z field.
        assertEquals("Informe um valor entre -5 e +5", tela.findViewById<EditText>(R.id.editEscoreZ).error)
    }

    @Test
    fun quandoInvestigarDaVereditoEAbreOAcompanhamento() {
        val tela = abrir<QuandoInvestigarCrescimentoActivity>()
        tela.digita(R.id.editIdadeInvestigacao, "6")
        tela.clica(R.id.btnAvaliarInvestigacao)
        assertEquals("MANTENHA O ACOMPANHAMENTO", tela.texto(R.id.txtTituloInvestigacao))

        // A Z below -2 is a sign by itself; with headache or vision change it becomes priority.
        tela.digita(R.id.editEscoreZAlturaInvestigacao, "-2,4")
        // A Z of −2.4 alone turns the verdict from keeping follow-up to talking with the
        // paediatrician, and it is listed as the only sign.
        tela.clica(R.id.btnAvaliarInvestigacao)
        assertEquals("CONVERSE COM O PEDIATRA", tela.texto(R.id.txtTituloInvestigacao))
        assertEquals("Sinais informados:\n• escore-Z de altura -2.40", tela.texto(R.id.txtSinaisInvestigacao))
        tela.marca(R.id.checkCefaleiaVisao)
        tela.clica(R.id.btnAvaliarInvestigacao)
        assertEquals("AVALIAÇÃO MÉDICA PRIORITÁRIA", tela.texto(R.id.txtTituloInvestigacao))

        tela.clica(R.id.btnAbrirAcompanhamentoInvestigacao)
        // The follow-up button opens Menu1Activity.
        assertEquals(Menu1Activity::class.java.name, shadowOf(tela).nextStartedActivity.component?.className)

        tela.digita(R.id.editIdadeInvestigacao, "20")
        tela.clica(R.id.btnAvaliarInvestigacao)
        assertEquals("Informe uma idade entre 0 e 19 anos", tela.findViewById<EditText>(R.id.editIdadeInvestigacao).error)
        // With the age out of range, only the age field is flagged; the Z field, still holding
        // −2,4, shows no error.
        assertNull(tela.findViewById<EditText>(R.id.editEscoreZAlturaInvestigacao).error)
    }

    @Test
    fun quandoInvestigarRecusaEscoreZQueNaoSeLe() {
        val tela = abrir<QuandoInvestigarCrescimentoActivity>()
        tela.digita(R.id.editIdadeInvestigacao, "6")
        // The trailing comma makes the value unreadable, so it is refused with the range message
        // and no result card appears.
        tela.digita(R.id.editEscoreZAlturaInvestigacao, "-2,4,")
        tela.clica(R.id.btnAvaliarInvestigacao)
        assertEquals("Informe um escore-Z entre -6 e +5", tela.findViewById<EditText>(R.id.editEscoreZAlturaInvestigacao).error)
        assertEquals(View.GONE, tela.findViewById<View>(R.id.cardResultadoInvestigacao).visibility)
    }
}
