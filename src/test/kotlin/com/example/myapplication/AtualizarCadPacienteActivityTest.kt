/*
 * Covers the patient profile screen. It loads basic and clinical data for the patient in the
 * session, turns medication suggestions into removable cards, and keeps the save button disabled
 * until the reply arrives. It also handles errors for an unknown patient, a failed clinical load
 * and a failed basic save. Each test seeds the server through ServidorTeste and the session
 * through entrarComoPaciente or HormetPrefs before abrir builds the activity, since the screen
 * loads while it starts. comFalha wraps only the steps that are expected to meet a failure.
 */
package com.example.myapplication

import android.content.Context
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.time.LocalDate
import java.time.Period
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AtualizarCadPacienteActivityTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    private fun abrir() = Robolectric.buildActivity(AtualizarCadPacienteActivity::class.java).setup().get()
    /**
     * Reads the TextView with the given id from each child of the layout, in child order. Every
     * child must contain that id, or text is read on a null view and throws.
     */
    private fun LinearLayout.textos(id: Int) = (0 until childCount).map { getChildAt(it).findViewById<TextView>(id).text.toString() }

    @Test
    fun abreComDadosBasicosEClinicosEIdade() {
        val p = ServidorTeste.novoPaciente("Bia Ramos")
        // Clinical data go straight to the server before the screen opens: height 1.62, weight
        // 58.5, consent true, one disease and an empty medication list.
        ServidorTeste.postJson("https://clinica.example/api/salvar_dados_clinicos.php", JSONObject().put("id_paciente", p.id)
            .put("altura", 1.62).put("peso", 58.5).put("lgpd", true)
            .put("doencas", JSONArray().put("Asma (J45.9)")).put("medicacoes", JSONArray()))
        ServidorTeste.entrarComoPaciente(ctx, p)

        val tela = abrir()
        // Waits on a field from each load, the name from the basic data and the height from the
        // clinical data.
        ServidorTeste.esperar { tela.texto(R.id.editNomePac).isNotEmpty() && tela.texto(R.id.editAlturaPac).isNotEmpty() }

        assertEquals("Bia Ramos", tela.texto(R.id.editNomePac))
        // Phone and birth date are not set by this test, so they come with the patient that
        // novoPaciente creates. The date is shown as year-month-day.
        assertEquals("11999990000", tela.texto(R.id.editWhatsappPac))
        assertEquals("1990-05-10", tela.texto(R.id.editNascimentoPac))
        val idade = Period.between(LocalDate.of(1990, 5, 10), LocalDate.now())
        // Only whole years and months are counted. Leftover days from Period.between are dropped,
        // so the text changes only when a month boundary passes.
        assertEquals("${idade.years} anos e ${idade.months} meses", tela.texto(R.id.txtIdadeCalculadaPac))
        // Height comes back with a dot as the decimal separator.
        assertEquals("1.62", tela.texto(R.id.editAlturaPac))
        // The single seeded disease becomes exactly one card, with its text unchanged.
        assertEquals(listOf("Asma (J45.9)"), tela.findViewById<LinearLayout>(R.id.containerDoencasPerfil).textos(R.id.txtNomeDoenca))
    }

    @Test
    fun buscaListaSugestoesEEscolhaViraCartaoRemovivel() {
        ServidorTeste.entrarComoPaciente(ctx, ServidorTeste.novoPaciente())
        val tela = abrir()
        val auto = tela.findViewById<AutoCompleteTextView>(R.id.autoMedsPerfil)
        val cartoes = tela.findViewById<LinearLayout>(R.id.containerMedsPerfil)

        auto.setText("mounj")
        // Waits until the adapter holds at least one suggestion for the partial text.
        ServidorTeste.esperar { (auto.adapter?.count ?: 0) > 0 }
        assertEquals("Mounjaro (2,5 mg - caneta 0,5 mL)", auto.adapter.getItem(0))
        auto.listSelection = 0
        // Choosing suggestion 0 through performCompletion stands for the user picking the first
        // entry.
        auto.performCompletion()

        assertEquals(listOf("Mounjaro (2,5 mg - caneta 0,5 mL)"), cartoes.textos(R.id.txtNomeMedicacao))
        // After a pick, the input is cleared and the choice lives only as a card.
        assertEquals("", auto.text.toString())
        // The card's delete icon removes that card, leaving the container with no children.
        cartoes.getChildAt(0).findViewById<ImageView>(R.id.btnExcluirMedicacao).performClick()
        assertEquals(0, cartoes.childCount)
    }

    @Test
    fun salvarDevolveBotaoAtualizaNomeEReaberturaMostraODadoSalvo() {
        val p = ServidorTeste.novoPaciente("Caio Dias")
        ServidorTeste.entrarComoPaciente(ctx, p)
        val tela = abrir()
        ServidorTeste.esperar { tela.texto(R.id.editNomePac).isNotEmpty() }
        tela.findViewById<TextView>(R.id.editNomePac).text = "Caio Dias Neto"
        tela.findViewById<TextView>(R.id.editCidadePac).text = "Campinas"
        // Weight is typed with a comma as 80,5. After the reload it shows 80.5, so the comma form
        // is accepted and the value comes back with a dot.
        tela.findViewById<TextView>(R.id.editPesoPac).text = "80,5"
        val salvar = tela.findViewById<Button>(R.id.btnSalvarPac)

        salvar.performClick()
        // Read right after the click with no wait, so the button is disabled during the click
        // itself, before any reply.
        assertEquals(false, salvar.isEnabled)
        ServidorTeste.esperar { salvar.isEnabled }
        assertEquals("Perfil atualizado com sucesso!", ShadowToast.getTextOfLatestToast())
        // On success the new name is also written to NOME_PACIENTE in the preferences.
        assertEquals("Caio Dias Neto", ctx.getSharedPreferences("HormetPrefs", Context.MODE_PRIVATE).getString("NOME_PACIENTE", ""))

        // The basic update is stored before the clinical one goes out; the server holds it.
        ServidorTeste.esperar { "Caio Dias Neto" in ServidorTeste.get("https://clinica.example/api/get_dados_paciente.php?id=${p.id}") }
        // A second instance loads again from the server, so its fields show stored values and not
        // what was typed into the first screen.
        val reaberta = abrir()
        ServidorTeste.esperar { reaberta.texto(R.id.editPesoPac).isNotEmpty() && reaberta.texto(R.id.editNomePac).isNotEmpty() }
        assertEquals("Caio Dias Neto", reaberta.texto(R.id.editNomePac))
        assertEquals("Campinas", reaberta.texto(R.id.editCidadePac))
        assertEquals("80.5", reaberta.texto(R.id.editPesoPac))
        // No height was ever given for this patient, so the field reloads empty.
        assertEquals("", reaberta.texto(R.id.editAlturaPac))
    }

    @Test
    fun salvarRecusadoMostraDetalheEDevolveBotao() {
        // The server is started without creating any patient, so the id 987654 put in the session
        // matches no one.
        ServidorTeste.iniciar()
        ctx.getSharedPreferences("HormetPrefs", Context.MODE_PRIVATE).edit().putString("ID_PACIENTE", "987654")
            .putString("NOME_PACIENTE", "Antigo").commit()
        val tela = abrir()
        tela.findViewById<TextView>(R.id.editNomePac).text = "Outro"
        val salvar = tela.findViewById<Button>(R.id.btnSalvarPac)

        salvar.performClick()
        ServidorTeste.esperar { salvar.isEnabled }
        // The server's detail text comes after the Erro ao salvar: prefix.
        assertEquals("Erro ao salvar: Paciente não encontrado.", ShadowToast.getTextOfLatestToast())
        // The label returns to SALVAR once the request ends.
        assertEquals("SALVAR", salvar.text.toString())
        // A refused save leaves the stored name unchanged.
        assertEquals("Antigo", ctx.getSharedPreferences("HormetPrefs", Context.MODE_PRIVATE).getString("NOME_PACIENTE", ""))
    }

    @Test
    fun falhaAoCarregarDadosClinicosAvisaEBloqueiaSalvar() {
        ServidorTeste.entrarComoPaciente(ctx, ServidorTeste.novoPaciente())
        // Only the start-up load runs inside comFalha. The built activity is returned out of the
        // block for the checks below.
        val tela = ServidorTeste.comFalha("carregar_dados_clinicos", "500") {
            // Any toast is enough for the wait; its text is checked afterwards.
            abrir().also { ServidorTeste.esperar { ShadowToast.getTextOfLatestToast() != null } }
        }
        assertEquals("Erro ao carregar os dados do perfil. Reabra a tela para tentar novamente.", ShadowToast.getTextOfLatestToast())
        // Save stays disabled after the clinical data failed to load.
        assertEquals(false, tela.findViewById<Button>(R.id.btnSalvarPac).isEnabled)
    }

    @Test
    fun falhaAoSalvarDadosBasicosMostraErro() {
        ServidorTeste.entrarComoPaciente(ctx, ServidorTeste.novoPaciente("Davi Lopes"))
        val tela = abrir()
        ServidorTeste.esperar { tela.texto(R.id.editNomePac).isNotEmpty() }
        tela.findViewById<TextView>(R.id.editNomePac).text = "Davi Lopes Filho"
        val salvar = tela.findViewById<Button>(R.id.btnSalvarPac)

        // The data were loaded normally first; only the save runs under this failure.
        ServidorTeste.comFalha("atualizar_perfil_basico", "queda") {
            salvar.performClick()
            ServidorTeste.esperar { salvar.isEnabled }
        }
        // This failure shows a fixed connection-error text, unlike the server detail shown for a
        // refusal.
        assertEquals("Erro de conexão ao salvar.", ShadowToast.getTextOfLatestToast())
        // The name in preferences keeps its old value after the failed save.
        assertEquals("Davi Lopes", ctx.getSharedPreferences("HormetPrefs", Context.MODE_PRIVATE).getString("NOME_PACIENTE", ""))
    }

    @Test
    fun historicoAbreAtendimentos() {
        ServidorTeste.entrarComoPaciente(ctx, ServidorTeste.novoPaciente())
        val tela = abrir()
        tela.findViewById<Button>(R.id.btnHistoricoConsultasPerfil).performClick()
        // The history button's launch is read as the next started intent.
        assertEquals(HistoricoAtendimentosActivity::class.java.name, shadowOf(tela).nextStartedActivity.component?.className)
    }
}
