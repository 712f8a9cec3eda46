/*
 * Checks the doctor's panel. The first test creates a doctor and a patient through ServidorTeste,
 * inserts a duty appointment for today straight into Loja, and stores the doctor's id and name in
 * HormetPrefs before building the screen. It then checks the offline status, the name, today's
 * count and the patient queue. It also checks that the duty button switches the status to active
 * and its label to end duty. The second test clicks the panel's cards and compares each started
 * screen.
 */
package com.example.myapplication

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.standin.Loja
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PainelMedicoActivityTest {

    @Test
    fun mostraMedicoPlantaoContagemEFilaEAlternaPlantao() {
        val medico = ServidorTeste.novoMedico("Dr. Paulo Reis")
        val paciente = ServidorTeste.novoPaciente("Lucas Alves")
        // The insert runs inside synchronized(Loja), so it cannot interleave with other code that
        // locks on the same object.
        synchronized(Loja) {
            // The ids are stored as Ints although the helpers hand them back as Strings, and the
            // date is today's ISO date from LocalDate.now(), matching the count of 1 expected
            // below.
            Loja.inserir("agendamentos", "id_agendamento", mutableMapOf("id_paciente" to paciente.id.toInt(),
                "id_medico" to medico.id.toInt(), "tipo_consulta" to "plantao", "data" to LocalDate.now().toString(),
                "status_agendamento" to "aguardando", "comprovante" to byteArrayOf(1)))
        }
        // commit writes the preferences synchronously, so they are in place before the activity is
        // built.
        RuntimeEnvironment.getApplication().getSharedPreferences("HormetPrefs", Context.MODE_PRIVATE).edit()
            .putString("ID_MEDICO", medico.id).putString("NOME_MEDICO", medico.nome).commit()

        val tela = Robolectric.buildActivity(PainelMedicoActivity::class.java).setup().get()
        val status = tela.findViewById<TextView>(R.id.txtStatusTexto)
        // The panel is expected to start as Offline; the later checks run only once that status is
        // shown.
        ServidorTeste.esperar { status.text == "Offline" }
        assertEquals("Dr. Paulo Reis", tela.findViewById<TextView>(R.id.txtNomeMedicoPainel).text)
        assertEquals("Consultas agendadas hoje: 1", tela.findViewById<TextView>(R.id.txtResumoConsultasAgenda).text)
        val fila = tela.findViewById<RecyclerView>(R.id.rvPacientesPainelMedico)
        assertEquals(View.VISIBLE, fila.visibility)
        assertEquals("Lucas Alves", fila.linha(0).findViewById<TextView>(R.id.txtConteudoConsulta).text)

        // From Offline, a click on btnSairPlantao is expected to turn the status into Plantão
        // Ativo and relabel the button ENCERRAR PLANTÃO.
        tela.findViewById<Button>(R.id.btnSairPlantao).performClick()
        ServidorTeste.esperar { status.text == "Plantão Ativo" }
        assertEquals("ENCERRAR PLANTÃO", tela.findViewById<Button>(R.id.btnSairPlantao).text)
    }

    @Test
    fun cartoesAbremSuasTelas() {
        // No doctor is stored for this test; only the navigation of each card is checked.
        val tela = Robolectric.buildActivity(PainelMedicoActivity::class.java).setup().get()
        val destinos = mapOf(R.id.btnMonitorDiabetes to Menu2Activity::class.java, R.id.btnMonitorCrescimento to Menu1Activity::class.java,
            R.id.btnMonitorEmagrecimento to Menu4Activity::class.java, R.id.cardPerfilMedico to AtualizarCadMedicoActivity::class.java,
            R.id.btnAlterarSenha to AlterarSenhaActivity::class.java)
        for ((id, destino) in destinos) {
            tela.clica(id)
            assertEquals(destino.name, shadowOf(tela).nextStartedActivity.component?.className)
        }
    }
}
