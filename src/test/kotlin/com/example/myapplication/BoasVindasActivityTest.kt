/*
 * Checks that each of the welcome screen's two cards opens a profile screen and tags it with
 * TIPO_USUARIO: MEDICO for the doctor card and PACIENTE for the patient card.
 */
package com.example.myapplication

import com.google.android.material.card.MaterialCardView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BoasVindasActivityTest {

    @Test
    fun cadaCartaoAbrePerfilComTipoUsuario() {
        val activity = Robolectric.buildActivity(BoasVindasActivity::class.java).setup().get()

        activity.findViewById<MaterialCardView>(R.id.cardSouMedico).performClick()
        // nextStartedActivity removes the intent it returns, so the second read sees only the
        // patient card's launch.
        val medico = shadowOf(activity).nextStartedActivity
        assertEquals(PerfilActivity::class.java.name, medico.component?.className)
        assertEquals("MEDICO", medico.getStringExtra("TIPO_USUARIO"))

        activity.findViewById<MaterialCardView>(R.id.cardSouPaciente).performClick()
        val paciente = shadowOf(activity).nextStartedActivity
        assertEquals(PerfilPacienteActivity::class.java.name, paciente.component?.className)
        assertEquals("PACIENTE", paciente.getStringExtra("TIPO_USUARIO"))
    }
}
