/*
 * Checks three simple screens. AjudaActivity closes from either of its two buttons. Menu7Activity
 * opens PaginaTemporaria from four buttons and closes from Voltar. PaginaTemporaria shows a
 * sentence built from its DIABETES_ORIENTACAO extra.
 */
package com.example.myapplication

import android.content.Intent
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AjudaMenu7Test {

    @Test
    fun ajudaFechaPorQualquerBotao() {
        for (id in listOf(R.id.btnVoltarAjuda, R.id.btnEntendiAjuda)) {
            // A fresh activity is built for each button, because the first click already finishes
            // the screen.
            val tela = Robolectric.buildActivity(AjudaActivity::class.java).setup().get()
            tela.findViewById<android.view.View>(id).performClick()
            assertTrue(tela.isFinishing)
        }
    }

    @Test
    fun menu7AbrePaginaTemporariaEVoltaFecha() {
        val tela = Robolectric.buildActivity(Menu7Activity::class.java).setup().get()
        for (id in listOf(R.id.btnEndoA, R.id.btnCurriculoA, R.id.btnEndoB, R.id.btnCurriculoB)) {
            tela.findViewById<Button>(id).performClick()
            // nextStartedActivity removes the intent it returns, so each click is checked against
            // its own launch and not an earlier one.
            assertEquals(PaginaTemporaria::class.java.name, shadowOf(tela).nextStartedActivity.component?.className)
        }
        tela.findViewById<Button>(R.id.btnVoltar).performClick()
        assertTrue(tela.isFinishing)
    }

    @Test
    fun paginaTemporariaMostraOTopicoEVoltaFecha() {
        // The topic arrives as the code TIPO_INSULINA in the DIABETES_ORIENTACAO extra.
        val intent = Intent(RuntimeEnvironment.getApplication(), PaginaTemporaria::class.java)
            .putExtra("DIABETES_ORIENTACAO", "TIPO_INSULINA")
        val tela = Robolectric.buildActivity(PaginaTemporaria::class.java, intent).setup().get()
        // The expected sentence shows that code as Tipo insulina inside brackets, so the screen
        // turns it into readable words before inserting it.
        assertEquals("O módulo de [Tipo insulina] estará disponível em breve no HormetApp.",
            tela.findViewById<TextView>(R.id.tvDescricaoTemporaria).text)
        tela.findViewById<Button>(R.id.btnVoltar).performClick()
        assertTrue(tela.isFinishing)
    }
}
