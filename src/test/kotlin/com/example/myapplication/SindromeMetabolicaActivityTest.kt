/*
 * Robolectric tests that fill in the metabolic-syndrome form, tap the evaluate button and check
 * the waist limit, the count of components present, the result title and field errors. avaliar
 * types one fixed set of values, so only the sex picked on the spinner changes the outcome. The
 * second test leaves blood pressure and glucose empty and ticks the treatment boxes in their
 * place.
 */
package com.example.myapplication

import android.os.Looper
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SindromeMetabolicaActivityTest {

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own freshly
     * set-up activity.
     */
    private val activity = Robolectric.buildActivity(SindromeMetabolicaActivity::class.java).setup().get()
    private fun edit(id: Int) = activity.findViewById<EditText>(id)

    private fun avaliar(sexo: Int) {
        activity.findViewById<Spinner>(R.id.spinnerSexoMetabolico).setSelection(sexo)
        // Runs any selection callback queued on the main looper, so the waist limit for the chosen
        // sex is set before the form is evaluated.
        shadowOf(Looper.getMainLooper()).idle()
        edit(R.id.editCinturaMetabolica).setText("85")
        edit(R.id.editTriglicerideosMetabolico).setText("160")
        edit(R.id.editHdlMetabolico).setText("45")
        edit(R.id.editPressaoSistolica).setText("120")
        edit(R.id.editPressaoDiastolica).setText("80")
        edit(R.id.editGlicemiaJejumMetabolica).setText("95")
        activity.findViewById<Button>(R.id.btnAvaliarMetabolico).performClick()
    }

    @Test
    fun sexoDefineLimiteDaCinturaEContagem() {
        // Feminino: limite 80 e HDL < 50, então cintura, triglicerídeos e HDL contam.
        avaliar(1)
        // Pressure 120/80 and glucose 95 are counted in neither evaluation, as both asserted
        // totals show.
        assertEquals("80", edit(R.id.editLimiteCintura).text.toString())
        assertEquals("3 de 5 componentes presentes", activity.texto(R.id.txtContagemCriterios))
        assertEquals("CRITÉRIO NUMÉRICO COMPATÍVEL", activity.texto(R.id.txtTituloResultadoMetabolico))

        // Masculino: limite 90 e HDL < 40, só os triglicerídeos contam.
        avaliar(2)
        // The same activity is evaluated a second time, so this also shows the count is rebuilt
        // from the new limit and not added to the first result.
        assertEquals("90", edit(R.id.editLimiteCintura).text.toString())
        assertEquals("1 de 5 componentes presentes", activity.texto(R.id.txtContagemCriterios))
        assertEquals("MENOS DE TRÊS COMPONENTES", activity.texto(R.id.txtTituloResultadoMetabolico))
    }

    @Test
    fun tratamentoMarcadoDispensaValorEContaComponente() {
        activity.findViewById<Spinner>(R.id.spinnerSexoMetabolico).setSelection(2)
        shadowOf(Looper.getMainLooper()).idle()
        edit(R.id.editCinturaMetabolica).setText("95")
        edit(R.id.editTriglicerideosMetabolico).setText("100")
        edit(R.id.editHdlMetabolico).setText("50")
        activity.findViewById<CheckBox>(R.id.checkTratamentoPressao).isChecked = true
        activity.findViewById<CheckBox>(R.id.checkTratamentoGlicose).isChecked = true
        activity.findViewById<Button>(R.id.btnAvaliarMetabolico).performClick()
        // Waist 95 meets the male limit of 90, while triglycerides 100 and HDL 50 do not count, so
        // the other two components come from the ticked treatments.
        assertEquals("3 de 5 componentes presentes", activity.texto(R.id.txtContagemCriterios))
        assertTrue(activity.texto(R.id.txtCriteriosPresentes).contains("Pressão arterial: tratamento em uso"))

        // Sem o tratamento, o campo vazio é cobrado.
        activity.findViewById<CheckBox>(R.id.checkTratamentoGlicose).isChecked = false
        // Pressure treatment is still ticked, so only the empty glucose field is left to be
        // flagged.
        activity.findViewById<Button>(R.id.btnAvaliarMetabolico).performClick()
        assertEquals("Informe a glicemia ou marque o tratamento", edit(R.id.editGlicemiaJejumMetabolica).error)
    }
}
