/*
 * Checks the glucose register and history screens against the salvar_glicemia API in
 * ServidorTeste. Before each test a new patient, "Rita Alves", is created and logged in, so each
 * test only sees its own readings. Readings are seeded by posting straight to the API, and the
 * screen is then checked for list order, summary numbers, charts, the period filter, delete with
 * confirmation, editing in place, PDF and WhatsApp sharing, and the missing-session case. The same
 * API's "listar" action is used to check what the server kept after each UI action.
 */
package com.example.myapplication

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.LineChart
import com.google.android.material.button.MaterialButtonToggleGroup
import java.io.File
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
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
class HistoricoGlicemiaActivityTest {
    /**
     * The only endpoint used here: "acao" chooses salvar or listar, and the patient id scopes the
     * data.
     */
    private val url = "https://api.example/api/salvar_glicemia.php"
    /**
     * Set again before each test, so lateinit is always filled when a test body runs.
     */
    private lateinit var paciente: ServidorTeste.Paciente

    @Before
    fun entrar() {
        paciente = ServidorTeste.novoPaciente("Rita Alves")
        ServidorTeste.entrarComoPaciente(RuntimeEnvironment.getApplication(), paciente)
    }

    /**
     * Dates are relative to today, so the week and month filters select the same readings whenever
     * the test runs. Empty strings are sent for the optional fields.
     */
    private fun salvar(diasAtras: Long, hora: String, momento: String, valor: Int) {
        val resposta = ServidorTeste.post(url, mapOf("acao" to "salvar", "id_paciente" to paciente.id,
            "data_registro" to LocalDate.now().minusDays(diasAtras).toString(), "hora_registro" to hora,
            "momento" to momento, "glicemia_mg_dl" to "$valor", "insulina_basal_ui" to "", "insulina_ui" to "",
            "carboidrato_g" to "", "observacoes" to ""))
        // A failed seed stops the test here, not in a later screen assert.
        assertEquals(true, JSONObject(resposta).getBoolean("ok"))
    }

    /**
     * Lists the patient's readings for a period on the server, for example "semana", newest first
     * as the checks below expect.
     */
    private fun listar(periodo: String) = JSONObject(ServidorTeste.post(url,
        mapOf("acao" to "listar", "id_paciente" to paciente.id, "periodo" to periodo))).getJSONArray("registros")

    /** Abre o histórico com três medições da semana e uma de 20 dias atrás, e espera a lista. */
    private fun historicoCarregado(): HistoricoGlicemiaActivity {
        // The 20-day-old 300 reading is outside the week, so the week list waits for exactly 3
        // rows.
        salvar(1, "20:00:00", "pre_jantar", 200)
        salvar(0, "08:00:00", "jejum", 100)
        salvar(0, "13:00:00", "pos_almoco", 150)
        salvar(20, "09:00:00", "pos_cafe", 300)
        val a = Robolectric.buildActivity(HistoricoGlicemiaActivity::class.java).setup().get()
        ServidorTeste.esperar { lista(a).adapter!!.itemCount == 3 }
        return a
    }

    /**
     * Looks up the reading list. Rows are reached with linha, from the newest reading down.
     */
    private fun lista(a: HistoricoGlicemiaActivity) = a.findViewById<RecyclerView>(R.id.rvGlicemias)

    /** Os botões dos diálogos respondem por mensagem no looper principal. */
    private fun aperta(dialogo: AlertDialog, botao: Int) {
        dialogo.getButton(botao).performClick()
        // Idling the main looper runs the dialog's button handler before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun registroComDataHoraEMomentoSalvaAMedicao() {
        val a = Robolectric.buildActivity(RegistroGlicemiaActivity::class.java).setup().get()
        a.findViewById<Button>(R.id.btnSalvarGlicemia).performClick()
        // Saving with an empty value must stop with an error on the value field before any
        // request.
        assertEquals("Insira o valor da glicemia", a.findViewById<EditText>(R.id.etGlicemia).error?.toString())

        val ontem = LocalDate.now().minusDays(1)
        a.findViewById<EditText>(R.id.etDataRegistro).performClick()
        val data = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePickerDialog months start at 0, hence monthValue − 1.
        data.updateDate(ontem.year, ontem.monthValue - 1, ontem.dayOfMonth)
        aperta(data, DialogInterface.BUTTON_POSITIVE)
        a.findViewById<EditText>(R.id.etHoraRegistro).performClick()
        val hora = ShadowDialog.getLatestDialog() as TimePickerDialog
        hora.updateTime(7, 45)
        aperta(hora, DialogInterface.BUTTON_POSITIVE)
        // The chosen time is shown zero-padded as HH:mm.
        assertEquals("07:45", a.findViewById<EditText>(R.id.etHoraRegistro).text.toString())
        // Spinner position 1 is sent as the moment "pre_cafe", as the server check below shows.
        a.findViewById<Spinner>(R.id.spMomento).setSelection(1)
        a.findViewById<EditText>(R.id.etGlicemia).setText("112")
        a.findViewById<EditText>(R.id.etInsulinaBolus).setText("4")
        a.findViewById<EditText>(R.id.etObservacoes).setText("antes do café")
        a.findViewById<Button>(R.id.btnSalvarGlicemia).performClick()
        ServidorTeste.esperar { a.isFinishing }
        assertEquals("Glicemia salva com sucesso!", ShadowToast.getTextOfLatestToast())

        // Yesterday's reading is the only one this patient has, so it is entry 0 of the week list.
        val salvo = listar("semana").getJSONObject(0)
        assertEquals(ontem.toString(), salvo.getString("data_registro"))
        // Only the start is checked, because the time is stored with seconds added.
        assertTrue(salvo.getString("hora_registro").startsWith("07:45:"))
        assertEquals("pre_cafe", salvo.getString("momento"))
        assertEquals(112, salvo.getInt("glicemia_mg_dl"))
        // The bolus field is stored as "insulina_ui", and the empty carbohydrate field is stored
        // as null.
        assertEquals(4.0, salvo.getDouble("insulina_ui"), 0.0)
        assertTrue(salvo.isNull("carboidrato_g"))
        assertEquals("antes do café", salvo.getString("observacoes"))
    }

