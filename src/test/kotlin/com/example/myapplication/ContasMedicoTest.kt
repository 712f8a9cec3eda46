/*
 * Checks the doctor account flow end to end against ServidorTeste: the login screen's link opens
 * sign-up, a filled sign-up form creates the account, and logging in with it opens the doctor
 * panel. Login is checked through the saved HormetPrefs values and through the panel API reporting
 * the doctor as on duty. ServidorTeste.iniciar runs before each test, and every account is made
 * with a fresh e-mail. A second test checks that a wrong password is refused with a toast.
 */
package com.example.myapplication

import android.content.Context
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ContasMedicoTest {

    @Before
    fun iniciar() = ServidorTeste.iniciar()

    /**
     * Builds a fresh login screen, types the credentials and presses the enter button. The screen
     * is returned so callers can check which activity it starts once the server replies.
     */
    private fun entrar(login: String, senha: String): PerfilActivity {
        val tela = Robolectric.buildActivity(PerfilActivity::class.java).setup().get()
        tela.findViewById<TextInputEditText>(R.id.editEmailLogin).setText(login)
        tela.findViewById<TextInputEditText>(R.id.editSenhaLogin).setText(senha)
        tela.findViewById<Button>(R.id.btnEntrar).performClick()
        return tela
    }

    @Test
    fun cadastroPeloLinkDoLoginEDepoisEntrarAbrePainelEmPlantao() {
        val login = Robolectric.buildActivity(PerfilActivity::class.java).setup().get()
        login.findViewById<TextView>(R.id.txtCriarContaMedico).performClick()
        assertEquals(CadastroMedicoActivity::class.java.name, shadowOf(login).nextStartedActivity.component?.className)

        // System.nanoTime makes the e-mail new on every run, so sign-up is not refused because an
        // earlier run already used the address.
        val email = "dra.${System.nanoTime()}@teste.example"
        val cadastro = Robolectric.buildActivity(CadastroMedicoActivity::class.java).setup().get()
        val campos = mapOf(R.id.editNomeMedico to "Dra. Helena Prado", R.id.editNascimentoMedico to "02011980",
            R.id.editCrmMedicoNum to "54321", R.id.editEspPrincipalMedico to "Endocrinologia",
            R.id.editWhatsAppMedico to "11988887777", R.id.editEmailNovoMedico to email, R.id.editSenhaNovoMedico to "segredo9")
        // Each text field is filled from the map. The two dropdowns are set with filtering off so
        // no suggestion popup opens in the test.
        campos.forEach { (id, texto) -> cadastro.findViewById<TextInputEditText>(id).setText(texto) }
        cadastro.findViewById<AutoCompleteTextView>(R.id.dropdownSexoMedico).setText("Feminino", false)
        cadastro.findViewById<AutoCompleteTextView>(R.id.dropdownCrmEstado).setText("SP", false)
        cadastro.findViewById<RadioButton>(R.id.radioTelemedicinaSim).isChecked = true
        cadastro.findViewById<Button>(R.id.btnFinalizarCadastroMedico).performClick()
        // The sign-up screen finishes itself only after the server accepts the account, so the
        // login below can only run once the account exists.
        ServidorTeste.esperar { cadastro.isFinishing }

        val tela = entrar(email, "segredo9")
        // peekNextStartedActivity leaves the intent in the queue, so nextStartedActivity on the
        // next line can still read it.
        ServidorTeste.esperar { shadowOf(tela).peekNextStartedActivity() != null }
        assertEquals(PainelMedicoActivity::class.java.name, shadowOf(tela).nextStartedActivity.component?.className)
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("HormetPrefs", Context.MODE_PRIVATE)
        assertEquals("Dra. Helena Prado", prefs.getString("NOME_MEDICO", null))
        assertEquals("MEDICO", prefs.getString("TIPO_LOGIN", null))
        // The doctor id saved at login is sent to the panel API. Logging in as a doctor must also
        // have put that doctor on duty.
        val painel = ServidorTeste.get("https://painel-clinico.example/api/painel_medico_api.php?id_medico=${prefs.getString("ID_MEDICO", "")}")
        assertTrue(JSONObject(painel).getBoolean("plantao_online"))
    }

    @Test
    fun dadosErradosSaoRecusados() {
        // The doctor comes from ServidorTeste with a known e-mail. Only the password is wrong, and
        // the expected toast for that is "Dados incorretos."
        val medico = ServidorTeste.novoMedico()
        entrar(medico.email, "errada")
        ServidorTeste.esperar { ShadowToast.getTextOfLatestToast() == "Dados incorretos." }
    }
}
