/*
 * Checks that every card and button on MainActivity starts its own screen. One activity is built
 * and taken through setup. Each view in the map is then clicked, and the next intent Robolectric
 * recorded is compared with the expected class. Only the immediate-consultation card is also
 * checked for an extra: MODO_FLUXO must be plantao.
 */
package com.example.myapplication

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun cadaCartaoEBotaoAbreSuaTela() {
        val tela = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Keys are view ids and values are the activity classes their clicks must start; because
        // this is a map, an id listed twice would keep only its last destination.
        val destinos = mapOf(
            R.id.cardCrescimento to CrescimentoInicialActivity::class.java, R.id.cardDiabetes to Menu2Activity::class.java,
            R.id.cardNutricao to Menu3Activity::class.java, R.id.cardEmagrecimento to Menu4Activity::class.java,
            R.id.cardCalculadora to Menu5Activity::class.java, R.id.cardLaboratorio to Menu6Activity::class.java,
            R.id.cardAgendarConsulta to BuscarColaboradoresActivity::class.java,
            R.id.cardConsultaImediata to ListaMedicosActivity::class.java,
            R.id.cardCrescimentoFilhos to BuscaPacienteCrescimentoActivity::class.java,
            R.id.cardEspecialistas to Menu7Activity::class.java,
            R.id.btnHistoricoConsultas to HistoricoAtendimentosActivity::class.java,
            R.id.btnSininho to AvisosActivity::class.java, R.id.btnPerfil to AtualizarCadPacienteActivity::class.java,
            R.id.btnCompartilhamento to CompartilhamentoActivity::class.java,
            R.id.btnAlterarSenha to AlterarSenhaActivity::class.java, R.id.btnAjuda to AjudaActivity::class.java)
        for ((id, destino) in destinos) {
            tela.findViewById<android.view.View>(id).performClick()
            // nextStartedActivity takes the oldest unread started intent off the shadow's queue,
            // so each click's intent is read before the next click; a click that starts nothing
            // leaves it null and the component check fails.
            val aberta = shadowOf(tela).nextStartedActivity
            assertEquals(destino.name, aberta.component?.className)
            if (id == R.id.cardConsultaImediata) assertEquals("plantao", aberta.getStringExtra("MODO_FLUXO"))
        }
    }
}