    @Test
    fun listaMaisRecentePrimeiroComIndicadoresEGraficos() {
        val a = historicoCarregado()
        // Row 0 is today at 13:00 (150), then today at 08:00 (100), then yesterday at 20:00 (200).
        assertEquals("150 mg/dL", lista(a).linha(0).findViewById<TextView>(R.id.tvLinhaValor).text.toString())
        assertEquals("Pós-Almoço", lista(a).linha(0).findViewById<TextView>(R.id.tvLinhaMomento).text.toString())
        assertEquals("100 mg/dL", lista(a).linha(1).findViewById<TextView>(R.id.tvLinhaValor).text.toString())
        assertEquals("200 mg/dL", lista(a).linha(2).findViewById<TextView>(R.id.tvLinhaValor).text.toString())
        // Média 150, GMI 3,31 + 0,02392 × 150 = 6,9, e 2 de 3 entre 70 e 180.
        assertEquals("150", a.texto(R.id.txtMediaNativa))
        assertEquals("6.9", a.texto(R.id.txtGmiNativo))
        assertEquals("67%", a.texto(R.id.txtAlvoNativo))

        val pontos = a.findViewById<LineChart>(R.id.chartEvolucao).data.dataSets[0] as com.github.mikephil.charting.data.LineDataSet
        // Points are in time order with x in minutes from midnight: 20:00 → 1200, 08:00 → 480,
        // 13:00 → 780.
        assertEquals(listOf(1200f to 200f, 480f to 100f, 780f to 150f), pontos.entries.map { it.x to it.y })
        val barras = a.findViewById<BarChart>(R.id.chartMomentos).data.dataSets[0].entries.map { it.y }
        // Seven bars, one per meal moment. Fasting 100 falls in slot 0, post-lunch 150 in slot 3
        // and pre-dinner 200 in slot 6, and the empty moments stay at 0.
        assertEquals(listOf(100f, 0f, 0f, 150f, 0f, 0f, 200f), barras)
    }

    @Test
    fun filtroDePeriodoRecarregaALista() {
        val a = historicoCarregado()
        // Choosing the month reloads from the server and brings in the 20-day-old reading.
        a.findViewById<MaterialButtonToggleGroup>(R.id.toggleGroupPeriodo).check(R.id.btnFiltroMes)
        ServidorTeste.esperar { lista(a).adapter!!.itemCount == 4 }
        // (100 + 150 + 200 + 300) / 4 = 187.5, shown as 188.
        assertEquals("188", a.texto(R.id.txtMediaNativa))
        assertEquals("300 mg/dL", lista(a).linha(3).findViewById<TextView>(R.id.tvLinhaValor).text.toString())
    }

    @Test
    fun recarregarReusaAFilaDeRequisicoes() {
        val a = historicoCarregado()
        // Counts live Volley NetworkDispatcher threads. Each request queue starts its own
        // dispatchers, so an equal count after reloading means the screen kept its queue.
        fun filas() = Thread.getAllStackTraces().keys.count { it is com.android.volley.NetworkDispatcher }
        val antes = filas()
        a.findViewById<MaterialButtonToggleGroup>(R.id.toggleGroupPeriodo).check(R.id.btnFiltroMes)
        ServidorTeste.esperar { lista(a).adapter!!.itemCount == 4 }
        assertEquals(antes, filas())
    }

