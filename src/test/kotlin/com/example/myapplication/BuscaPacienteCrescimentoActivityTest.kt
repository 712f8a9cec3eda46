/*
 * Covers the screen that lists children under growth follow-up for the logged-in user. cadastrar
 * registers a child on the server under a given responsible id, and abrirLista builds the activity
 * and returns it with its RecyclerView. The tests check that only the session owner's children
 * appear and that a tap opens Menu1v01 with the child's id, link and sex. They also check that a
 * long press deletes after a confirmation dialog, how a failed and then a successful deletion
 * reach the screen, and that the add button passes along the role of the patient or doctor logged
 * in.
 */
package com.example.myapplication

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import android.app.AlertDialog
import android.widget.TextView

@RunWith(RobolectricTestRunner::class)
class BuscaPacienteCrescimentoActivityTest {

    private val ctx: Context = RuntimeEnvironment.getApplication()

    /**
     * rota chooses the endpoint, cadastrar_enteado or cadastrar_filho. Every child is sent with
     * the same birth date, sex M and parent heights 175 and 162. The server's id_filho is returned
     * as a String.
     */
    private fun cadastrar(rota: String, responsavel: String, nome: String): String =
        JSONObject(ServidorTeste.postJson("https://servidor.example/api/$rota.php", JSONObject()
            .put("id_responsavel", responsavel).put("nome", nome).put("nascimento", "10/01/2018").put("sexo", "M")
            .put("altura_pai_bio", 175).put("altura_mae_bio", 162))).getString("id_filho")

    private fun abrirLista(): Pair<BuscaPacienteCrescimentoActivity, RecyclerView> {
        val tela = Robolectric.buildActivity(BuscaPacienteCrescimentoActivity::class.java).setup().get()
        val lista = tela.findViewById<RecyclerView>(R.id.recyclerFilhos)
        return tela to lista
    }

    @Test
    fun listaOsFilhosDoPacienteAbreOAcompanhamentoEExcluiComConfirmacao() {
        val paciente = ServidorTeste.novoPaciente("Marta Lima")
        val outro = ServidorTeste.novoPaciente()
        ServidorTeste.entrarComoPaciente(ctx, paciente)
        val id = cadastrar("cadastrar_enteado", paciente.id, "Pedro Lima")
        cadastrar("cadastrar_filho", paciente.id, "Clara Lima")
        // A child registered under another patient, which must not appear in this list.
        cadastrar("cadastrar_enteado", outro.id, "Outra Criança")

        val (tela, lista) = abrirLista()
        // The count is two, not three, because the other patient's child is left out.
        ServidorTeste.esperar { lista.adapter!!.itemCount == 2 }
        assertEquals("Olá, Marta Lima", tela.texto(R.id.txtBemVindoGenitor))
        // Row 0 is expected to be the first child registered, the stepchild.
        val item = lista.linha(0)
        assertEquals("Pedro Lima", item.findViewById<TextView>(R.id.txtNomeFilhoItem).text.toString())
        // Birth date and sex appear as sent. The target height is not sent by cadastrar, so the
        // screen gets it from the other fields.
        assertEquals("Nasc: 10/01/2018 | Sexo: M / Alvo: 175.0 cm", item.findViewById<TextView>(R.id.txtDetalhesFilhoItem).text.toString())

        item.performClick()
        val acompanhamento = shadowOf(tela).nextStartedActivity
        assertEquals(Menu1v01::class.java.name, acompanhamento.component?.className)
        assertEquals(id, acompanhamento.getStringExtra("ID_FILHO"))
        assertEquals("ENTEADO", acompanhamento.getStringExtra("TIPO_VINCULO"))
        // Sex M arrives as the Int 1 in SEXO, and a stepchild as ENTEADO in TIPO_VINCULO.
        assertEquals(1, acompanhamento.getIntExtra("SEXO", 0))

        item.performLongClick()
        val dialogo = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // The dialog message names the child in upper case.
        assertTrue(shadowOf(dialogo).message.contains("PEDRO LIMA"))
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ServidorTeste.esperar { lista.adapter!!.itemCount == 1 }
        // Deletion is checked on the server as well. buscar_criancas now returns only the
        // biological child.
        val restantes = JSONArray(ServidorTeste.get("https://clinica.example/api/buscar_criancas.php?id_usuario=${paciente.id}&tipo_login=PACIENTE"))
        assertEquals("Clara Lima", restantes.getJSONObject(0).getString("nome"))
    }

