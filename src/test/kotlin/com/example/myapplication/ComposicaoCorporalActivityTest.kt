/*
 * Fills the body-composition form and checks the computed card: BMI, waist-to-height, fat and lean
 * mass, and the target-weight simulation. Expected numbers go through the same "0.0"
 * DecimalFormat, so the decimal separator follows the default locale. The second test checks the
 * field errors for a height in metres and for a target above the current weight, with the result
 * card kept hidden.
 */
package com.example.myapplication

import android.view.View
import android.widget.Button
import android.widget.EditText
import java.text.DecimalFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ComposicaoCorporalActivityTest {

    /**
     * Built when JUnit creates the test instance, which happens once per test method.
     */
    private val activity = Robolectric.buildActivity(ComposicaoCorporalActivity::class.java).setup().get()
    private fun preencher(id: Int, valor: String) = activity.findViewById<EditText>(id).setText(valor)
    private val f = DecimalFormat("0.0")

    @Test
    fun medidasDaoImcRelacaoMassasESimulacao() {
        preencher(R.id.editPesoComposicao, "80")
        preencher(R.id.editAlturaComposicao, "175")
        preencher(R.id.editCinturaComposicao, "85")
        preencher(R.id.editPercentualGordura, "25")
        preencher(R.id.editPesoMetaComposicao, "70")
        activity.findViewById<Button>(R.id.btnCalcularComposicao).performClick()

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.cardResultadoComposicao).visibility)
        // 80 / 1.75² = 26.12, shown with one decimal.
        assertEquals("IMC: ${f.format(26.12)} kg/m²\nSobrepeso", activity.texto(R.id.txtResultadoImcComposicao))
        // A waist of 85 cm is under half of 175 cm, which is 87.5.
        assertTrue(activity.texto(R.id.txtResultadoCinturaAltura).contains("Cintura menor que a metade da altura"))
        // 25% of 80 kg is 20 kg of fat, leaving 60 kg lean.
        assertEquals("Massa gorda: ${f.format(20.0)} kg (${f.format(25.0)}%)", activity.texto(R.id.txtResultadoMassaGorda))
        assertEquals("Massa livre de gordura: ${f.format(60.0)} kg", activity.texto(R.id.txtResultadoMassaLivreGordura))
        val meta = activity.texto(R.id.txtResultadoPesoMeta)
        // 80 − 70 = 10 kg, which is 12.5% of 80.
        assertTrue(meta.contains("Diferença: ${f.format(10.0)} kg (${f.format(12.5)}% do peso atual)"))
        // Keeping 60 kg lean at 70 kg leaves 10 kg of fat, and 10 / 70 = 14.29%.
        assertTrue(meta.contains("Gordura corporal: ${f.format(14.29)}%"))
    }

    @Test
    fun alturaEmMetrosOuMetaAcimaDoPesoMostramMensagemDaTela() {
        preencher(R.id.editPesoComposicao, "80")
        // "1,75" reads as a height in metres and is rejected.
        preencher(R.id.editAlturaComposicao, "1,75")
        activity.findViewById<Button>(R.id.btnCalcularComposicao).performClick()
        assertEquals("Informe a altura em centímetros", activity.findViewById<EditText>(R.id.editAlturaComposicao).error)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.cardResultadoComposicao).visibility)

        preencher(R.id.editAlturaComposicao, "175")
        // An 85 kg target is above the 80 kg current weight.
        preencher(R.id.editPesoMetaComposicao, "85")
        activity.findViewById<Button>(R.id.btnCalcularComposicao).performClick()
        assertEquals("Para emagrecimento, o peso-meta deve ser menor que o atual",
            activity.findViewById<EditText>(R.id.editPesoMetaComposicao).error)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.cardResultadoComposicao).visibility)
    }
}