    @Test
    fun excluirPedeConfirmacaoAntes() {
        val a = historicoCarregado()
        // The row's actions icon asks first. The message names the reading being removed.
        lista(a).linha(0).findViewById<View>(R.id.ivLinhaAcoes).performClick()
        val dialogo = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(dialogo).message.toString().contains("150 mg/dL"))
        // Cancel must leave all three readings on the server.
        aperta(dialogo, DialogInterface.BUTTON_NEGATIVE)
        assertEquals(3, listar("semana").length())

        lista(a).linha(0).findViewById<View>(R.id.ivLinhaAcoes).performClick()
        // Confirming deletes row 0, the 150 reading, and the list shrinks to 2.
        aperta(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE)
        ServidorTeste.esperar { lista(a).adapter!!.itemCount == 2 }
        assertEquals("Medição removida com sucesso.", ShadowToast.getTextOfLatestToast())
        // The two readings left keep their newest-first order.
        assertEquals(listOf(100, 200), (0 until 2).map { listar("semana").getJSONObject(it).getInt("glicemia_mg_dl") })
    }

    @Test
    fun tocarNaLinhaCorrigeAMedicaoNoMesmoLugar() {
        val a = historicoCarregado()
        // Tapping a row starts the register screen, and that intent is passed on so the screen
        // opens on this reading.
        lista(a).linha(0).performClick()
        val correcao = Robolectric.buildActivity(RegistroGlicemiaActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        correcao.clica(R.id.etHoraRegistro)
        val hora = ShadowDialog.getLatestDialog() as TimePickerDialog
        hora.updateTime(13, 0)
        aperta(hora, DialogInterface.BUTTON_POSITIVE)
        // The time, the moment (position 4) and the value are all changed before saving.
        correcao.findViewById<Spinner>(R.id.spMomento).setSelection(4)
        correcao.digita(R.id.etGlicemia, "140")
        correcao.clica(R.id.btnSalvarGlicemia)
        ServidorTeste.esperar { correcao.isFinishing }

        val recarregado = Robolectric.buildActivity(HistoricoGlicemiaActivity::class.java).setup().get()
        ServidorTeste.esperar { lista(recarregado).adapter!!.itemCount == 3 }
        assertEquals("140 mg/dL", lista(recarregado).linha(0).findViewById<TextView>(R.id.tvLinhaValor).text.toString())
        // Three readings still exist and the edited one leads with 140, so the reading was updated
        // and not added.
        assertEquals(listOf(140, 100, 200), (0 until 3).map { listar("semana").getJSONObject(it).getInt("glicemia_mg_dl") })
    }

    @Test
    fun pdfEscritoEOferecidoParaCompartilhar() {
        ServidorTeste.limparCacheFileProvider()
        val a = historicoCarregado()
        // The summary dialog shows patient, period and average before any file is written.
        // Confirming it writes the PDF and starts a chooser.
        a.findViewById<Button>(R.id.btnExportarPDF).performClick()
        val resumo = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(resumo).message.toString().contains("Paciente: Rita Alves\nPeríodo Ativo: SEMANA\nMédia Geral: 150 mg/dL"))
        aperta(resumo, DialogInterface.BUTTON_POSITIVE)

        val escolha = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, escolha.action)
        val envio = escolha.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", envio.type)
        val uri = envio.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.example.myapplication.fileprovider", uri.authority)
        // The file must sit in the external files directory and begin with the PDF header.
        assertTrue(File(a.getExternalFilesDir(null), "Relatorio_Glicemias_Hormet.pdf").readText().startsWith("%PDF"))
    }

    @Test
    fun whatsAppRecebeOTextoOuCaiNoCompartilhamento() {
        val a = historicoCarregado()
        a.findViewById<Button>(R.id.btnPartilharWhats).performClick()
        val whats = shadowOf(a).nextStartedActivity
        // With no activity checks on, the intent aimed at the WhatsApp package is recorded as
        // started.
        assertEquals("com.whatsapp", whats.`package`)
        val texto = whats.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(texto.contains("*Paciente:* Rita Alves") && texto.contains("Média Glicêmica Geral: *150 mg/dL*"))

        // Sem o WhatsApp instalado, o mesmo texto vai para o seletor de apps.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        shadowOf(a.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_CHOOSER),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "android"; name = "Seletor" } })
        a.findViewById<Button>(R.id.btnPartilharWhats).performClick()
        val escolha = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, escolha.action)
        // The fallback shares the same text as the WhatsApp intent.
        assertEquals(texto, escolha.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun semSessaoMostraAvisoEFecha() {
        // Clearing HormetPrefs removes the session written in the setup, so the screen has no
        // patient to load.
        RuntimeEnvironment.getApplication().getSharedPreferences("HormetPrefs", Context.MODE_PRIVATE).edit().clear().commit()
        val a = Robolectric.buildActivity(HistoricoGlicemiaActivity::class.java).setup().get()
        assertEquals("Erro de sessão: Faça login novamente.", ShadowToast.getTextOfLatestToast())
        assertTrue(a.isFinishing)
    }
}

