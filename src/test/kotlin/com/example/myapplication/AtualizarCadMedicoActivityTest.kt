/*
 * Checks that the doctor profile screen fills its name field from HormetPrefs. Saving must write
 * the name, registry, address and collaborator switch back into those same preferences and finish
 * the screen. The test reads its results from the preferences alone.
 */
package com.example.myapplication

import android.content.Context
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AtualizarCadMedicoActivityTest {

    @Test
    fun salvarGuardaOsDadosQueATelaCarrega() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("HormetPrefs", Context.MODE_PRIVATE)
        // Seeded before the activity is built, since the name must already be in the field once
        // setup returns.
        prefs.edit().putString("NOME_MEDICO", "Dr. Antigo").commit()

        val tela = Robolectric.buildActivity(AtualizarCadMedicoActivity::class.java).setup().get()
        assertEquals("Dr. Antigo", tela.findViewById<EditText>(R.id.editNomeMed).text.toString())
        tela.findViewById<EditText>(R.id.editNomeMed).setText("Dr. Novo Nome")
        tela.findViewById<EditText>(R.id.editRegistroMed).setText("12345-SP")
        tela.findViewById<EditText>(R.id.editEnderecoMed).setText("Rua A, 10")
        tela.findViewById<CompoundButton>(R.id.switchColaborador).isChecked = true
        // The asserts right after the click have no wait, so the save must store the values and
        // finish during the click itself.
        tela.findViewById<Button>(R.id.btnSalvarMed).performClick()

        assertTrue(tela.isFinishing)
        assertEquals("Dr. Novo Nome", prefs.getString("NOME_MEDICO", null))
        // The registry field is stored under CRM_MEDICO, the address under ENDERECO_MEDICO and the
        // switch under EH_COLABORADOR.
        assertEquals("12345-SP", prefs.getString("CRM_MEDICO", null))
        assertEquals("Rua A, 10", prefs.getString("ENDERECO_MEDICO", null))
        assertTrue(prefs.getBoolean("EH_COLABORADOR", false))
    }
}
