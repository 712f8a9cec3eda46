/*
 * Exercises the password-change screen for a patient session and for a doctor session. alterar
 * fills the current, new and confirmation fields and clicks save. The tests then log in against
 * the server endpoints to show which password is accepted now. A wrong current password must leave
 * the screen open, raise a toast starting with Erro, and keep the old password working.
 */
package com.example.myapplication

import android.content.Context
import android.widget.Button
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AlterarSenhaActivityTest {

    private fun alterar(atual: String, nova: String): AlterarSenhaActivity {
        val tela = Robolectric.buildActivity(AlterarSenhaActivity::class.java).setup().get()
        tela.findViewById<TextInputEditText>(R.id.editSenhaAtual).setText(atual)
        tela.findViewById<TextInputEditText>(R.id.editNovaSenha).setText(nova)
        // The confirmation gets the same value as the new password, so a mismatch between the two
        // is never what these tests exercise.
        tela.findViewById<TextInputEditText>(R.id.editConfirmaSenha).setText(nova)
        tela.findViewById<Button>(R.id.btnSalvarSenha).performClick()
        return tela
    }

    /**
     * Returns the raw response text. Callers compare it with the Sucesso| prefix or with the
     * literal SenhaIncorreta.
     */
    private fun login(email: String, senha: String) =
        ServidorTeste.post("https://clinica.example/api/login_paciente.php", mapOf("login" to email, "senha" to senha))

    @Test
    fun novaSenhaEntraEAntigaNao() {
        val paciente = ServidorTeste.novoPaciente()
        ServidorTeste.entrarComoPaciente(RuntimeEnvironment.getApplication(), paciente)

        val tela = alterar(paciente.senha, "novaSenha7")
        // isFinishing is the signal that the change has come back, so the toast and the logins are
        // checked only after it.
        ServidorTeste.esperar { tela.isFinishing }
        assertEquals("Senha atualizada com sucesso!", ShadowToast.getTextOfLatestToast())
        assertTrue(login(paciente.email, "novaSenha7").startsWith("Sucesso|"))
        assertEquals("SenhaIncorreta", login(paciente.email, paciente.senha))
    }

    @Test
    fun medicoNovaSenhaEntraEAntigaNao() {
        val medico = ServidorTeste.novoMedico()
        // The doctor session is made by writing the ID_MEDICO and NOME_MEDICO keys directly.
        // commit writes synchronously, so the activity built next can read them.
        RuntimeEnvironment.getApplication().getSharedPreferences("HormetPrefs", Context.MODE_PRIVATE).edit()
            .putString("ID_MEDICO", medico.id).putString("NOME_MEDICO", medico.nome).commit()

        val tela = alterar(medico.senha, "novaSenha8")
        ServidorTeste.esperar { tela.isFinishing }
        // Doctors log in through their own endpoint, not the patient one.
        val login = { senha: String -> ServidorTeste.post("https://painel-clinico.example/api/login_medico.php",
            mapOf("login" to medico.email, "senha" to senha)) }
        assertTrue(login("novaSenha8").startsWith("Sucesso|"))
        // For the old doctor password, only the absence of the Sucesso| prefix is checked, not a
        // specific error text.
        assertEquals(false, login(medico.senha).startsWith("Sucesso|"))
    }

    @Test
    fun senhaAtualErradaMostraRecusaDoServidor() {
        val paciente = ServidorTeste.novoPaciente()
        ServidorTeste.entrarComoPaciente(RuntimeEnvironment.getApplication(), paciente)

        val tela = alterar("nao-e-essa", "novaSenha7")
        // Waits for the error toast instead of isFinishing, because after a refusal the screen
        // stays open.
        ServidorTeste.esperar { ShadowToast.getTextOfLatestToast()?.startsWith("Erro") == true }
        assertEquals(false, tela.isFinishing)
        // The original password still logs in, so the refused change left the account as it was.
        assertTrue(login(paciente.email, paciente.senha).startsWith("Sucesso|"))
    }
}
