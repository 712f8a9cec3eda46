/*
 * Opens the predefined-menu screen and checks the default 1200 kcal target. It then picks the
 * fourth spinner entry and waits for the 2000 kcal macros and the per-meal carbohydrate split.
 */
package com.example.myapplication

import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CardapioPredefinidoActivityTest {

    @Test
    fun cadaMetaDaSeusMacrosEChoPorRefeicao() {
        val activity = Robolectric.buildActivity(CardapioPredefinidoActivity::class.java).setup().get()
        assertEquals("1200 kcal/dia", activity.texto(R.id.txtMetaKcal))

        activity.findViewById<Spinner>(R.id.spinnerMetaCalorica).setSelection(3)
        ServidorTeste.esperar { activity.texto(R.id.txtMetaKcal) == "2000 kcal/dia" }
        // At 2000 kcal, 50% carbs is 1000 / 4 = 250 g, 30% protein is 600 / 4 = 150 g, and the
        // remaining 400 kcal / 9 gives 44.4 g fat.
        assertTrue(activity.texto(R.id.txtMetaMacros), activity.texto(R.id.txtMetaMacros).startsWith("Carboidratos: 250,0 g (50%)\nProteínas: 150,0 g (30%)\nGorduras: 44,4 g"))
        assertTrue(activity.texto(R.id.txtDistribuicaoCho).contains("Almoço: 58,3 g\nLanche da tarde: 25,0 g"))
    }
}
