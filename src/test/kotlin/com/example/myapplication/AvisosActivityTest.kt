/*
 * Checks the patient notices screen against bookings written straight into the Loja table, without
 * going through the scheduling screens. agendamento stores one row of defaults that a test can
 * override column by column. abrir builds the activity and returns it with its list container, and
 * cartao reads a view from one card. The tests cover a pending payment and its pay action, the
 * notices that two bookings turn into and their order, and the empty and expired-session messages.
 */
package com.example.myapplication

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.example.standin.Loja
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AvisosActivityTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    /** Stores a booking as the scheduling calls do (columns of the Loja comment); returns its id. */
    private fun agendamento(p: ServidorTeste.Paciente, m: ServidorTeste.Medico, vararg colunas: Pair<String, Any?>): Int {
        ServidorTeste.iniciar()
        // The insert runs while holding Loja's monitor, so it cannot interleave with other code
        // that synchronizes on Loja.
        return synchronized(Loja) {
            // The colunas pairs are spread after the defaults, so any key a test passes replaces
            // the default value in the map. The generated id_agendamento is read back from the
            // returned row and cast to Int.
            Loja.inserir("agendamentos", "id_agendamento", mutableMapOf("id_paciente" to p.id.toInt(), "id_medico" to m.id.toInt(),
                "tipo_consulta" to "online", "tipo_agendamento" to "primeira_consulta", "valor" to 150.0, "data" to "2026-03-02",
                "hora" to "10:00", "data_limite" to "28/02/2026", "status_pagamento" to "pendente", "status_agendamento" to "agendado",
                "comprovante" to null, "criado_em" to System.currentTimeMillis(), *colunas))["id_agendamento"] as Int
        }
    }

    private fun abrir(): Pair<AvisosActivity, LinearLayout> {
        val tela = Robolectric.buildActivity(AvisosActivity::class.java).setup().get()
        return tela to tela.findViewById(R.id.containerListaAvisos)
    }

    /**
     * Returns the view typed as TextView. Callers cast it to Button for btnItemAcao, which works
     * because Button extends TextView.
     */
    private fun LinearLayout.cartao(i: Int, id: Int) = getChildAt(i).findViewById<TextView>(id)

    @Test
    fun pagamentoPendenteTemPagarPorPixQueAbreOHistorico() {
        val p = ServidorTeste.novoPaciente()
        val id = agendamento(p, ServidorTeste.novoMedico("Dr. Paulo Reis"))
        ServidorTeste.entrarComoPaciente(ctx, p)
        val (tela, lista) = abrir()
        // One booking with the default pending status gives exactly one card.
        ServidorTeste.esperar { lista.childCount == 1 }

        assertEquals("Pagamento pendente", lista.cartao(0, R.id.txtItemStatus).text.toString())
        // The detail combines the doctor's name, the date rewritten as day/month/year, the hour,
        // the value 150.0 shown as R$ 150,00, and data_limite as stored.
        assertEquals("A consulta com Dr. Paulo Reis em 02/03/2026 às 10:00 aguarda o Pix de R$ 150,00 até 28/02/2026.",
            lista.cartao(0, R.id.txtItemDetalhes).text.toString())
        val botao = lista.cartao(0, R.id.btnItemAcao) as Button
        assertEquals("Pagar por Pix", botao.text.toString())
        botao.performClick()
        val intent = shadowOf(tela).nextStartedActivity
        assertEquals(HistoricoAtendimentosActivity::class.java.name, intent.component?.className)
        // The action passes the booking's id as ID_AGENDAMENTO, together with the
        // ABRIR_PAGAMENTO_PENDENTE flag.
        assertEquals(id, intent.getIntExtra("ID_AGENDAMENTO", 0))
        assertTrue(intent.getBooleanExtra("ABRIR_PAGAMENTO_PENDENTE", false))
    }

    @Test
    fun cadaEventoDoAgendamentoViraUmAvisoComAAcaoDoSeuStatus() {
        val p = ServidorTeste.novoPaciente()
        val m = ServidorTeste.novoMedico()
        // criado_em is epoch milliseconds taken in the system zone, so the card shows the same
        // wall-clock time it was built from.
        val criado = LocalDateTime.of(2026, 1, 5, 12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // The first booking is a paid consultation with a receipt.
        agendamento(p, m, "criado_em" to criado, "status_pagamento" to "pago", "comprovante" to byteArrayOf(1))
        // The second is of type plantao, with null data and hora and its receipt sent. Together
        // the two bookings give five notices.
        agendamento(p, m, "tipo_consulta" to "plantao", "data" to null, "hora" to null, "status_pagamento" to "comprovante_enviado",
            "comprovante" to byteArrayOf(1))
        ServidorTeste.entrarComoPaciente(ctx, p)
        val (_, lista) = abrir()
        ServidorTeste.esperar { lista.childCount == 5 }

        // Newest first: events after booking date from when the server first sees them (now), bookings from criado_em.
        assertEquals(listOf("Plantão confirmado", "Pagamento confirmado", "Comprovante enviado", "Plantão solicitado", "Consulta agendada"),
            (0 until 5).map { lista.cartao(it, R.id.txtItemStatus).text.toString() })
        // The newest card, the confirmed plantão, has its action disabled under a waiting label.
        val aguardando = lista.cartao(0, R.id.btnItemAcao) as Button
        assertEquals("AGUARDANDO CHAMADA...", aguardando.text.toString())
        assertFalse(aguardando.isEnabled)
        assertEquals("Ver consulta e pagamento", lista.cartao(1, R.id.btnItemAcao).text.toString())
        // The oldest card, Consulta agendada, takes its time from criado_em, shown as
        // day/month/year • hour:minute.
        assertEquals("05/01/2026 • 12:00", lista.cartao(4, R.id.txtItemDataHora).text.toString())
    }

    @Test
    fun semAgendamentosMostraMensagemESemSessaoMostraODetalhe() {
        val p = ServidorTeste.novoPaciente()
        ServidorTeste.entrarComoPaciente(ctx, p)
        val (vazia, _) = abrir()
        val msg = vazia.findViewById<TextView>(R.id.txtSemAvisos)
        // With no bookings, the list stays empty and the message view is made visible.
        ServidorTeste.esperar { msg.visibility == View.VISIBLE }
        assertEquals("Nenhum aviso ou notificação pendente.", msg.text.toString())

        // Only the patient's token is removed. The same message view then shows the
        // expired-session text instead.
        ctx.getSharedPreferences("HormetPrefs", Context.MODE_PRIVATE).edit().remove("API_TOKEN_PACIENTE").commit()
        val (semSessao, _) = abrir()
        val detalhe = semSessao.findViewById<TextView>(R.id.txtSemAvisos)
        ServidorTeste.esperar { detalhe.visibility == View.VISIBLE }
        assertEquals("Sessão expirada. Entre novamente.", detalhe.text.toString())
    }
}
