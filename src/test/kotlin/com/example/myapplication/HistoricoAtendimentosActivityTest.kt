/*
 * Checks the patient's appointment history against ServidorTeste. The test logs a patient in and
 * creates an on-duty booking with an uploaded PDF receipt and an online first-visit booking. It
 * then opens the screen and reads its list as sections of cards. It checks the total paid, the
 * pending order, that pay opens the payment screen, that the receipt is downloaded and opened, and
 * that a cancelled booking moves to "Outras consultas". A second test checks that with no session
 * the total line leads to the patient login.
 */
package com.example.myapplication

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HistoricoAtendimentosActivityTest {

    /** Section title to the type line of each card under it, in screen order. */
    private fun secoes(container: LinearLayout): Map<String, List<View>> {
        // A linked map keeps the sections in the order their headers appear on screen.
        val secoes = linkedMapOf<String, MutableList<View>>()
        // Cards are added under the latest header seen. A card before any header would be looked
        // up under "" and getValue would throw.
        var atual = ""
        for (i in 0 until container.childCount) {
            val filho = container.getChildAt(i)
            // Any TextView child is treated as a header and starts a new, empty list. A repeated
            // header text replaces the earlier list.
            if (filho is TextView) atual = filho.text.toString().also { secoes[it] = mutableListOf() }
            else secoes.getValue(atual).add(filho)
        }
        return secoes
    }

    /**
     * Reads the type line of a card, for example one ending in "Teleconsulta" or "Plantão
     * imediato".
     */
    private fun tipo(cartao: View) = cartao.findViewById<TextView>(R.id.txtTipoAtendimento).text.toString()

    @Test
    fun agrupaPagaMostraComprovanteECancela() {
        ServidorTeste.limparCacheFileProvider()
        val app = RuntimeEnvironment.getApplication()
        val paciente = ServidorTeste.novoPaciente()
        ServidorTeste.entrarComoPaciente(app, paciente)
        val medico = ServidorTeste.novoMedico()
        // The doctor's status is set to "1" before the on-duty booking is made for that doctor.
        ServidorTeste.post("https://painel-clinico.example/api/atualizar_status.php", mapOf("id_medico" to medico.id, "status" to "1"))
        val plantao = AgendaTeste.agendar(paciente, medico.id) { put("tipo_consulta", "plantao") }.getInt("id_agendamento")
        // A multipart form with the booking id and a small PDF body. It is sent with the patient's
        // token in the X-Hormet-Session header, so this booking gets a receipt stored on the
        // server.
        val comprovante = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("sessao_app", "1").addFormDataPart("id_agendamento", plantao.toString())
            .addFormDataPart("comprovante", "c.pdf", "%PDF-1.4 teste".toByteArray().toRequestBody("application/pdf".toMediaType()))
            .build()
        OkHttpClient().newCall(Request.Builder().url("https://api.example/api/enviar_comprovante.php")
            .header("X-Hormet-Session", paciente.token).post(comprovante).build()).execute().close()
        // The online booking takes the doctor's first free slot and is marked as a first
        // consultation.
        val online = AgendaTeste.agendar(paciente, medico.id) {
            put("id_agenda", AgendaTeste.primeiroHorarioLivre(medico.id)).put("tipo_consulta", "online").put("tipo_agendamento", "primeira_consulta")
        }.getInt("id_agendamento")

        val activity = Robolectric.buildActivity(HistoricoAtendimentosActivity::class.java).setup().get()
        val container = activity.findViewById<LinearLayout>(R.id.containerListaConsultas)
        // The list fills after a request, so the test waits for its first child before reading
        // anything.
        ServidorTeste.esperar { container.childCount > 0 }
        // Neither booking counts as paid, so the total stays at R$ 0,00.
        assertEquals("Total pago: R$ 0,00", activity.findViewById<TextView>(R.id.txtTotalInvestido).text.toString())
        val pendentes = secoes(container).getValue("Pendentes")
        // The online booking must be listed before the on-duty one under "Pendentes".
        assertEquals(listOf(true, true), listOf(tipo(pendentes[0]).endsWith("Teleconsulta"), tipo(pendentes[1]).endsWith("Plantão imediato")))

        // Pay now opens the payment screen of that booking
        pendentes[0].findViewById<Button>(R.id.btnAcaoFinanceira).apply { assertEquals("Pagar agora", text.toString()) }.performClick()
        // The pay button of the online card must open the payment screen with that booking's id.
        val pagar = shadowOf(activity).nextStartedActivity
        assertEquals(PagamentoActivity::class.java.name, pagar.component?.className)
        assertEquals(online, pagar.getIntExtra("ID_AGENDAMENTO", 0))

        // The receipt is downloaded and opened
        pendentes[1].findViewById<Button>(R.id.btnAcaoFinanceira).apply { assertEquals("Ver comprovante", text.toString()) }.performClick()
        // The receipt is fetched before the viewer is started, so the test waits for the intent
        // and does not read it at once.
        ServidorTeste.esperar { shadowOf(activity).peekNextStartedActivity() != null }
        val ver = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, ver.action)
        assertEquals("application/pdf", ver.type)
        assertEquals("${app.packageName}.fileprovider", ver.data!!.authority)
        // The file name in the content URI points to a file under comprovantes in the cache
        // directory. Its bytes must equal the uploaded body exactly.
        val baixado = File(app.cacheDir, "comprovantes/${ver.data!!.lastPathSegment}")
        assertEquals("%PDF-1.4 teste", baixado.readText())

        // Cancel asks, cancels and the list comes back with it under the other consultations
        pendentes[0].findViewById<Button>(R.id.btnCancelarConsulta).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The list is rebuilt after cancelling, so the test waits for both the toast and the new
        // section before reading it.
        ServidorTeste.esperar { ShadowToast.getTextOfLatestToast() == "Consulta cancelada." && secoes(container).containsKey("Outras consultas") }
        val outras = secoes(container).getValue("Outras consultas")
        assertTrue(tipo(outras[0]).endsWith("Teleconsulta"))
        assertEquals("Cancelada", outras[0].findViewById<TextView>(R.id.txtStatusPagamento).text.toString())
    }

    @Test
    fun semSessaoOfereceEntrar() {
        // No login is done here, so the screen has no patient session.
        val activity = Robolectric.buildActivity(HistoricoAtendimentosActivity::class.java).setup().get()
        val total = activity.findViewById<TextView>(R.id.txtTotalInvestido)
        assertTrue(total.text.contains("Toque aqui para entrar"))
        total.performClick()
        val perfil = shadowOf(activity).nextStartedActivity
        assertEquals(PerfilPacienteActivity::class.java.name, perfil.component?.className)
        // ABRIR_HISTORICO asks the login screen to come back to the history after login.
        assertTrue(perfil.getBooleanExtra("ABRIR_HISTORICO", false))
    }
}
