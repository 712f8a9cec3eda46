package com.example.myapplication

import android.content.Context
import android.os.Looper
import androidx.core.content.FileProvider
import com.example.standin.StandInServer
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** Test support: starts the stand-in server once, makes accounts through its own calls, waits for replies. */
object ServidorTeste {
    private val http = OkHttpClient()
    private val contador = AtomicInteger()

    class Paciente(val id: String, val nome: String, val email: String, val senha: String, val token: String)
    class Medico(val id: String, val nome: String, val email: String, val senha: String)

    fun iniciar() = StandInServer.iniciar()

    fun post(url: String, form: Map<String, String>, token: String? = null): String {
        val corpo = FormBody.Builder().apply { form.forEach { (k, v) -> add(k, v) } }.build()
        return chamar(Request.Builder().url(url).post(corpo), token)
    }

    fun postJson(url: String, json: JSONObject, token: String? = null): String =
        chamar(Request.Builder().url(url).post(json.toString().toRequestBody("application/json".toMediaType())), token)

    fun get(url: String, token: String? = null): String = chamar(Request.Builder().url(url), token)

    private fun chamar(pedido: Request.Builder, token: String?): String {
        iniciar()
        if (token != null) pedido.header("X-Hormet-Session", token)
        return http.newCall(pedido.build()).execute().use { it.body!!.string() }
    }

    fun novoPaciente(nome: String = "Ana Souza"): Paciente {
        val n = contador.incrementAndGet()
        val email = "paciente$n.${System.nanoTime()}@teste.example"
        post("https://clinica.example/api/cadastrar_paciente.php", mapOf("nome" to nome, "nascimento" to "1990-05-10",
            "sexo" to "F", "cpf" to "", "telefone" to "11999990000", "email" to email, "senha" to "segredo1"))
        val partes = post("https://clinica.example/api/login_paciente.php", mapOf("login" to email, "senha" to "segredo1")).split("|")
        return Paciente(partes[1], partes[2], email, "segredo1", partes[3])
    }

    fun novoMedico(nome: String = "Dr. Carlos Lima", colaborador: Boolean = true): Medico {
        val n = contador.incrementAndGet()
        val email = "medico$n.${System.nanoTime()}@teste.example"
        post("https://painel-clinico.example/api/cadastrar_medico.php", mapOf("nome" to nome, "nascimento" to "1980-01-02",
            "sexo" to "M", "crm" to "${10000 + n}", "crm_estado" to "SP", "especialidade1" to "Endocrinologia",
            "especialidade2" to "", "graduacao" to "USP", "ano" to "2005", "whatsapp" to "11988887777",
            "email" to email, "senha" to "segredo1", "colaborador" to if (colaborador) "SIM" else "NAO"))
        val partes = post("https://painel-clinico.example/api/login_medico.php", mapOf("login" to email, "senha" to "segredo1")).split("|")
        return Medico(partes[1], partes[2], email, "segredo1")
    }

    /** Keeps the patient's session in the app's preferences, as the patient login does. */
    fun entrarComoPaciente(context: Context, p: Paciente) {
        context.getSharedPreferences("HormetPrefs", Context.MODE_PRIVATE).edit()
            .putString("ID_PACIENTE", p.id).putString("NOME_PACIENTE", p.nome)
            .putString("API_TOKEN_PACIENTE", p.token).putString("TIPO_LOGIN", "PACIENTE").commit()
    }

    /** Runs the main looper until the condition holds (replies arrive on OkHttp's threads), for up to 15 s. */
    fun esperar(condicao: () -> Boolean) {
        val limite = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < limite) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condicao()) return
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        check(condicao()) { "condition not met in 15 s" }
    }

    /** Runs the block while the stand-in fails the call `chamada` in the way `modo` ("queda", "corte" or a status). */
    fun <T> comFalha(chamada: String, modo: String, bloco: () -> T): T {
        System.setProperty("standin.falha", "$chamada:$modo")
        try { return bloco() } finally { System.clearProperty("standin.falha") }
    }

    /**
     * FileProvider keeps its roots in a static cache, while Robolectric gives each test a new files folder:
     * emptied before a test that shares a file, so the roots are read for that test's folder.
     */
    fun limparCacheFileProvider() {
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
    }
}
