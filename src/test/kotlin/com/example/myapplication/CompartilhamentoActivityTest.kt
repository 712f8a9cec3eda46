/*
 * Checks the screen where a patient grants or revokes data sharing per doctor. linha reads the
 * patient's doctor list from the connections endpoint and uses the server's order to find the
 * doctor's position. It then waits for the adapter to match the server's count and scrolls until
 * that row is bound. The tests cover toggling and reloading, the redirect to login on a missing or
 * rejected token, and a row locked by a confirmed appointment inserted straight into Loja.
 */
package com.example.myapplication

import android.content.Context
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.standin.Loja
import com.google.android.material.switchmaterial.SwitchMaterial
import org.json.JSONArray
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CompartilhamentoActivityTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * The same endpoint is read by linha and written to directly in the last test.
     */
    private val conexoes = "https://servidor.example/api/gerenciar_conexoes.php"

    private fun abrir() = Robolectric.buildActivity(CompartilhamentoActivity::class.java).setup().get()

    /** The doctor's row, once the list has loaded, scrolled into view (other tests add doctors too). */
    private fun linha(tela: CompartilhamentoActivity, p: ServidorTeste.Paciente, m: ServidorTeste.Medico): RecyclerView.ViewHolder {
        val medicos = JSONArray(ServidorTeste.get(conexoes, p.token))
        // Assumes the adapter keeps the server's order; first throws if the doctor is absent from
        // the list.
        val i = (0 until medicos.length()).first { medicos.getJSONObject(it).getString("idMedico") == m.id }
        val rv = tela.findViewById<RecyclerView>(R.id.rvMedicosConexao)
        // Matching the server's count means the screen has loaded the same list that gave the
        // index.
        ServidorTeste.esperar { rv.adapter!!.itemCount == medicos.length() }
        rv.scrollToPosition(i)
        ServidorTeste.esperar { rv.findViewHolderForAdapterPosition(i) != null }
        return rv.findViewHolderForAdapterPosition(i)!!
    }

    /**
     * The per-row switch that grants or revokes sharing.
     */
    private fun RecyclerView.ViewHolder.chave() = itemView.findViewById<SwitchMaterial>(R.id.switchCompartilhar)

    @Test
    fun chaveAutorizaERevogaEARecargaMostraOEstado() {
        val p = ServidorTeste.novoPaciente()
        val m = ServidorTeste.novoMedico("Dra. Helena Prado")
        ServidorTeste.entrarComoPaciente(ctx, p)
        val tela = abrir()
        val chave = linha(tela, p, m).chave()
        assertEquals("Dra. Helena Prado", linha(tela, p, m).itemView.findViewById<TextView>(R.id.txtNomeMed).text.toString())
        // A new doctor starts without sharing.
        assertFalse(chave.isChecked)

        chave.performClick()
        ServidorTeste.esperar { ShadowToast.getTextOfLatestToast() == "Compartilhamento autorizado." }
        // The row is looked up again on each poll, and the switch is expected to be re-enabled
        // once the request finishes.
        ServidorTeste.esperar { linha(tela, p, m).chave().isEnabled }
        assertTrue(linha(tela, p, m).chave().isChecked)

        // A fresh activity reads the state from the server again, showing that it persisted.
        val recarregada = abrir()
        val chaveNova = linha(recarregada, p, m).chave()
        assertTrue(chaveNova.isChecked)
        chaveNova.performClick()
        ServidorTeste.esperar { ShadowToast.getTextOfLatestToast() == "Compartilhamento revogado." }
        // Another fresh screen confirms that the revocation persisted.
        assertFalse(linha(abrir(), p, m).chave().isChecked)
    }

    @Test
    fun semSessaoValidaVaiParaLogin() {
        ServidorTeste.iniciar()
        val prefs = ctx.getSharedPreferences("HormetPrefs", Context.MODE_PRIVATE)
        // No token: login at once, no request sent.
        val semToken = abrir()
        // With no stored token the screen goes to PerfilPacienteActivity and finishes.
        assertEquals(PerfilPacienteActivity::class.java.name, shadowOf(semToken).nextStartedActivity.component?.className)
        assertTrue(semToken.isFinishing)

        // A well-formed token the server does not know: its 401 leads to login and drops the token.
        prefs.edit().putString("API_TOKEN_PACIENTE", "ab".repeat(32)).commit()
        // The line above stores "ab" repeated 32 times, 64 characters, with commit, so it is saved
        // before this activity starts.
        val expirada = abrir()
        ServidorTeste.esperar { expirada.isFinishing }
        assertEquals(PerfilPacienteActivity::class.java.name, shadowOf(expirada).nextStartedActivity.component?.className)
        // A default of "" makes this hold whether the key was removed or blanked.
        assertEquals("", prefs.getString("API_TOKEN_PACIENTE", ""))
    }

    @Test
    fun vinculoClinicoTravaALinhaEOServidorRecusaMudanca() {
        val p = ServidorTeste.novoPaciente()
        val m = ServidorTeste.novoMedico()
        // Locks Loja while inserting a paid, confirmed appointment that links this patient and
        // this doctor.
        synchronized(Loja) {
            Loja.inserir("agendamentos", "id_agendamento", mutableMapOf("id_paciente" to p.id.toInt(), "id_medico" to m.id.toInt(),
                "tipo_consulta" to "online", "valor" to 150.0, "data" to "2026-01-10", "hora" to "09:00",
                "status_pagamento" to "pago", "status_agendamento" to "confirmado", "criado_em" to System.currentTimeMillis()))
        }
        ServidorTeste.entrarComoPaciente(ctx, p)
        val tela = abrir()
        val linha = linha(tela, p, m)

        assertTrue(linha.chave().isChecked)
        // That appointment makes sharing appear on and locked in the row.
        assertFalse(linha.chave().isEnabled)
        assertTrue(linha.itemView.findViewById<TextView>(R.id.txtEspecialidadeMed).text.contains("vínculo de atendimento"))
        // Sending ativo=false straight to the endpoint with the patient's token is refused as
        // well, not only blocked in the UI.
        val resposta = JSONObject(ServidorTeste.postJson(conexoes, JSONObject().put("id_medico", m.id).put("ativo", false), p.token))
        assertEquals("erro", resposta.getString("status"))
    }
}
