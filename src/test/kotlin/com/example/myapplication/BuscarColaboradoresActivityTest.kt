/*
 * Runs one booking from start to finish across five screens: the doctor list, the doctor's
 * details, the month calendar with its slots, the checkout, and the Pix payment. Each next
 * activity is built from the intent the previous one started, read with
 * shadowOf(...).nextStartedActivity, so the screens are chained by their intents. At the end the
 * test opens the booked day again and checks that the chosen hour is no longer enabled.
 */
package com.example.myapplication

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.GridLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class BuscarColaboradoresActivityTest {

    /**
     * Every child of the grid is cast to Button, so a child of any other type throws
     * ClassCastException.
     */
    private fun botoes(grid: GridLayout) = (0 until grid.childCount).map { grid.getChildAt(it) as Button }

    @Test
    fun agendaPagaEEnviaComprovanteEOHorarioFicaOcupado() {
        // nanoTime makes this doctor's name unlike any other created during the run.
        val medico = ServidorTeste.novoMedico("Dra. Agenda ${System.nanoTime()}")
        ServidorTeste.entrarComoPaciente(RuntimeEnvironment.getApplication(), ServidorTeste.novoPaciente())

        // The list of doctors open for booking
        val busca = Robolectric.buildActivity(BuscarColaboradoresActivity::class.java).setup().get()
        val lista = busca.findViewById<RecyclerView>(R.id.rvColaboradores)
        ServidorTeste.esperar { (lista.adapter?.itemCount ?: 0) > 0 }
        // The doctor just created is expected in the last position, so the test goes there.
        val ultimo = lista.adapter!!.itemCount - 1
        lista.scrollToPosition(ultimo)
        // A RecyclerView binds only rows that are laid out, so the holder is looked up only after
        // scrolling.
        ServidorTeste.esperar { lista.findViewHolderForAdapterPosition(ultimo) != null }
        val cartao = lista.findViewHolderForAdapterPosition(ultimo)!!.itemView
        assertEquals(medico.nome, cartao.findViewById<TextView>(R.id.txtNomeMedico).text.toString())
        cartao.findViewById<Button>(R.id.btnVerAgenda).performClick()

        // The doctor's details, price and help
        val detalhes = Robolectric.buildActivity(DetalhesConsultaActivity::class.java, shadowOf(busca).nextStartedActivity).setup().get()
        assertTrue(detalhes.findViewById<TextView>(R.id.txtPrecoConsultaDetalhes).text.startsWith("R$"))
        detalhes.findViewById<Button>(R.id.btnAjudaPagamento).performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        detalhes.findViewById<Button>(R.id.btnVerHorarios).performClick()

        // The month: a highlighted day lists its slots; a slot loads the fee
        val agenda = Robolectric.buildActivity(AgendamentoActivity::class.java, shadowOf(detalhes).nextStartedActivity).setup().get()
        val dias = agenda.findViewById<GridLayout>(R.id.gridDiasCalendario)
        val status = agenda.findViewById<TextView>(R.id.statusCalendario)
        // The status leaving the loading text marks that the month's days have been answered.
        ServidorTeste.esperar { status.text.toString() != agenda.getString(R.string.agenda_carregando_datas) }
        // If no day is enabled this month, the next month is shown.
        // AgendaTeste.primeiroHorarioLivre looks at the same two months.
        if (botoes(dias).none { it.isEnabled }) {
            agenda.findViewById<ImageButton>(R.id.btnMesPosterior).performClick()
            ServidorTeste.esperar { botoes(dias).any { it.isEnabled } }
        }
        // The day is kept by its label, so the same button can be found again after the payment.
        val dia = botoes(dias).first { it.isEnabled }.text.toString()
        botoes(dias).first { it.text == dia }.performClick()
        val horarios = agenda.findViewById<GridLayout>(R.id.gridHorariosDisponiveis)
        ServidorTeste.esperar { horarios.childCount > 0 }
        // An enabled slot is free. Its text is the hour kept for the final check.
        val slot = botoes(horarios).first { it.isEnabled }
        val hora = slot.text.toString()
        slot.performClick()
        val valor = agenda.findViewById<TextView>(R.id.txtValorConsulta)
        // The fee loads after a slot is picked and is shown starting with R$.
        ServidorTeste.esperar { valor.text.startsWith("R$") }
        agenda.findViewById<Button>(R.id.btnConfirmarAgendamento).performClick()

        // Checkout: the consent enables paying, which books
        val checkout = Robolectric.buildActivity(CheckoutActivity::class.java, shadowOf(agenda).nextStartedActivity).setup().get()
        val pagar = checkout.findViewById<Button>(R.id.btnPagarCheckout)
        // Pay stays disabled until the consent box is checked.
        assertFalse(pagar.isEnabled)
        checkout.findViewById<CheckBox>(R.id.checkLgpdCfm).isChecked = true
        pagar.performClick()
        // The booking goes through the server before PagamentoActivity is started, so the test
        // waits for a started intent instead of reading it at once.
        ServidorTeste.esperar { shadowOf(checkout).peekNextStartedActivity() != null }

        // Pix: copy the code, send the receipt, see the success panel
        val pagamentoIntent = shadowOf(checkout).nextStartedActivity
        assertEquals(PagamentoActivity::class.java.name, pagamentoIntent.component?.className)
        val pagamento = Robolectric.buildActivity(PagamentoActivity::class.java, pagamentoIntent).setup().get()
        assertTrue(pagamento.findViewById<TextView>(R.id.txtDataLimitePix).text.contains("/"))
        pagamento.findViewById<Button>(R.id.btnCopiarPix).performClick()
        val clipboard = pagamento.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clipboard must hold exactly the PIX_COPIA_COLA extra that checkout passed along.
        assertEquals(pagamentoIntent.getStringExtra("PIX_COPIA_COLA"), clipboard.primaryClip!!.getItemAt(0).text.toString())
        pagamento.findViewById<Button>(R.id.btnEnviarComprovante).performClick()
        // The send button opens the file chooser, and escolherComprovante answers that request
        // with a file.
        AgendaTeste.escolherComprovante(pagamento)
        // The success panel appears only once the upload has returned.
        ServidorTeste.esperar { pagamento.findViewById<View>(R.id.layoutSucessoPix).visibility == View.VISIBLE }
        assertEquals("Comprovante Enviado!", pagamento.findViewById<TextView>(R.id.txtStatusTituloSucesso).text.toString())

        // The booked slot is taken now
        botoes(dias).first { it.text == dia }.performClick()
        ServidorTeste.esperar { horarios.childCount > 0 }
        // The booked hour is now shown disabled.
        assertFalse(botoes(horarios).first { it.text == hora }.isEnabled)
    }
}
