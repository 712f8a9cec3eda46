/*
 * Seeds saved menus through the server's save endpoint for a freshly logged-in patient, then
 * checks how the saved-menus screen lists, opens and deletes them. Each posted menu has only
 * lunch, with one rice item, on Monday and Friday, so the totals and days are known in advance.
 * The first test follows the Open button into the planner, rebuilding that activity from the
 * captured intent. The second deletes a menu through the confirmation dialog, checks that the
 * server's list is empty, and checks the loading text shown on refresh.
 */
package com.example.myapplication

import android.content.DialogInterface
import android.content.Intent
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CardapiosSalvosActivityTest {

    /** A patient logged in, with one saved menu per CHO target given (lunch: 1 escumadeira of rice). */
    private fun pacienteComCardapios(vararg alvos: Double): ServidorTeste.Paciente {
        val p = ServidorTeste.novoPaciente("Carla Dias")
        ServidorTeste.entrarComoPaciente(RuntimeEnvironment.getApplication(), p)
        for (alvo in alvos) {
            // The id embeds the target, so each posted menu gets its own item id, e.g. "a50.0".
            val arroz = JSONObject().put("id", "a$alvo").put("nome", "Arroz branco cozido").put("medida", "1 escumadeira média")
                .put("cho_g", 25.3).put("kcal", 115.0)
            val almoco = JSONObject().put("chave", "almoco").put("refeicao", "Almoço").put("cho_alvo_g", alvo)
                .put("alimentos", JSONArray().put(arroz))
            // Menus are posted before the activity is built, so its first load already sees every
            // one of them.
            ServidorTeste.postJson("https://nutricao.example/api/salvar_cardapio.php", JSONObject()
                .put("paciente", JSONObject().put("id", p.id.toInt()).put("nome", p.nome))
                .put("dias_semana", JSONArray().put("segunda").put("sexta")).put("refeicoes", JSONArray().put(almoco)))
        }
        return p
    }

    /**
     * The status line the tests wait on, since the list loads asynchronously.
     */
    private fun CardapiosSalvosActivity.status() = findViewById<TextView>(R.id.txtStatusCardapios).text.toString()

    @Test
    fun listaEAbreNoPlanejador() {
        pacienteComCardapios(50.0, 60.0)
        val activity = Robolectric.buildActivity(CardapiosSalvosActivity::class.java).setup().get()
        ServidorTeste.esperar { activity.status() == "2 cardápio(s) salvo(s)." }
        val linha = activity.findViewById<RecyclerView>(R.id.rvCardapiosSalvos).linha(0)
        // The stored days "segunda" and "sexta" show capitalised and joined with a comma.
        assertEquals("Segunda, sexta", linha.findViewById<TextView>(R.id.txtPlanoSalvoDias).text.toString())
        // Both menus hold the same single rice item, so the row totals are its 115 kcal and 25.3 g
        // whatever the target.
        assertEquals("Carla Dias | 115 kcal | 25,3 g CHO", linha.findViewById<TextView>(R.id.txtPlanoSalvoTotais).text.toString())

        linha.findViewById<Button>(R.id.btnAbrirPlanoSalvo).performClick()
        var aberta: Intent? = null
        // The planner is started only after the tap is handled, so the started intent is taken
        // inside the wait.
        ServidorTeste.esperar { aberta = shadowOf(activity).nextStartedActivity; aberta != null }
        assertEquals(PlanejamentoCardapioActivity::class.java.name, aberta!!.component?.className)
        val planejador = Robolectric.buildActivity(PlanejamentoCardapioActivity::class.java, aberta).setup().get()
        val resumo = planejador.findViewById<TextView>(R.id.txtResumoRefeicoes).text.toString()
        assertTrue(resumo, resumo.contains("Almoço: 25,3/60,0 g CHO"))  // the newest menu comes first
        assertTrue(planejador.findViewById<CheckBox>(R.id.checkSexta).isChecked)
        // Only the posted days are ticked; Tuesday was never sent.
        assertTrue(!planejador.findViewById<CheckBox>(R.id.checkTerca).isChecked)
    }

    @Test
    fun excluirRecarregaEAtualizarMostraCarregando() {
        val p = pacienteComCardapios(45.0)
        val activity = Robolectric.buildActivity(CardapiosSalvosActivity::class.java).setup().get()
        ServidorTeste.esperar { activity.status() == "1 cardápio(s) salvo(s)." }
        activity.findViewById<RecyclerView>(R.id.rvCardapiosSalvos).linha(0)
            .findViewById<ImageButton>(R.id.btnExcluirPlanoSalvo).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming the dialog's positive button deletes the menu, and the empty-state text marks
        // the finished reload.
        ServidorTeste.esperar { activity.status() == "Nenhum cardápio salvo." }
        assertEquals(0, activity.findViewById<RecyclerView>(R.id.rvCardapiosSalvos).adapter!!.itemCount)
        // Reading the list straight from the server shows that the deletion reached it, not only
        // the adapter.
        val lista = JSONObject(ServidorTeste.get("https://nutricao.example/api/listar_cardapios.php?id_paciente=${p.id}"))
        assertEquals(0, lista.getJSONArray("planos").length())

        activity.findViewById<Button>(R.id.btnAtualizarCardapios).performClick()
        // Checked right after the click, before any reload result can arrive.
        assertEquals("Carregando cardápios...", activity.status())
        ServidorTeste.esperar { activity.status() == "Nenhum cardápio salvo." }
    }
}
