/*
 * Checks two ways of starting AgendamentoActivity. With a doctor id and RETORNO_PREVIO true, it
 * shows a zero fee and a return-confirmation label. Without any extras, it starts the collaborator
 * search and finishes.
 */
package com.example.myapplication

import android.content.Intent
import android.widget.Button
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
class AgendamentoActivityTest {

    @Test
    fun retornoMostraValorZeroESemMedicoVoltaABusca() {
        val app = RuntimeEnvironment.getApplication()
        // ID_MEDICO is sent as an Int, converted from the String id that novoMedico returns, and
        // RETORNO_PREVIO as a Boolean.
        val retorno = Robolectric.buildActivity(AgendamentoActivity::class.java, Intent(app, AgendamentoActivity::class.java)
            .putExtra("ID_MEDICO", ServidorTeste.novoMedico().id.toInt()).putExtra("RETORNO_PREVIO", true)).setup().get()
        assertEquals("R$ 0,00", retorno.findViewById<TextView>(R.id.txtValorConsulta).text.toString())
        assertEquals("CONFIRMAR RETORNO", retorno.findViewById<Button>(R.id.btnConfirmarAgendamento).text.toString())

        // Built with no intent, so the activity has no doctor id to read.
        val semMedico = Robolectric.buildActivity(AgendamentoActivity::class.java).setup().get()
        assertEquals(BuscarColaboradoresActivity::class.java.name, shadowOf(semMedico).nextStartedActivity.component?.className)
        // isFinishing shows that it closes itself right after redirecting.
        assertTrue(semMedico.isFinishing)
    }
}
