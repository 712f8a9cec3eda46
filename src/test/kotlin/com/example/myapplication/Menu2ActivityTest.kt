/*
 * Checks navigation in the diabetes menu and its sub-menu Menu2Activity_itens. confere clicks one
 * card, takes the next started intent off Robolectric's queue, and compares its target class and,
 * when a key is given, one string extra. The main menu opens five orientation screens, each with a
 * DIABETES_ORIENTACAO value, plus the sub-menu. The sub-menu opens two screens with META_CLINICA
 * values and the glucose history.
 */
package com.example.myapplication

import android.app.Activity
import androidx.cardview.widget.CardView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Menu2ActivityTest {

    /**
     * A null key skips the extra check, so valor is ignored in that case; a card that starts
     * nothing leaves the intent null and the call fails.
     */
    private fun confere(activity: Activity, cartao: Int, destino: Class<*>, chave: String?, valor: String?) {
        activity.findViewById<CardView>(cartao).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(destino.name, intent.component?.className)
        if (chave != null) assertEquals(valor, intent.getStringExtra(chave))
    }

    @Test
    fun cadaCartaoDoMenuDeDiabetesAbreSuaTela() {
        val menu = Robolectric.buildActivity(Menu2Activity::class.java).setup().get()
        confere(menu, R.id.cardDiagnostico, DiagnosticoDiabetesActivity::class.java, "DIABETES_ORIENTACAO", "DIAGNOSTICO_PRE_DIABETES")
        confere(menu, R.id.cardTipo1, DiabetesTipo1Activity::class.java, "DIABETES_ORIENTACAO", "TIPO_1")
        confere(menu, R.id.cardTipo2, DiabetesTipo2Activity::class.java, "DIABETES_ORIENTACAO", "TIPO_2")
        // The gestational-diabetes card is expected to send METAS_CLINICAS.
        confere(menu, R.id.cardDMG, DiabetesGestacionalActivity::class.java, "DIABETES_ORIENTACAO", "METAS_CLINICAS")
        confere(menu, R.id.cardDiabetesAlvoRegistro, Menu2Activity_itens::class.java, null, null)
        confere(menu, R.id.cardComplicacoes, ComplicacoesDiabetesActivity::class.java, "DIABETES_ORIENTACAO", "COMPLICACOES_EVITAR")

        // The sub-menu is built as its own activity, because the click above only records the
        // intent and does not start anything.
        val itens = Robolectric.buildActivity(Menu2Activity_itens::class.java).setup().get()
        confere(itens, R.id.cardLDLTriglicerides, LDLTrigliceridesActivity::class.java, "META_CLINICA", "LDL_TRIGLICERIDES")
        confere(itens, R.id.cardA1C, HemoglobinaGlicadaActivity::class.java, "META_CLINICA", "HEMOGLOBINA_GLICADA")
        confere(itens, R.id.cardGlicemiasAlvo, HistoricoGlicemiaActivity::class.java, null, null)
    }
}
