/*
 * Opens the growth screens in Robolectric and reads each intent they start, without running the
 * target screens. The hub test clicks every card and then the back button. The menu test clicks
 * three buttons and checks the target class and the ORIGEM and TIPO_VINCULO extras sent to the
 * growth sign-up screen.
 */
package com.example.myapplication

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The growth hub and the follow-up menu: which screen each card and button opens. */
@RunWith(RobolectricTestRunner::class)
class CrescimentoMenusTest {

    @Test
    fun hubAbreAsCincoTelasEOMenuDeAcompanhamento() {
        val hub = Robolectric.buildActivity(CrescimentoInicialActivity::class.java).setup().get()
        // mapOf keeps insertion order, so the cards are clicked from top to bottom. The last card
        // leads to the follow-up menu and not to a content screen.
        val esperado = mapOf(
            R.id.cardCrescimentoNormal to ComoCriancaCresceActivity::class.java,
            R.id.cardCurvasCrescimento to CurvasCrescimentoActivity::class.java,
            R.id.cardAlturaAlvo to AlturaAlvoActivity::class.java,
            R.id.cardPuberdade to CrescimentoPuberdadeActivity::class.java,
            R.id.cardQuandoInvestigar to QuandoInvestigarCrescimentoActivity::class.java,
            R.id.cardAcompanharCrescimento to Menu1Activity::class.java
        )
        // nextStartedActivity takes the intent off the queue, so each round reads the intent
        // started by the card it just clicked.
        for ((cartao, tela) in esperado) {
            hub.findViewById<View>(cartao).performClick()
            assertEquals(tela.name, shadowOf(hub).nextStartedActivity.component?.className)
        }
        hub.findViewById<View>(R.id.btnVoltarCrescimento).performClick()
        // The back button only has to finish the hub, with no new screen started.
        assertEquals(true, hub.isFinishing)
    }

    @Test
    fun menuAbreOCadastroNosDoisModosEALista() {
        val menu = Robolectric.buildActivity(Menu1Activity::class.java).setup().get()

        // Both sign-up buttons open the same screen. They differ only in the extras: ORIGEM
        // "GENITOR" with TIPO_VINCULO "ENTEADO", or ORIGEM "MEDICO".
        menu.findViewById<View>(R.id.btnNovoPaciente).performClick()
        val enteado = shadowOf(menu).nextStartedActivity
        assertEquals(CadastroCrescimentoActivity::class.java.name, enteado.component?.className)
        assertEquals("GENITOR", enteado.getStringExtra("ORIGEM"))
        assertEquals("ENTEADO", enteado.getStringExtra("TIPO_VINCULO"))

        menu.findViewById<View>(R.id.btnCadastrarFilho).performClick()
        val filho = shadowOf(menu).nextStartedActivity
        assertEquals(CadastroCrescimentoActivity::class.java.name, filho.component?.className)
        assertEquals("MEDICO", filho.getStringExtra("ORIGEM"))

        menu.findViewById<View>(R.id.btnPacienteCadastrado).performClick()
        assertEquals(BuscaPacienteCrescimentoActivity::class.java.name, shadowOf(menu).nextStartedActivity.component?.className)
    }
}
