/*
 * Checks the patient account flow on the patient login and sign-up screens against ServidorTeste.
 * One test signs up through the login screen's link and then logs in. It asserts that the main
 * screen opens and that name, token, login type and patient id land in HormetPrefs. The other
 * tests cover a form with empty required fields, a sign-up whose server response is cut off, and
 * the separate toasts for a wrong password and for an unknown e-mail. ServidorTeste.iniciar runs
 * before each test.
 */
package com.example.myapplication

import android.content.Context
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ContasPacienteTest {

    @Before
    fun iniciar() = ServidorTeste.iniciar()

    /**
     * Opens a new patient login screen, fills e-mail and password and presses enter. The screen is
     * returned so the caller can wait for what it starts or for its toast.
     */
    private fun entrar(login: String, senha: String): PerfilPacienteActivity {
        val tela = Robolectric.buildActivity(PerfilPacienteActivity::class.java).setup().get()
        tela.findViewById<TextInputEditText>(R.id.editEmailLoginPaciente).setText(login)
        tela.findViewById<TextInputEditText>(R.id.editSenhaLoginPaciente).setText(senha)
        tela.findViewById<Button>(R.id.btnEntrarPaciente).performClick()
        return tela
    }

    @Test
    fun criarContaPelaTelaDeLoginEDepoisEntrar() {
        val login = Robolectric.buildActivity(PerfilPacienteActivity::class.java).setup().get()
        login.findViewById<TextView>(R.id.txtCriarContaPaciente).performClick()
        assertEquals(CadastroPacienteActivity::class.java.name, shadowOf(login).nextStartedActivity.component?.className)

        // nanoTime keeps both the e-mail and the CPF below new on each run, so sign-up is not
        // refused as a duplicate.
        val email = "bia.${System.nanoTime()}@teste.example"
        val cadastro = Robolectric.buildActivity(CadastroPacienteActivity::class.java).setup().get()
        cadastro.findViewById<TextInputEditText>(R.id.editNomePacienteRegisto).setText("Beatriz Costa")
        cadastro.findViewById<TextInputEditText>(R.id.editDataNascPacienteRegisto).setText("10051990")
        cadastro.findViewById<AutoCompleteTextView>(R.id.dropdownSexoPaciente).setText("Feminino", false)
        // The remainder is below 10^11, so it has at most 11 digits, and %011d pads it with zeros
        // to exactly 11. For example, a remainder of 4567 becomes "00000004567".
        cadastro.findViewById<TextInputEditText>(R.id.editCpfPacienteRegisto).setText("%011d".format(System.nanoTime() % 100000000000))
        cadastro.findViewById<TextInputEditText>(R.id.editWhatsAppPaciente).setText("11999990000")
        cadastro.findViewById<TextInputEditText>(R.id.editEmailNovoPaciente).setText(email)
        cadastro.findViewById<TextInputEditText>(R.id.editSenhaNovoPaciente).setText("segredo9")
        cadastro.findViewById<Button>(R.id.btnFinalizarCadastroPaciente).performClick()
        // Finishing the sign-up screen marks that the server accepted the account, and the success
        // toast is checked right after.
        ServidorTeste.esperar { cadastro.isFinishing }
        assertEquals("Conta criada com sucesso!", ShadowToast.getTextOfLatestToast())

        val tela = entrar(email, "segredo9")
        ServidorTeste.esperar { shadowOf(tela).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(tela).nextStartedActivity.component?.className)
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("HormetPrefs", Context.MODE_PRIVATE)
        assertEquals("Beatriz Costa", prefs.getString("NOME_PACIENTE", null))
        // The token and id are only checked to be non-empty, because their values come from the
        // server.
        assertEquals(true, prefs.getString("API_TOKEN_PACIENTE", "")!!.isNotEmpty())
        assertEquals("PACIENTE", prefs.getString("TIPO_LOGIN", null))
        assertEquals(true, prefs.getString("ID_PACIENTE", "")!!.isNotEmpty())
    }

    @Test
    fun cadastroComCampoVazioMostraAviso() {
        val cadastro = Robolectric.buildActivity(CadastroPacienteActivity::class.java).setup().get()
        cadastro.findViewById<TextInputEditText>(R.id.editNomePacienteRegisto).setText("Sem Email")
        // Only the name is filled, so validation stops before any request and the warning toast is
        // already shown when the click returns.
        cadastro.findViewById<Button>(R.id.btnFinalizarCadastroPaciente).performClick()
        assertEquals("Preencha todos os campos obrigatórios.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun cadastroComRespostaInterrompidaDevolveBotao() {
        val cadastro = abrir<CadastroPacienteActivity>()
        cadastro.digita(R.id.editNomePacienteRegisto, "Rita Melo")
        cadastro.digita(R.id.editDataNascPacienteRegisto, "10051990")
        cadastro.digita(R.id.dropdownSexoPaciente, "Feminino")
        cadastro.digita(R.id.editCpfPacienteRegisto, "12345678900")
        cadastro.digita(R.id.editWhatsAppPaciente, "11999990000")
        cadastro.digita(R.id.editEmailNovoPaciente, "rita.${System.nanoTime()}@teste.example")
        cadastro.digita(R.id.editSenhaNovoPaciente, "segredo9")
        val botao = cadastro.findViewById<Button>(R.id.btnFinalizarCadastroPaciente)

        // ServidorTeste.comFalha wraps the click with the "cadastrar_paciente" key and the "corte"
        // mode. The test waits inside it until the button is enabled again, so the failure only
        // affects this one request.
        ServidorTeste.comFalha("cadastrar_paciente", "corte") {
            botao.performClick()
            ServidorTeste.esperar { botao.isEnabled }
        }
        // After a failed request the button must be usable again with its original label, and the
        // network-error toast must be shown.
        assertEquals("CRIAR CONTA", botao.text.toString())
        assertEquals("Erro de rede. Tente novamente.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun senhaErradaEContaDesconhecida() {
        // The patient exists, so a wrong password must give "Senha incorreta." An unused e-mail
        // must give "Conta não encontrada." instead.
        val paciente = ServidorTeste.novoPaciente()
        entrar(paciente.email, "outra-senha")
        ServidorTeste.esperar { ShadowToast.getTextOfLatestToast() == "Senha incorreta." }

        entrar("ninguem.${System.nanoTime()}@teste.example", "segredo1")
        ServidorTeste.esperar { ShadowToast.getTextOfLatestToast() == "Conta não encontrada." }
    }
}
