/*
 * Checks the meal planner. A food is added through the screen's adicionarAlimentoNutricao using
 * its search view and result list, and the targets and totals shown as text are compared with
 * worked values. The plan is then saved and read back from the server. salvar clicks the save
 * button and waits for a new toast, so the toast text is the reply to check. The second test walks
 * the refusals in the order the screen gives them: no weekday, then no food, then no patient.
 */
package com.example.myapplication

import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlanejamentoCardapioActivityTest {

    private fun abrir() = Robolectric.buildActivity(PlanejamentoCardapioActivity::class.java).setup().get()

    /**
     * gramas false makes qtd a count of portions and true a weight in grams, as the two tests use
     * it.
     */
    private fun PlanejamentoCardapioActivity.adicionar(busca: String, qtd: String, gramas: Boolean = false) =
        adicionarAlimentoNutricao(findViewById(R.id.searchAlimentoPlanejamento), findViewById(R.id.rvBuscaAlimentos), busca, qtd, gramas)


    private fun PlanejamentoCardapioActivity.salvar(): String {
        // The toast count is read before the click, so only a toast shown after it ends the wait;
        // the latest toast is then this save's reply.
        val antes = ShadowToast.shownToastCount()
        findViewById<Button>(R.id.btnSalvarPlano).performClick()
        ServidorTeste.esperar { ShadowToast.shownToastCount() > antes }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun alimentoMetaTotaisESalvarDevolveId() {
        // The patient is created and logged in before the screen is built, so the saved plan has a
        // patient; the second test skips this step and is refused with Paciente não informado.
        val paciente = ServidorTeste.novoPaciente()
        ServidorTeste.entrarComoPaciente(RuntimeEnvironment.getApplication(), paciente)
        val activity = abrir()
        // Index 2 is also the position of the same meal in the saved refeicoes array read below.
        activity.findViewById<Spinner>(R.id.spinnerRefeicaoPlanejada).setSelection(2)  // Almoço
        ServidorTeste.esperar { activity.texto(R.id.txtAlvoCho) == "Meta de CHO: 58,3 g" }
        activity.adicionar("feijão", "1")  // 1 concha média de feijão carioca: 19,0 g CHO, 106 kcal
        // Applying 30 replaces the default 58,3 g target, so the difference is 19,0 - 30,0 = -11,0
        // g; with lunch the only filled meal, the day total equals the meal total.
        activity.findViewById<EditText>(R.id.editMetaChoRefeicao).setText("30")
        activity.findViewById<Button>(R.id.btnAplicarMetaCho).performClick()

        assertEquals("Meta de CHO: 30,0 g", activity.texto(R.id.txtAlvoCho))
        assertEquals("CHO da refeição: 19,0 g", activity.texto(R.id.txtTotalChoRefeicao))
        assertEquals("Calorias da refeição: 106 kcal", activity.texto(R.id.txtTotalKcalRefeicao))
        assertEquals("Diferença da meta: -11,0 g", activity.texto(R.id.txtDiferencaCho))
        assertEquals("Total do dia: 19,0 g CHO | 106 kcal", activity.texto(R.id.txtTotalDia))
        assertTrue(activity.texto(R.id.txtResumoRefeicoes).contains("Almoço: 19,0/30,0 g CHO"))

        activity.findViewById<CheckBox>(R.id.checkSegunda).isChecked = true
        activity.findViewById<CheckBox>(R.id.checkQuarta).isChecked = true
        // The save toast carries the new plan's number, which the regex extracts to fetch the
        // plan; any other toast text makes find return null and the !! throw.
        val id = Regex("Cardápio salvo \\(nº (\\d+)\\)\\.").find(activity.salvar())!!.groupValues[1]
        val plano = JSONObject(ServidorTeste.get("https://nutricao.example/api/obter_cardapio.php?id_dieta_semana=$id"))
            .getJSONObject("plano")
        // The checked days are stored as one comma-separated string.
        assertEquals("segunda, quarta", plano.getString("dias_semana"))
        val almoco = plano.getJSONObject("cardapio_json").getJSONArray("refeicoes").getJSONObject(2)
        // The saved lunch keeps the applied 30 g target, not the default.
        assertEquals(30.0, almoco.getDouble("cho_alvo_g"), 0.0)
        assertEquals("Feijão carioca cozido", almoco.getJSONArray("alimentos").getJSONObject(0).getString("nome"))
    }

    @Test
    fun gramasExcluirERecusasAoSalvar() {
        val activity = abrir()  // no one logged in
        // Days are checked first, so this refusal appears even though there is also no food and no
        // patient.
        assertEquals("Marque pelo menos um dia da semana.", activity.salvar())
        activity.findViewById<CheckBox>(R.id.checkDomingo).isChecked = true
        assertEquals("Adicione pelo menos um alimento.", activity.salvar())

        // Worked value: 110 g is twice 55 g, so twice 14,3 g gives 28,6 g CHO.
        activity.adicionar("banana", "110", gramas = true)  // banana prata, 55 g = 14,3 g CHO
        assertEquals("CHO da refeição: 28,6 g", activity.texto(R.id.txtTotalChoRefeicao))
        assertEquals("Paciente não informado.", activity.salvar())

        val linha = activity.findViewById<RecyclerView>(R.id.rvItensCardapio).linha(1)
        assertEquals("110 g | 28,6 g CHO | 108 kcal", linha.findViewById<TextView>(R.id.txtItemCardapioDetalhe).text.toString())
        // Deleting the only food brings the day total back to zero CHO and zero kcal.
        linha.findViewById<ImageButton>(R.id.btnExcluirItemCardapio).performClick()
        assertEquals("Total do dia: 0,0 g CHO | 0 kcal", activity.texto(R.id.txtTotalDia))
    }
}