    @Test
    fun exclusaoRecusadaAvisaOErroEAListaSoMudaNaTela() {
        val paciente = ServidorTeste.novoPaciente()
        ServidorTeste.entrarComoPaciente(ctx, paciente)
        cadastrar("cadastrar_enteado", paciente.id, "Pedro Lima")
        cadastrar("cadastrar_filho", paciente.id, "Clara Lima")
        val (_, lista) = abrirLista()
        ServidorTeste.esperar { lista.adapter!!.itemCount == 2 }
        // Long-presses row 0 and confirms the dialog, the same path as the deletion in the first
        // test.
        fun excluirPrimeiro() {
            lista.linha(0).performLongClick()
            (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }

        ServidorTeste.comFalha("atualizar_cadastro_filho", "500") {
            excluirPrimeiro()
            ServidorTeste.esperar { ShadowToast.getTextOfLatestToast() != null }
        }
        // A failed deletion raises a connection-error toast.
        assertEquals("Erro de conexão ao tentar excluir.", ShadowToast.getTextOfLatestToast())

        // The reloaded list reaches the adapter's list only on the UI thread, which the test keeps idle meanwhile.
        excluirPrimeiro()
        ServidorTeste.esperar { ShadowToast.getTextOfLatestToast() == "Paciente removido com sucesso." }
        // The one-second pause gives background work time to finish. A count still at 2 then shows
        // that the change waits for the UI thread, not for the request.
        Thread.sleep(1000)
        assertEquals(2, lista.adapter!!.itemCount)
        // Only here does the count reach 1.
        ServidorTeste.esperar { lista.adapter!!.itemCount == 1 }
    }

    @Test
    fun botaoAdicionaCriancaConformeOPapelLogado() {
        ServidorTeste.entrarComoPaciente(ctx, ServidorTeste.novoPaciente())
        val (paciente, _) = abrirLista()
        paciente.findViewById<View>(R.id.fabAddFilho).performClick()
        val cadastro = shadowOf(paciente).nextStartedActivity
        assertEquals(CadastroCrescimentoActivity::class.java.name, cadastro.component?.className)
        assertEquals("GENITOR", cadastro.getStringExtra("ORIGEM"))
        // For a patient, ID_PACIENTE is sent as the text 0, not the patient's own id.
        assertEquals("0", cadastro.getStringExtra("ID_PACIENTE"))

        // A doctor's children are the ones registered under the doctor's id (ID_MEDICO), not a patient's; accounts
        // are made until a patient's count would be the doctor's, were their ids counted apart.
        var outro = ServidorTeste.novoPaciente()
        var medico = ServidorTeste.novoMedico()
        // Patients are created until one has an id at least the doctor's. Doctors are then created
        // until the doctor's id is at least that patient's, so that both reach the same number.
        while (outro.id.toInt() < medico.id.toInt()) outro = ServidorTeste.novoPaciente()
        while (medico.id.toInt() < outro.id.toInt()) medico = ServidorTeste.novoMedico()
        // The other patient gets a child under that number, which must not appear in the doctor's
        // list.
        cadastrar("cadastrar_enteado", outro.id, "Outra Criança")
        // clear drops the patient session, so the screen has only the doctor keys and TIPO_LOGIN
        // set to MEDICO.
        ctx.getSharedPreferences("HormetPrefs", Context.MODE_PRIVATE).edit().clear()
            .putString("ID_MEDICO", medico.id).putString("NOME_MEDICO", medico.nome).putString("TIPO_LOGIN", "MEDICO").commit()
        cadastrar("cadastrar_filho", medico.id, "Lucas Prado")
        val (tela, lista) = abrirLista()
        ServidorTeste.esperar { lista.adapter!!.itemCount == 1 }
        // The greeting uses the name novoMedico gives by default, since no name was passed.
        assertEquals("Olá, Dr. Carlos Lima", tela.texto(R.id.txtBemVindoGenitor))
        assertEquals("Lucas Prado", lista.linha(0).findViewById<TextView>(R.id.txtNomeFilhoItem).text.toString())
        tela.findViewById<View>(R.id.fabAddFilho).performClick()
        val cadastroMedico = shadowOf(tela).nextStartedActivity
        assertEquals("MEDICO", cadastroMedico.getStringExtra("ORIGEM"))
        // For a doctor, the add button also sends TIPO_VINCULO set to FILHO_BIOLOGICO.
        assertEquals("FILHO_BIOLOGICO", cadastroMedico.getStringExtra("TIPO_VINCULO"))
    }
}
