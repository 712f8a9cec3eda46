/*
 * Checks that each of the five nutrition options opens its screen with the expected extras. The
 * menu is built with ID_PACIENTE 42, every option is clicked in turn, and the started intents are
 * collected by view id before any comparison.
 */
package com.example.myapplication

import android.content.Intent
import androidx.cardview.widget.CardView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Menu3ActivityTest {

    @Test
    fun cadaOpcaoAbreSuaTela() {
        val entrada = Intent().putExtra("ID_PACIENTE", "42")
        val activity = Robolectric.buildActivity(Menu3Activity::class.java, entrada).setup().get()
        val esperadas = mapOf(
            R.id.btnNutriA to PaginaTemporaria::class.java, R.id.btnNutriB to CalculadoraNutricionalActivity::class.java,
            R.id.btnNutriC to PlanejamentoCardapioActivity::class.java, R.id.btnNutriD to CardapioPredefinidoActivity::class.java,
            R.id.btnNutriE to CardapiosSalvosActivity::class.java
        )
        // mapValues keeps the map's order, so the clicks run in the listed order and each intent
        // is taken off the queue right after its click.
        val abertas = esperadas.mapValues { (id, _) ->
            activity.findViewById<CardView>(id).performClick()
            shadowOf(activity).nextStartedActivity
        }
        esperadas.forEach { (id, classe) -> assertEquals(classe.name, abertas[id]!!.component?.className) }
        // Only option A is checked for a NUTRIÇÃO extra, and its value must be A.
        assertEquals("A", abertas[R.id.btnNutriA]!!.getStringExtra("NUTRIÇÃO"))
        // The planner and the saved menus get the extras the menu was opened with.
        assertEquals("42", abertas[R.id.btnNutriC]!!.getStringExtra("ID_PACIENTE"))
        assertEquals("42", abertas[R.id.btnNutriE]!!.getStringExtra("ID_PACIENTE"))
    }
}
