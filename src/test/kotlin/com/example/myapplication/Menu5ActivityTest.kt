/*
 * Checks the grouped calculator catalogue of Menu5Activity and its search box. The helpers read
 * the catalogue as built: group titles from the gruposCalculadoras container, item views from each
 * group's list, and item titles. One test opens the BMI calculator and the pens card. The other
 * types searches and checks which groups remain, that accents and case are ignored, and when the
 * empty-state view shows.
 */
package com.example.myapplication

import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Menu5ActivityTest {

    /**
     * JUnit creates a new test-class instance for each test, so every test starts from its own
     * freshly built, unfiltered catalogue.
     */
    private val activity = Robolectric.buildActivity(Menu5Activity::class.java).setup().get()
    /**
     * A getter, so the container is looked up again on each use.
     */
    private val grupos get() = activity.findViewById<LinearLayout>(R.id.gruposCalculadoras)
    private fun titulosGrupos() = (0 until grupos.childCount).map {
        // substringBefore drops everything from the first " (" on; a title without it is kept
        // whole.
        grupos.getChildAt(it).findViewById<TextView>(R.id.tituloGrupoCalculadoras).text.toString().substringBefore(" (")
    }
    private fun itens(grupo: Int): List<View> {
        val lista = grupos.getChildAt(grupo).findViewById<LinearLayout>(R.id.listaGrupoCalculadoras)
        return (0 until lista.childCount).map { lista.getChildAt(it) }
    }
    private fun titulo(item: View) = item.findViewById<TextView>(R.id.tituloItemCalculadora).text.toString()

    @Test
    fun catalogoAgrupadoAbreCalculadoraECanetas() {
        assertEquals(listOf("Gerais", "Endocrinologia", "Emergência"), titulosGrupos())
        val imc = itens(0).first()
        assertEquals("IMC — Índice de massa corporal", titulo(imc))
        imc.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(CalculadoraActivity::class.java.name, intent.component?.className)
        assertEquals("imc", intent.getStringExtra("TIPO_CALCULO"))

        // The pens card is the first child of its own container, outside the groups, and opens
        // CanetaCliquesActivity.
        activity.findViewById<FrameLayout>(R.id.containerCanetasCalculadoras).getChildAt(0).performClick()
        assertEquals(CanetaCliquesActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun buscaIgnoraAcentos() {
        val busca = activity.findViewById<EditText>(R.id.buscaCalculadoras)
        // Typed without accents, sodio corrigido still matches Sódio corrigido pela glicemia,
        // leaving only the Emergência group, and the pens card is hidden.
        busca.setText("sodio corrigido")
        assertEquals(listOf("Emergência"), titulosGrupos())
        assertEquals(listOf("Sódio corrigido pela glicemia"), itens(0).map(::titulo))
        assertEquals(View.GONE, activity.findViewById<FrameLayout>(R.id.containerCanetasCalculadoras).getChildAt(0).visibility)

        // Upper case with an accent, ÍNDICE, matches items in two groups.
        busca.setText("ÍNDICE")
        assertEquals(listOf("Gerais", "Endocrinologia"), titulosGrupos())

        // For cliques no group remains, yet the empty-state view stays hidden; for xyz it is
        // shown.
        busca.setText("cliques")
        assertEquals(0, grupos.childCount)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.semCalculadoras).visibility)

        busca.setText("xyz")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.semCalculadoras).visibility)
    }
}
