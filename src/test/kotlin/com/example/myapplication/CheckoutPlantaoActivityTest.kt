/*
 * Walks the on-call flow end to end. A doctor is put on duty through the status endpoint, picked
 * from the doctor list in on-call mode, confirmed at checkout and paid with a receipt upload, and
 * then the doctor's panel queue is read back. Each activity is rebuilt from the intent the
 * previous one started, so extras such as ID_AGENDAMENTO and PIX_COPIA_COLA travel between them as
 * in the app. The second test skips the status call and expects checkout to refuse the request and
 * stay usable.
 */
package com.example.myapplication

import android.content.Intent
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CheckoutPlantaoActivityTest {

    /**
     * Status "1" is the value these tests send to put a doctor on duty.
     */
    private fun plantao(medico: ServidorTeste.Medico, status: String) =
        ServidorTeste.post("https://painel-clinico.example/api/atualizar_status.php", mapOf("id_medico" to medico.id, "status" to status))

    @Test
    fun plantaoPagoEntraNaFilaDoMedico() {
        // The nano-time suffix keeps the name distinct from doctors created by other tests.
        val medico = ServidorTeste.novoMedico("Dr. Plantao ${System.nanoTime()}")
        plantao(medico, "1")
        ServidorTeste.entrarComoPaciente(RuntimeEnvironment.getApplication(), ServidorTeste.novoPaciente())

        val lista = Robolectric.buildActivity(ListaMedicosActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ListaMedicosActivity::class.java).putExtra("MODO_FLUXO", "plantao")).setup().get()
        val recycler = lista.findViewById<RecyclerView>(R.id.recyclerMedicos)
        ServidorTeste.esperar { (recycler.adapter?.itemCount ?: 0) > 0 }
        // The test takes the last row to be the doctor just created.
        val ultimo = recycler.adapter!!.itemCount - 1
        recycler.scrollToPosition(ultimo)
        // RecyclerView binds only rows near the screen, so the list is scrolled there and the
        // holder is awaited before use.
        ServidorTeste.esperar { recycler.findViewHolderForAdapterPosition(ultimo) != null }
        val cartao = recycler.findViewHolderForAdapterPosition(ultimo)!!.itemView
        assertEquals("Dr(a). ${medico.nome}", cartao.findViewById<TextView>(R.id.txtNomeMedicoItem).text.toString())
        cartao.findViewById<Button>(R.id.btnEscolherMedico).performClick()

        val checkout = Robolectric.buildActivity(CheckoutPlantaoActivity::class.java, shadowOf(lista).nextStartedActivity).setup().get()
        // The price comes from the server, and the text starts with "R$" once it has loaded.
        ServidorTeste.esperar { checkout.findViewById<TextView>(R.id.txtPrecoPlantao).text.startsWith("R$") }
        val confirmar = checkout.findViewById<Button>(R.id.btnConfirmarPlantao)
        // Confirm stays disabled until the consent box is ticked.
        assertFalse(confirmar.isEnabled)
        checkout.findViewById<CheckBox>(R.id.checkLgpd).isChecked = true
        confirmar.performClick()
        ServidorTeste.esperar { shadowOf(checkout).peekNextStartedActivity() != null }

        val pagamentoIntent = shadowOf(checkout).nextStartedActivity
        assertEquals(PagamentoPlantaoActivity::class.java.name, pagamentoIntent.component?.className)
        // Defaults to 0 when the extra is missing, which would make the queue check below fail.
        val idAgendamento = pagamentoIntent.getIntExtra("ID_AGENDAMENTO", 0)
        val pagamento = Robolectric.buildActivity(PagamentoPlantaoActivity::class.java, pagamentoIntent).setup().get()
        // The Pix copy-and-paste code shown must be the one passed in.
        assertEquals(pagamentoIntent.getStringExtra("PIX_COPIA_COLA"), pagamento.findViewById<TextView>(R.id.txtChavePixPlantao).text.toString())
        pagamento.findViewById<Button>(R.id.btnEnviarComprovantePlantao).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Sending the receipt needs the confirmation dialog accepted and then a file chosen.
        AgendaTeste.escolherComprovante(pagamento)
        ServidorTeste.esperar { shadowOf(pagamento).peekNextStartedActivity() != null }
        assertEquals(AvisosActivity::class.java.name, shadowOf(pagamento).nextStartedActivity.component?.className)

        val fila = JSONObject(ServidorTeste.get("https://painel-clinico.example/api/painel_medico_api.php?id_medico=${medico.id}"))
            .getJSONArray("pacientes_fila")
        // The new doctor's queue head is the appointment just paid.
        assertEquals(idAgendamento, fila.getJSONObject(0).getInt("id_agendamento"))
    }

    @Test
    fun medicoQueSaiuDoPlantaoRecusaASolicitacao() {
        val medico = ServidorTeste.novoMedico()
        ServidorTeste.entrarComoPaciente(RuntimeEnvironment.getApplication(), ServidorTeste.novoPaciente())
        val intent = Intent(RuntimeEnvironment.getApplication(), CheckoutPlantaoActivity::class.java)
            .putExtra("ID_MEDICO", medico.id).putExtra("NOME_MEDICO", medico.nome)
        val checkout = Robolectric.buildActivity(CheckoutPlantaoActivity::class.java, intent).setup().get()
        val confirmar = checkout.findViewById<Button>(R.id.btnConfirmarPlantao)
        checkout.findViewById<CheckBox>(R.id.checkLgpd).isChecked = true
        // The doctor was never put on duty, so the server refuses the request once confirm becomes
        // enabled and is tapped.
        ServidorTeste.esperar { confirmar.isEnabled }
        confirmar.performClick()
        ServidorTeste.esperar { ShadowToast.getTextOfLatestToast() == "Este médico não está mais de plantão." }
        // After the refusal the button is usable again and no activity has started.
        assertTrue(confirmar.isEnabled)
        assertEquals(null, shadowOf(checkout).nextStartedActivity)
    }
}
