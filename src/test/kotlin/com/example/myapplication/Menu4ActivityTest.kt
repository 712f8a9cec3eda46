/*
 * Checks that each of the four weight-loss cards on Menu4Activity starts its own screen, comparing
 * the class of the next started intent after every click.
 */
package com.example.myapplication

import androidx.cardview.widget.CardView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Menu4ActivityTest {

    @Test
    fun cadaCartaoAbreSuaTela() {
        val activity = Robolectric.buildActivity(Menu4Activity::class.java).setup().get()
        mapOf(
            R.id.btnEmagreceA to ComposicaoCorporalActivity::class.java,
            R.id.btnEmagreceB to SindromeMetabolicaActivity::class.java,
            R.id.btnEmagreceC to ExamesEmagrecimentoActivity::class.java,
            R.id.btnEmagreceD to EmagrecimentoActivity::class.java
        ).forEach { (cartao, tela) ->
            activity.findViewById<CardView>(cartao).performClick()
            // Reading the intent right after each click pairs it with that card; a card that
            // starts nothing fails here.
            assertEquals(tela.name, shadowOf(activity).nextStartedActivity.component?.className)
        }
    }
}
