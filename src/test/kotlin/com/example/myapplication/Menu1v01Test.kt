/*
 * Drives Menu1v01, the growth-history screen for one child, against data posted through
 * ServidorTeste. crianca registers a child and its visits, and abrir starts the screen with that
 * child's id and fixed personal extras. Each test then waits for the consultation counter before
 * reading rows, the chart, dialogs, toasts or the shared PDF. The tests cover the header and
 * growth-speed column, adding a visit picked from the calendar and deleting it after confirmation,
 * refusing a height that is only a separator, and exporting the record as a PDF through the
 * FileProvider.
 */
package com.example.myapplication

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.LineChart
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class Menu1v01Test {

    /**
     * Application context, used to build the launch intent in abrir.
     */
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * Base for the measurement routes; the child itself is registered in crianca under a different
     * base.
     */
    private val api = "https://api.auxoapp.example/api"

    /** A child registered through the app's call of that link, with the given visits (date, height, weight). */
    private fun crianca(vinculo: String, vararg visitas: Triple<String, Double, Double>): String {
        // ENTEADO selects the stepchild routes; any other link value, FILHO included, uses the
        // child routes, and the same choice is made again for the measurement route below.
        val rota = if (vinculo == "ENTEADO") "cadastrar_enteado" else "cadastrar_filho"
        // System.nanoTime() is appended to the name so each call registers a distinct child, yet
        // the screen is always opened with the plain name; id_filho is the only value kept from
        // the reply.
        val id = JSONObject(ServidorTeste.postJson("https://servidor.example/api/$rota.php", JSONObject()
            .put("id_responsavel", "999").put("nome", "Pedro Lima ${System.nanoTime()}").put("nascimento", "10/01/2018")
            .put("sexo", "M"))).getString("id_filho")
        val salvar = if (vinculo == "ENTEADO") "salvar_medida_enteado" else "salvar_medida_filho"
        // Visits are posted in the order given, with ISO dates; with no visits the child has an
        // empty history, which the zero-count tests rely on.
        for ((data, altura, peso) in visitas) ServidorTeste.postJson("$api/$salvar.php",
            JSONObject().put("id_filho", id).put("data_consulta", data).put("altura", altura).put("peso", peso))
        return id
    }

    /**
     * SEXO is passed as an Int and both parents' heights as Floats; the header's target height is
     * asserted against these extras, not against anything sent to the server.
     */
    private fun abrir(id: String, vinculo: String) = Robolectric.buildActivity(Menu1v01::class.java,
        Intent(ctx, Menu1v01::class.java).putExtra("ID_FILHO", id).putExtra("NOME", "Pedro Lima")
            .putExtra("DATA_NASC", "10/01/2018").putExtra("SEXO", 1).putExtra("ALT_PAI", 175f).putExtra("ALT_MAE", 162f)
            .putExtra("TIPO_VINCULO", vinculo)).setup().get()

    /**
     * Reaches a row of the history list by position through the RecyclerView linha helper.
     */
    private fun Menu1v01.linha(i: Int) = findViewById<RecyclerView>(R.id.recyclerHistoricoMedidas).linha(i)

    @Test
    fun cabecalhoConsultasComVelocidadeEGrafico() {
        // The visits are posted newest first, yet row 0 below is the 2024 visit, so the list is
        // expected in date order rather than insertion order.
        val id = crianca("FILHO", Triple("2025-01-10", 116.0, 21.0), Triple("2024-01-10", 110.0, 18.5))
        val tela = abrir(id, "FILHO")
        assertEquals("PACIENTE: PEDRO LIMA", tela.texto(R.id.txtHeaderNomePaciente))
        assertEquals("ESTATURA-ALVO: 175.0 cm", tela.texto(R.id.txtHeaderAlvo))
        assertTrue(tela.texto(R.id.txtHeaderIdade).matches(Regex("IDADE ATUAL: \\d+ anos e \\d+ meses")))

        // The counter check is handed to ServidorTeste.esperar instead of asserted at once, and
        // the row checks follow only after it passes.
        ServidorTeste.esperar { tela.texto(R.id.txtContadorConsultas) == "Consultas cadastradas: 2" }
        assertEquals("10/01/2024", tela.linha(0).findViewById<TextView>(R.id.txtData).text.toString())
        assertEquals("Inicial", tela.linha(0).findViewById<TextView>(R.id.txtVC).text.toString())
        assertEquals("116.0 cm", tela.linha(1).findViewById<TextView>(R.id.txtAltura).text.toString())
        // Growth speed between the rows: 116.0 - 110.0 cm over the one year from 10/01/2024 to
        // 10/01/2025 gives 6.0 cm/ano; the first row has no earlier visit and shows Inicial.
        assertEquals("6.0 cm/ano", tela.linha(1).findViewById<TextView>(R.id.txtVC).text.toString())

        val grafico = tela.findViewById<LineChart>(R.id.chartCrescimento)
        // The chart stays hidden until btnGerarGrafico is clicked.
        assertEquals(View.GONE, grafico.visibility)
        tela.findViewById<View>(R.id.btnGerarGrafico).performClick()
        assertEquals(View.VISIBLE, grafico.visibility)
        val series = grafico.data.dataSets
        // Three series in fixed order: a median line, the target height, and the child's own
        // heights.
        assertEquals(listOf("Mediana OMS (Z-0)", "Estatura-Alvo: 175.0 cm", "Pedro Lima"), series.map { it.label })
        // The target series is a single point at 175, while the child's series has one point per
        // visit in date order: 110, then 116.
        assertEquals(175f, series[1].entries.single().y)
        assertEquals(listOf(110f, 116f), series[2].entries.map { it.y })
    }

    @Test
    fun adicionaConsultaPeloCalendarioEExcluiAposConfirmar() {
        val id = crianca("ENTEADO", Triple("2024-01-10", 110.0, 18.5))
        val tela = abrir(id, "ENTEADO")
        ServidorTeste.esperar { tela.texto(R.id.txtContadorConsultas) == "Consultas cadastradas: 1" }

        // Clicking the date field opens a DatePickerDialog; updateDate takes a zero-based month,
        // so 6 is July and the field ends up as 10/07/2024.
        tela.findViewById<EditText>(R.id.editDataConsulta).performClick()
        val calendario = ShadowDialog.getLatestDialog() as DatePickerDialog
        calendario.updateDate(2024, 6, 10)
        calendario.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs the work posted by the dialog's button before the field is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("10/07/2024", tela.texto(R.id.editDataConsulta))
        // The height is typed with a comma as the decimal separator.
        tela.findViewById<EditText>(R.id.editAlturaAtual).setText("113,5")
        tela.findViewById<EditText>(R.id.editPesoAtual).setText("20")
        tela.findViewById<View>(R.id.btnAdicionarLista).performClick()

        ServidorTeste.esperar { tela.texto(R.id.txtContadorConsultas) == "Consultas cadastradas: 2" }
        assertEquals("Consulta Salva com Sucesso!", ShadowToast.getTextOfLatestToast())
        // A successful save clears the height field.
        assertEquals("", tela.texto(R.id.editAlturaAtual))
        // The server holds the ISO date 2024-07-10 for what the form shows as 10/07/2024; index 1
        // is the new visit, after the January one.
        val salvas = JSONArray(ServidorTeste.get("$api/buscar_medidas_enteado.php?id_filho=$id"))
        assertEquals("2024-07-10", salvas.getJSONObject(1).getString("data_consulta"))

        // Row 1 is the July visit, so its delete button asks about 10/07/2024; only the positive
        // button removes it, after which the server holds one measurement.
        tela.linha(1).findViewById<View>(R.id.btnExcluir).performClick()
        val confirmar = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Deseja apagar a consulta de 10/07/2024?", shadowOf(confirmar).message.toString())
        confirmar.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ServidorTeste.esperar { tela.texto(R.id.txtContadorConsultas) == "Consultas cadastradas: 1" }
        assertEquals(1, JSONArray(ServidorTeste.get("$api/buscar_medidas_enteado.php?id_filho=$id")).length())
    }

    @Test
    fun alturaSoComSeparadorNaoEnviaNemDerrubaATela() {
        // A child with no visits, so the counter starts at zero.
        val id = crianca("FILHO")
        val tela = abrir(id, "FILHO")
        ServidorTeste.esperar { tela.texto(R.id.txtContadorConsultas) == "Consultas cadastradas: 0" }
        tela.digita(R.id.editDataConsulta, "10/07/2024")
        // A lone comma is a separator with no digits; the test only requires that clicking add
        // returns without an exception and that nothing reaches the server.
        tela.digita(R.id.editAlturaAtual, ",")
        tela.digita(R.id.editPesoAtual, "20")
        tela.clica(R.id.btnAdicionarLista)
        assertEquals(0, JSONArray(ServidorTeste.get("$api/listar_medidas.php?id_filho=$id")).length())
    }

    @Test
    fun pdfDoProntuarioOferecidoPeloFileProvider() {
        ServidorTeste.limparCacheFileProvider()
        val vazio = abrir(crianca("FILHO"), "FILHO")
        ServidorTeste.esperar { vazio.texto(R.id.txtContadorConsultas) == "Consultas cadastradas: 0" }
        // btnCalcular exports the record; with no visits the expected result is the
        // no-consultation toast.
        vazio.findViewById<View>(R.id.btnCalcular).performClick()
        assertEquals("Nenhuma consulta cadastrada para exportação.", ShadowToast.getTextOfLatestToast())

        val tela = abrir(crianca("FILHO", Triple("2024-01-10", 110.0, 18.5), Triple("2025-01-10", 116.0, 21.0)), "FILHO")
        ServidorTeste.esperar { tela.texto(R.id.txtContadorConsultas) == "Consultas cadastradas: 2" }
        tela.findViewById<View>(R.id.btnCalcular).performClick()

        // With visits, the export starts a chooser that wraps an ACTION_SEND of application/pdf,
        // whose stream Uri uses the app's FileProvider authority.
        val escolha = shadowOf(tela).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, escolha.action)
        // getParcelableExtra without a class argument is deprecated on newer API levels; the
        // suppression silences that warning only.
        @Suppress("DEPRECATION")
        val envio = escolha.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, envio.action)
        assertEquals("application/pdf", envio.type)
        @Suppress("DEPRECATION")
        val uri = envio.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.example.myapplication.fileprovider", uri.authority)
        // The PDF is written to the app's external files directory, named after the patient with
        // spaces turned into underscores, and must begin with the %PDF signature.
        val pdf = File(tela.getExternalFilesDir(null), "Prontuario_Auxologico_Pedro_Lima.pdf")
        assertTrue(pdf.readBytes().copyOfRange(0, 4).contentEquals("%PDF".toByteArray()))
    }
}

