/*
 * Checks that NovaConsultaActivity opens with today's date in the default locale's dd/MM/yyyy
 * format and that, with no consultations, btnCalcular starts no screen.
 */
package com.example.myapplication

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NovaConsultaActivityTest {

    @Test
    fun abreComADataDeHojeESemConsultasNaoAbreORelatorio() {
        val tela = abrir<NovaConsultaActivity>()
        assertEquals(SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date()), tela.texto(R.id.editDataConsulta))
        tela.clica(R.id.btnCalcular)
        assertNull(shadowOf(tela).nextStartedActivity)
    }
}
