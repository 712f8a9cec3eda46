/*
 * Checks the weight-loss follow-up screen against records kept as Gson JSON under
 * "historico_emagrecer_v2" in HormetPrefs. Before each test one old record from 01/01/2020 with
 * 100 kg is written. The tests can then check the saved list, the dates label and both charts
 * after saving today's entry, and the validation errors. They also check deleting through the
 * dates dialog, and sharing as text and as PDF. Confirm dialogs are pressed through continuar,
 * which also runs the main looper so the click's effects finish before the asserts.
 */
package com.example.myapplication

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.RuntimeEnvironment
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.LineDataSet
import com.google.gson.Gson
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class EmagrecimentoActivityTest {

    /**
     * The same preferences file the screen reads, so the tests can seed and inspect the stored
     * history directly.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("HormetPrefs", Context.MODE_PRIVATE)
    /**
     * Today's date in the same dd/MM/yyyy form the saved records use, used to match the new record
     * and the dates label.
     */
    private val hoje = SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR")).format(Date())

    @Before
    fun registroAnterior() {
        ServidorTeste.iniciar()
        ServidorTeste.limparCacheFileProvider()
        // The seed record has weight 100.0 and height 1.7, with no dose list. It is the baseline
        // for the 8% loss and the BMI 34,6 checked below.
        val antigo = RegistroEmagrecimento("01/01/2020", 100.0, 1.7, "Semaglutida", "Ozempic", "0,25 mg", 0.25, null, "Boa", emptyList())
        // commit writes at once, so the record is in place before the screen is built and reads
        // it.
        prefs.edit().putString("historico_emagrecer_v2", Gson().toJson(listOf(antigo))).commit()
    }

    /**
     * Each call builds a new activity, so calling it again tests that the history survives a
     * reopen.
     */
    private fun abrir() = Robolectric.buildActivity(EmagrecimentoActivity::class.java).setup().get()

    /**
     * Saves today's entry with a brand chosen from the spinner, 92 kg, height "1,70" and 37
     * clicks. The dose field stays empty.
     */
    private fun salvarHoje(activity: EmagrecimentoActivity) {
        val marcas = activity.findViewById<Spinner>(R.id.spinnerMedicacaoComercial)
        // The spinner fills later than onCreate, so the test waits for four entries before it
        // picks index 2.
        ServidorTeste.esperar { marcas.adapter.count == 4 }
        assertEquals("Wegovy - caneta 0,75 mL - 2,4 mg", marcas.adapter.getItem(2).toString())
        marcas.setSelection(2)
        activity.findViewById<EditText>(R.id.editPeso).setText("92")
        activity.findViewById<EditText>(R.id.editAltura).setText("1,70")
        activity.findViewById<EditText>(R.id.editCliques).setText("37")
        activity.findViewById<Button>(R.id.btnSalvarEvolucao).performClick()
    }

    /**
     * Presses the positive button of the latest AlertDialog and runs the main looper so its action
     * finishes. The dialog is returned in case the caller wants it.
     */
    private fun continuar(): AlertDialog {
        val dialogo = ShadowDialog.getLatestDialog() as AlertDialog
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return dialogo
    }

    @Test
    fun salvarGuardaRegistroEAtualizaDatasEGraficos() {
        val activity = abrir()
        salvarHoje(activity)

        // Reading the stored JSON back shows the new record appended after the seed one, not
        // replacing it.
        val salvos = Gson().fromJson(prefs.getString("historico_emagrecer_v2", null), Array<RegistroEmagrecimento>::class.java)
        assertEquals(2, salvos.size)
        with(salvos[1]) {
            assertEquals(hoje, data)
            assertEquals("Wegovy - caneta 0,75 mL - 2,4 mg", marcaComercial)
            assertEquals(37, cliquesRelatados)
            // Clicks were given and the mg field was left empty, so the record keeps the clicks
            // and leaves the dose in mg null.
            assertEquals(null, doseInformadaMg)
        }
        // The typed "1,70" with a comma is stored as "1.7" under its own key.
        assertEquals("1.7", prefs.getString("altura_emagrecer", null))
        // The label shows each record's date cut to dd/MM, in order, followed by a hint line that
        // the label is tappable.
        assertEquals("Registros: 01/01, ${hoje.substring(0, 5)}\nToque para gerenciar",
            activity.findViewById<TextView>(R.id.txtDatasSalvas).text.toString())
        fun pontos(id: Int) = (activity.findViewById<LineChart>(id).data.dataSets[0] as LineDataSet).entries.map { it.y }
        // The weight chart plots each record's weight in order.
        assertEquals(listOf(100f, 92f), pontos(R.id.chartPeso))
        // The percent chart shows loss relative to the first record: (100 − 92) / 100 × 100 = 8,
        // and 0 for the first record itself.
        assertEquals(listOf(0f, 8f), pontos(R.id.chartPercentual))

        // Reabrir a tela mantém o histórico.
        assertTrue(abrir().findViewById<TextView>(R.id.txtDatasSalvas).text.startsWith("Registros: 01/01, "))
    }

    @Test
    fun semPesoValidoNaoSalva() {
        val activity = abrir()
        // A dose is entered with no weight, so the weight check fires first and sets its error on
        // the weight field.
        activity.findViewById<EditText>(R.id.editDoseMg).setText("0,5")
        activity.findViewById<Button>(R.id.btnSalvarEvolucao).performClick()
        assertEquals("Informe um peso válido entre 20 e 400 kg", activity.findViewById<EditText>(R.id.editPeso).error)
        activity.findViewById<EditText>(R.id.editPeso).setText("92")
        activity.findViewById<EditText>(R.id.editAltura).setText("1,70")
        // With a valid weight and height but neither a dose nor clicks, the error moves to the
        // dose field.
        activity.findViewById<EditText>(R.id.editDoseMg).setText("")
        activity.findViewById<Button>(R.id.btnSalvarEvolucao).performClick()
        assertEquals("Registre a dose em mg ou os cliques relatados", activity.findViewById<EditText>(R.id.editDoseMg).error)
        // Neither attempt saved anything, so only the seed record is stored.
        assertEquals(1, Gson().fromJson(prefs.getString("historico_emagrecer_v2", null), Array<RegistroEmagrecimento>::class.java).size)
    }

    @Test
    fun tocarNasDatasExcluiRegistro() {
        val activity = abrir()
        // Tapping the dates label opens a list dialog. Item 0 is the only record, and continuar
        // confirms deleting it.
        activity.findViewById<TextView>(R.id.txtDatasSalvas).performClick()
        val lista = ShadowDialog.getLatestDialog() as AlertDialog
        lista.listView.performItemClick(null, 0, 0)
        continuar()
        assertEquals("Nenhum registro prévio.", activity.findViewById<TextView>(R.id.txtDatasSalvas).text.toString())
        // With no records left, the stored list is an empty JSON array and the weight chart has no
        // data.
        assertEquals("[]", prefs.getString("historico_emagrecer_v2", null))
        assertEquals(null, activity.findViewById<LineChart>(R.id.chartPeso).data)
    }

    @Test
    fun compartilharTextoEPdf() {
        val activity = abrir()
        activity.findViewById<Button>(R.id.btnCompartilhar).performClick()
        continuar()
        // The share intent is wrapped in a chooser, and the text is taken from the inner intent.
        val texto = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            .getStringExtra(Intent.EXTRA_TEXT)!!
        // 100 / 1.7² = 100 / 2.89 ≈ 34.6, written with a comma like the weight.
        assertTrue(texto.contains("01/01/2020 | Peso 100,0 kg | IMC 34,6"))

        activity.findViewById<Button>(R.id.btnPDFEmagrecimento).performClick()
        continuar()
        // The PDF is shared as a content URI from the app's FileProvider. The file itself is
        // written to the external files directory.
        val envio = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", envio.type)
        val uri = envio.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.example.myapplication.fileprovider", uri.authority)
        assertEquals("Acompanhamento_Hormet.pdf", uri.lastPathSegment)
        // The written file must begin with the PDF header, which shows a real PDF was produced.
        assertTrue(File(activity.getExternalFilesDir(null), "Acompanhamento_Hormet.pdf").readText().startsWith("%PDF"))
    }
}
