/*
 * Tests the child registration form under Robolectric. Each test opens CadastroCrescimentoActivity
 * (or CadastroFixo) with extras, fills the fields through preencher and checks what is stored and
 * which activity starts next. The two successful cases need a login stored before the screen
 * opens. ServidorTeste supplies the fresh account and the listing of that account's children. The
 * tests wait on peekNextStartedActivity before reading that listing, because the next activity
 * only starts once saving has finished.
 */
package com.example.myapplication

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import org.robolectric.RuntimeEnvironment
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CadastroCrescimentoActivityTest {

    private val ctx: Context = RuntimeEnvironment.getApplication()

    /**
     * ID_PACIENTE is fixed at "0" in every test; the saving tests look the child up under the
     * logged-in account's id instead.
     */
    private fun abrir(origem: String) = Robolectric.buildActivity(CadastroCrescimentoActivity::class.java,
        Intent(ctx, CadastroCrescimentoActivity::class.java).putExtra("ORIGEM", origem).putExtra("ID_PACIENTE", "0")).setup().get()

    /**
     * Fills every required field and presses advance in one step, so a test that wants an empty
     * field passes it as an empty string. The sex is always male and the parents' heights are
     * always 175 and 162 cm.
     */
    private fun CadastroCrescimentoActivity.preencher(nome: String, nascimento: String) {
        findViewById<EditText>(R.id.editNome).setText(nome)
        findViewById<EditText>(R.id.editDataNascimento).setText(nascimento)
        findViewById<RadioGroup>(R.id.rgSexo).check(R.id.rbMasc)
        findViewById<EditText>(R.id.editAltPai).setText("175")
        findViewById<EditText>(R.id.editAltMae).setText("162")
        findViewById<android.view.View>(R.id.btnAvancar).performClick()
    }

    /**
     * Reads the account's children from the test server, so the assertions see what was stored
     * rather than what the screen shows.
     */
    private fun criancas(id: String, tipo: String) =
        JSONArray(ServidorTeste.get("https://clinica.example/api/buscar_criancas.php?id_usuario=$id&tipo_login=$tipo"))

    @Test
    fun cadastraEnteadoEAbreOAcompanhamentoComONovoId() {
        val paciente = ServidorTeste.novoPaciente()
        ServidorTeste.entrarComoPaciente(ctx, paciente)
        val tela = abrir("GENITOR")
        tela.preencher("João Alves", "15/03/2019")

        // The peek leaves the started intent in place, so the later nextStartedActivity call can
        // still take it.
        ServidorTeste.esperar { shadowOf(tela).peekNextStartedActivity() != null }
        val crianca = criancas(paciente.id, "PACIENTE").getJSONObject(0)
        assertEquals("ENTEADO", crianca.getString("origem"))
        assertEquals("15/03/2019", crianca.getString("nascimento"))
        val seguinte = shadowOf(tela).nextStartedActivity
        assertEquals(Menu1v01::class.java.name, seguinte.component?.className)
        assertEquals(crianca.getString("id"), seguinte.getStringExtra("ID_FILHO"))
        assertEquals("ENTEADO", seguinte.getStringExtra("TIPO_VINCULO"))
        // The expected target of 175 comes from the parents' heights and the male sex chosen in
        // preencher.
        assertEquals(175f, seguinte.getFloatExtra("ALVO", 0f))
    }

    @Test
    fun medicoCadastraFilhoSobOSeuId() {
        val medico = ServidorTeste.novoMedico()
        // commit writes synchronously, so the doctor login is in place before abrir runs the
        // activity's setup.
        ctx.getSharedPreferences("HormetPrefs", Context.MODE_PRIVATE).edit()
            .putString("ID_MEDICO", medico.id).putString("TIPO_LOGIN", "MEDICO").commit()
        val tela = abrir("MEDICO")
        tela.preencher("Ana Beatriz", "02/02/2020")

        ServidorTeste.esperar { shadowOf(tela).peekNextStartedActivity() != null }
        // A doctor's registration is stored with origin FILHO although ORIGEM was MEDICO. A
        // patient opening with GENITOR gets ENTEADO instead.
        assertEquals("FILHO", criancas(medico.id, "MEDICO").getJSONObject(0).getString("origem"))
        assertEquals("FILHO", shadowOf(tela).nextStartedActivity.getStringExtra("TIPO_VINCULO"))
    }

    @Test
    fun nomeOuDataVaziosNaoEnviam() {
        val tela = abrir("GENITOR")
        // With an empty birth date the check stops before any request, so there is no server wait
        // and no activity starts.
        tela.preencher("Sem Data", "")
        assertEquals("Campos obrigatórios vazios!", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(tela).nextStartedActivity)
    }

    @Test
    fun dependenteTemOSexoTravadoNoFormulario() {
        val tela = Robolectric.buildActivity(CadastroFixo::class.java, Intent(ctx, CadastroFixo::class.java)
            .putExtra("ID_FILHO", "7").putExtra("NOME_FILHO", "Pedro Lima").putExtra("SEXO_FILHO", "M")
            .putExtra("DATA_NASC", "10/01/2018")).setup().get()
        val fem = tela.findViewById<View>(R.id.rbFem)
        // Raw touch down and up events drive the radio button the way a finger would, instead of
        // performClick. The idle that follows runs whatever the tap posted to the main thread.
        fem.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        fem.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1f, 1f, 0))
        shadowOf(Looper.getMainLooper()).idle()
        tela.findViewById<View>(R.id.btnAvancar).performClick()
        // SEXO stays at 1, the value expected for the "M" passed in SEXO_FILHO, so the tap on
        // rbFem changed nothing.
        assertEquals(1, shadowOf(tela).nextStartedActivity.getIntExtra("SEXO", 0))
    }
}
