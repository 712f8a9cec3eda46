/*
 * Tests the nutrition diary screen: searching and adding foods through the quantity dialog, the
 * CHO and calorie totals, deleting, surviving recreation, and exporting the day as a PDF or as
 * text. Before each test a patient created through ServidorTeste is logged in, and the title and
 * shared text must carry that patient's name. The top-level helper adicionarAlimentoNutricao
 * drives the whole add flow so other test classes can reuse it. Search results arrive
 * asynchronously, so it waits for them before tapping.
 */
package com.example.myapplication

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Searches, taps the first food found and adds `qtd` in measures (or grams), through the screen's own dialog. */
fun adicionarAlimentoNutricao(search: SearchView, lista: RecyclerView, busca: String, qtd: String, gramas: Boolean = false) {
    // Passing false sets the query text without submitting it, so the results must come from the
    // screen reacting to the text change.
    search.setQuery(busca, false)
    // The list must be both filled and visible before row 0 is tapped; tapping earlier would find
    // no row.
    ServidorTeste.esperar { (lista.adapter?.itemCount ?: 0) > 0 && lista.visibility == View.VISIBLE }
    lista.linha(0).performClick()
    val dialogo = ShadowDialog.getLatestDialog() as AlertDialog
    // The grams radio is checked only when gramas is set; otherwise the dialog's default unit,
    // measures, is used.
    if (gramas) dialogo.findViewById<RadioButton>(R.id.radioGramas)!!.isChecked = true
    dialogo.findViewById<EditText>(R.id.editQuantidade)!!.setText(qtd)
    dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    // Runs ServidorTeste.esperar with an always-true condition, so pending work from the confirm
    // gets its turn before the caller reads the screen.
    ServidorTeste.esperar { true }
}


@RunWith(RobolectricTestRunner::class)
class CalculadoraNutricionalActivityTest {
    private lateinit var activity: CalculadoraNutricionalActivity

    @Before
    fun abrir() {
        ServidorTeste.entrarComoPaciente(RuntimeEnvironment.getApplication(), ServidorTeste.novoPaciente("Beatriz Lima"))
        activity = Robolectric.buildActivity(CalculadoraNutricionalActivity::class.java).setup().get()
    }

    private fun adicionarArroz(qtd: String) = adicionarAlimentoNutricao(activity.findViewById(R.id.searchAlimento),
        activity.findViewById(R.id.rvAlimentos), "arroz", qtd)

    @Test
    fun adicionarEExcluirAtualizamTotaisComNomeDoLogin() {
        // The title joins the day number with the logged-in patient's name.
        assertEquals("Dia 1 - Beatriz Lima", activity.supportActionBar?.title)
        adicionarArroz("2")  // 2 x 1 colher de sopa cheia de arroz branco: 7,0 g CHO e 32 kcal cada
        // Totals use a decimal point, with two places for grams and none for calories, unlike the
        // comma format of the clinical calculators.
        assertEquals("14.00 g", activity.texto(R.id.txtTotalCHO))
        assertEquals("64 kcal", activity.texto(R.id.txtTotalCalorias))

        val consumidos = activity.findViewById<RecyclerView>(R.id.rvConsumidos)
        assertEquals(1, consumidos.adapter!!.itemCount)
        consumidos.linha(0).findViewById<ImageButton>(R.id.btnDeletar).performClick()
        // Deleting the only item empties the consumed list and brings both totals back to zero.
        assertEquals("0.00 g", activity.texto(R.id.txtTotalCHO))
        assertEquals("0 kcal", activity.texto(R.id.txtTotalCalorias))
        assertEquals(0, consumidos.adapter!!.itemCount)
    }

    @Test
    fun pdfEscreveORelatorioEOfereceCompartilhar() {
        ServidorTeste.limparCacheFileProvider()
        adicionarArroz("1")
        activity.findViewById<Button>(R.id.btnPDF).performClick()
        val resumo = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(resumo.findViewById<TextView>(android.R.id.message)!!.text.contains("Carboidratos: 7.00g"))
        // Confirming the summary dialog writes the file and then opens a share chooser, both
        // checked below.
        resumo.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ServidorTeste.esperar { true }

        val escolha = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, escolha.action)
        val envio = escolha.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/pdf", envio.type)
        assertTrue(envio.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java).toString().endsWith("Cardapio_Nutrivia.pdf"))
        // The file sits in the app's external files directory and must not be empty.
        assertTrue(java.io.File(activity.getExternalFilesDir(null), "Cardapio_Nutrivia.pdf").length() > 0)
    }

    @Test
    fun pdfContinuaEmNovaPaginaQuandoOsItensPassamDoFim() {
        ServidorTeste.limparCacheFileProvider()
        adicionarArroz("1")
        repeat(45) {  // 46 item lines in all, one more than the first page holds
            // Tapping the first food again opens the dialog with its default quantity, which is
            // confirmed unchanged each time.
            activity.findViewById<RecyclerView>(R.id.rvAlimentos).linha(0).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            ServidorTeste.esperar { true }
        }
        activity.findViewById<Button>(R.id.btnPDF).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ServidorTeste.esperar { true }
        // Each page in the written file carries a line reading exactly "% pagina", so two such
        // lines mean the 46 items spilled onto a second page.
        assertEquals(2, java.io.File(activity.getExternalFilesDir(null), "Cardapio_Nutrivia.pdf").readLines().count { it == "% pagina" })
    }

    @Test
    fun diarioSobreviveARecriacaoDaTela() {
        val tela = Robolectric.buildActivity(CalculadoraNutricionalActivity::class.java).setup()
        adicionarAlimentoNutricao(tela.get().findViewById(R.id.searchAlimento), tela.get().findViewById(R.id.rvAlimentos), "arroz", "2")
        // recreate destroys and rebuilds the activity, so the totals and consumed list must come
        // back in the new instance.
        tela.recreate()
        assertEquals("14.00 g", tela.get().texto(R.id.txtTotalCHO))
        assertEquals(1, tela.get().findViewById<RecyclerView>(R.id.rvConsumidos).adapter!!.itemCount)
    }

    @Test
    fun whatsappEnviaOTextoDoDia() {
        adicionarArroz("1")
        activity.findViewById<Button>(R.id.btnWhatsApp).performClick()
        val envio = shadowOf(activity).nextStartedActivity
        val texto = envio.getStringExtra(Intent.EXTRA_TEXT)!!
        // The intent targets the WhatsApp package directly instead of going through a chooser.
        assertEquals("com.whatsapp", envio.`package`)
        assertTrue(texto, texto.contains("*Paciente:* Beatriz Lima") && texto.contains("• Arroz branco cozido: 7.0g CHO / 32 kcal"))
        // The text must end with the bold totals, grams first, then calories, with nothing after
        // them.
        assertTrue(texto.endsWith("*TOTAL: 7.00g CHO*\n*TOTAL: 32 kcal*"))
    }
}
