/*
 * Runs the appointment checkout against the test server for a new doctor and a new patient.
 * confirmar builds CheckoutActivity with the doctor, slot and return flag, ticks the consent box
 * and taps pay. It returns the activity so callers can wait on its toasts and started intents. The
 * tests cover a return visit going to the main screen, the same slot then being refused, and a
 * doctor id sent as an Int still reaching payment.
 */
package com.example.myapplication

import android.content.Intent
import android.widget.Button
import android.widget.CheckBox
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CheckoutActivityTest {

    private fun confirmar(idMedico: String, idAgenda: Int, retorno: Boolean): CheckoutActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), CheckoutActivity::class.java)
            .putExtra("ID_MEDICO", idMedico).putExtra("ID_AGENDA", idAgenda).putExtra("RETORNO_PREVIO", retorno)
        val checkout = Robolectric.buildActivity(CheckoutActivity::class.java, intent).setup().get()
        checkout.findViewById<CheckBox>(R.id.checkLgpdCfm).isChecked = true
        checkout.findViewById<Button>(R.id.btnPagarCheckout).performClick()
        return checkout
    }

    @Test
    fun retornoVaiParaInicioEHorarioTomadoERecusado() {
        val medico = ServidorTeste.novoMedico()
        ServidorTeste.entrarComoPaciente(RuntimeEnvironment.getApplication(), ServidorTeste.novoPaciente())
        // The first slot still free for this doctor; both confirmations below target it.
        val horario = AgendaTeste.primeiroHorarioLivre(medico.id)

        val retorno = confirmar(medico.id, horario, true)
        ServidorTeste.esperar { shadowOf(retorno).peekNextStartedActivity() != null }
        // A return visit skips payment and lands on MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(retorno).nextStartedActivity.component?.className)
        assertEquals("Retorno agendado com sucesso!", ShadowToast.getTextOfLatestToast())

        val deNovo = confirmar(medico.id, horario, false)
        // The return visit already took this slot, so the second booking is refused, pay stays
        // enabled and nothing is started.
        ServidorTeste.esperar { ShadowToast.getTextOfLatestToast() == "Este horário não está mais disponível." }
        assertTrue(deNovo.findViewById<Button>(R.id.btnPagarCheckout).isEnabled)
        assertEquals(null, shadowOf(deNovo).nextStartedActivity)
    }

    @Test
    fun idDoMedicoComoInteiroAbrePagamento() {
        val medico = ServidorTeste.novoMedico()
        ServidorTeste.entrarComoPaciente(RuntimeEnvironment.getApplication(), ServidorTeste.novoPaciente())
        // ID_MEDICO goes as an Int here, unlike the String in confirmar, and no RETORNO_PREVIO
        // extra is set.
        val intent = Intent(RuntimeEnvironment.getApplication(), CheckoutActivity::class.java)
            .putExtra("ID_MEDICO", medico.id.toInt()).putExtra("ID_AGENDA", AgendaTeste.primeiroHorarioLivre(medico.id))
        val checkout = Robolectric.buildActivity(CheckoutActivity::class.java, intent).setup().get()
        checkout.findViewById<CheckBox>(R.id.checkLgpdCfm).isChecked = true
        checkout.findViewById<Button>(R.id.btnPagarCheckout).performClick()
        ServidorTeste.esperar { shadowOf(checkout).peekNextStartedActivity() != null }
        assertEquals(PagamentoActivity::class.java.name, shadowOf(checkout).nextStartedActivity.component?.className)
    }
}
