/*
 * Checks that each of the four exam cards of Menu6Activity opens PaginaTemporaria with the
 * matching EXAME extra, A to D, reading the next started intent after every click.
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
class Menu6ActivityTest {

    @Test
    fun cadaCartaoAbrePaginaTemporariaComSeuExame() {
        val activity = Robolectric.buildActivity(Menu6Activity::class.java).setup().get()
        mapOf(R.id.btnExameA to "A", R.id.btnExameB to "B", R.id.btnExameC to "C", R.id.btnExameD to "D")
            .forEach { (cartao, exame) ->
                activity.findViewById<CardView>(cartao).performClick()
                // All four cards start the same screen and differ only in the EXAME value.
                val intent = shadowOf(activity).nextStartedActivity
                assertEquals(PaginaTemporaria::class.java.name, intent.component?.className)
                assertEquals(exame, intent.getStringExtra("EXAME"))
            }
    }
}
