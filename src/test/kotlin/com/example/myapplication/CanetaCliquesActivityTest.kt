/*
 * Drives the pen-dose screen under Robolectric and checks both its arithmetic and its sharing
 * paths. The activity is built lazily, so JUnit's @Before hook has already called
 * ServidorTeste.iniciar and limparCacheFileProvider when the first view lookup creates it. One
 * test types values into the dose field and reads the computed mg text as the input mode, pen and
 * drug class change. The other waits for presentations loaded from the server, picks one, and
 * follows it into the WhatsApp intent and the PDF shared through the FileProvider.
 */
package com.example.myapplication

import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CanetaCliquesActivityTest {

    @Before
    fun servidor() { ServidorTeste.iniciar(); ServidorTeste.limparCacheFileProvider() }

    /**
     * setup() takes the activity through create, start and resume, so its views and listeners
     * exist by the time the helpers below read them.
     */
    private val activity by lazy { Robolectric.buildActivity(CanetaCliquesActivity::class.java).setup().get() }
    private fun dose() = activity.findViewById<TextView>(R.id.txtDoseCalculada).text.toString()
    /**
     * Formats with the default locale, the same way the expected posology text is built below;
     * mg(0.5) gives "0.50 mg" where the decimal separator is a dot.
     */
    private fun mg(valor: Double) = String.format("%.2f mg", valor)
    private fun marcas(): List<String> {
        val lista = activity.findViewById<ListView>(R.id.listViewApresentacoesDb)
        // Counts zero items when no adapter is set yet, so polling on the list size waits instead
        // of throwing.
        return (0 until (lista.adapter?.count ?: 0)).map { lista.adapter.getItem(it).toString() }
    }

    @Test
    fun cliquesViramMgConformeACaneta() {
        val caneta = activity.findViewById<Spinner>(R.id.spinnerApresentacao)
        val valor = activity.findViewById<EditText>(R.id.editDoseValor)
        valor.setText("0.5")
        // In the starting mode the typed number is read as mg directly, so 0.5 shows as 0.50 mg.
        assertEquals(mg(0.5), dose())

        activity.findViewById<RadioButton>(R.id.rbCliques).isChecked = true
        valor.setText("37")
        caneta.setSelection(4)
        // The main looper is drained so the spinner's selection listener has run before the dose
        // is read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // 37 clicks on the pen at position 4 are expected to show 1.20 mg.
        assertEquals(mg(1.2), dose())
        // A caneta de 0,25 mg limita a 18 cliques.
        caneta.setSelection(0)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // With 37 still typed, the expected 18 / 74.0 ≈ 0.243 shows as "0.24 mg", so the input is
        // held at 18 clicks.
        assertEquals(mg(18 / 74.0), dose())

        activity.findViewById<RadioButton>(R.id.rbClasseB).isChecked = true
        // No looper idle follows these radio changes, so the dose text must already be updated
        // when each check runs.
        assertEquals(mg(0.6), dose())
        activity.findViewById<RadioButton>(R.id.rbTirzepatida).isChecked = true
        assertEquals(mg(2.5), dose())
    }

    @Test
    fun marcasDoServidorEntramNaReceitaPorWhatsAppEPdf() {
        ServidorTeste.esperar { marcas().size == 3 }
        // The third of the three presentations loaded for the default drug class.
        assertEquals("Wegovy caneta 0,75 mL (2,4 mg)", marcas()[2])
        activity.findViewById<RadioButton>(R.id.rbClasseB).isChecked = true
        // Selecting class B reloads the list, and the test waits until exactly two entries remain.
        ServidorTeste.esperar { marcas().size == 2 }
        assertEquals(listOf("Victoza caneta 3 mL (6 mg/mL)", "Saxenda caneta 3 mL (6 mg/mL)"), marcas())

        val lista = activity.findViewById<ListView>(R.id.listViewApresentacoesDb)
        // Item 1 is the second entry, Saxenda, which then drives the shared prescription.
        shadowOf(lista).performItemClick(1)
        assertEquals("Marca selecionada: Saxenda caneta 3 mL (6 mg/mL)", activity.findViewById<TextView>(R.id.txtMarcaSelecionada).text.toString())
        activity.findViewById<EditText>(R.id.editNomePaciente).setText("Ana Souza")

        activity.findViewById<Button>(R.id.btnWhatsApp).performClick()
        val whatsapp = shadowOf(activity).nextStartedActivity
        assertEquals("com.whatsapp", whatsapp.`package`)
        val texto = whatsapp.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(texto.contains("*Paciente:* Ana Souza"))
        // The 0.6 mg in the posology matches the class B dose checked in the first test.
        assertTrue(texto.contains("• Saxenda caneta 3 mL (6 mg/mL)\nPosologia Recomendada: Aplicar dose de ${String.format("%.2f", 0.6)} mg, SC, 1 vez ao dia."))

        activity.findViewById<Button>(R.id.btnPDF).performClick()
        // The started intent carries the share intent in EXTRA_INTENT, and that intent's
        // EXTRA_STREAM is a content Uri under the app's FileProvider authority.
        val envio = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = envio.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.example.myapplication.fileprovider", uri.authority)
        assertEquals("Prescricao_Canetas_Medclin.pdf", uri.lastPathSegment)
        // The file behind that Uri sits in the external files dir and must begin with the PDF
        // header.
        assertTrue(File(activity.getExternalFilesDir(null), "Prescricao_Canetas_Medclin.pdf").readText().startsWith("%PDF"))
    }
}
