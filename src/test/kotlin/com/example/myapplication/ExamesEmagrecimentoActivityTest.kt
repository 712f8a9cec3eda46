/*
 * Checks the lab-test checklist screen. Pressing generate with no conditions shows the result card
 * with a "none selected" line. Ticking diabetes and sleep apnea adds their items to the
 * conditional and non-lab sections and shows the notes section. Pressing clear hides the card and
 * unticks the boxes.
 */
package com.example.myapplication

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExamesEmagrecimentoActivityTest {

    @Test
    fun condicoesMarcadasMontamChecklist() {
        val activity = Robolectric.buildActivity(ExamesEmagrecimentoActivity::class.java).setup().get()
        val gerar = activity.findViewById<Button>(R.id.btnGerarChecklistExames)

        // With no box ticked, the conditional section still shows, with its title and a line
        // saying no condition was chosen.
        gerar.performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.cardResultadoExames).visibility)
        assertEquals("EXAMES CONDICIONAIS\nNenhuma condição adicional foi selecionada.", activity.texto(R.id.txtExamesCondicionais))

        activity.findViewById<CheckBox>(R.id.checkDiabetesExames).isChecked = true
        activity.findViewById<CheckBox>(R.id.checkApneiaExames).isChecked = true
        // The result is rebuilt on each press, so the same button is pressed again after ticking
        // the boxes.
        gerar.performClick()
        assertTrue(activity.texto(R.id.txtExamesCondicionais).contains("• Relação albumina/creatinina urinária"))
        assertTrue(activity.texto(R.id.txtAvaliacoesNaoLaboratoriais).contains("• Estudo do sono quando indicado"))
        assertTrue(activity.texto(R.id.txtOrientacaoExames).startsWith("OBSERVAÇÕES"))

        // Clear must reset the checkboxes as well as hide the result card.
        activity.findViewById<Button>(R.id.btnLimparChecklistExames).performClick()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.cardResultadoExames).visibility)
        assertEquals(false, activity.findViewById<CheckBox>(R.id.checkDiabetesExames).isChecked)
    }
}
