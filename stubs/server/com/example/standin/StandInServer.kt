// Stand-in for the app's PHP backend, which can't be had here. It serves HTTPS on 127.0.0.1:443 for every
// .example host the app names (stubs/prepare.sh maps them to this machine and makes the key store), keeps one
// in-memory store (Loja) and answers /api/<name>.php with the handlers that each area file registers.
package com.example.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

/** One request as the handlers read it: query, form or JSON body, multipart parts and headers. */
class Pedido(val metodo: String, val query: Map<String, String>, val corpo: ByteArray, val tipo: String,
             private val cabecalhos: Map<String, String>) {
    val form: Map<String, String> by lazy {
        if (tipo.startsWith("application/x-www-form-urlencoded")) decodificar(String(corpo, Charsets.UTF_8)) else emptyMap()
    }
    val json: JSONObject by lazy { try { JSONObject(String(corpo, Charsets.UTF_8)) } catch (e: Exception) { JSONObject() } }
    val partes: Map<String, Parte> by lazy { lerMultipart() }

    fun cabecalho(nome: String): String? = cabecalhos[nome.lowercase()]

    /** A value from the query, the form, the JSON body or a text part, in that order. */
    fun param(nome: String): String? = query[nome] ?: form[nome]
        ?: (if (json.has(nome) && !json.isNull(nome)) json.get(nome).toString() else null)
        ?: partes[nome]?.takeIf { it.arquivo == null }?.let { String(it.dados, Charsets.UTF_8) }

    class Parte(val dados: ByteArray, val arquivo: String?)

    private fun lerMultipart(): Map<String, Parte> {
        val limite = Regex("boundary=\"?([^\";]+)").find(tipo)?.groupValues?.get(1) ?: return emptyMap()
        val texto = String(corpo, Charsets.ISO_8859_1)
        val resultado = mutableMapOf<String, Parte>()
        for (bloco in texto.split("--$limite")) {
            val fim = bloco.indexOf("\r\n\r\n")
            if (fim < 0) continue
            val cab = bloco.substring(0, fim)
            val nome = Regex("name=\"([^\"]*)\"").find(cab)?.groupValues?.get(1) ?: continue
            val arquivo = Regex("filename=\"([^\"]*)\"").find(cab)?.groupValues?.get(1)
            val dados = bloco.substring(fim + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            resultado[nome] = Parte(dados, arquivo)
        }
        return resultado
    }
}

/** A reply: status, body and its content type. */
class Resposta(val status: Int, val corpo: ByteArray, val tipo: String) {
    companion object {
        fun texto(texto: String, status: Int = 200) = Resposta(status, texto.toByteArray(), "text/plain; charset=utf-8")
        fun json(json: Any, status: Int = 200) = Resposta(status, json.toString().toByteArray(), "application/json; charset=utf-8")
    }
}

/** An error reply: {"status":"erro","detalhe":..} (GlicemiaApi has its own erro, in the shape its screens read). */
fun erro(detalhe: String, status: Int = 200) = Resposta.json(JSONObject().put("status", "erro").put("detalhe", detalhe), status)

typealias Rota = (Pedido) -> Resposta

/** Each area of the app registers its calls, by the name in /api/<name>.php. */
interface Area {
    fun rotas(): Map<String, Rota>
}

/**
 * The one in-memory store: tables of rows (each a map of column to value), ids counted per table or shared sequence.
 * Tables that more than one area reads:
 * - pacientes (id_paciente, nome, nascimento, sexo, cpf, telefone, email, senha, and the profile's columns);
 *   sessoes (token, id_paciente);
 * - medicos (id_medico, nome, nascimento, sexo, crm, crm_estado, especialidade1, especialidade2, graduacao, ano,
 *   whatsapp, email, senha, colaborador "SIM"|"NAO", online Boolean);
 * - agendamentos (id_agendamento, id_paciente, id_medico, id_agenda, tipo_consulta online|presencial|plantao,
 *   tipo_agendamento, valor Double, data yyyy-MM-dd, hora HH:mm, data_limite, pix_copia_cola, status_pagamento,
 *   status_agendamento, comprovante ByteArray?, comprovante_tipo, criado_em ms).
 */
object Loja {
    private val tabelas = mutableMapOf<String, MutableList<MutableMap<String, Any?>>>()
    private val ids = mutableMapOf<String, Int>()

    fun tabela(nome: String): MutableList<MutableMap<String, Any?>> = tabelas.getOrPut(nome) { mutableListOf() }

    /** Stores a row under a new id in the column `coluna` (counted per `sequencia`), and returns it. */
    fun inserir(nome: String, coluna: String, linha: MutableMap<String, Any?>, sequencia: String = nome): MutableMap<String, Any?> {
        val id = (ids[sequencia] ?: 0) + 1
        ids[sequencia] = id
        linha[coluna] = id
        tabela(nome).add(linha)
        return linha
    }

    fun buscar(nome: String, coluna: String, valor: Any?): MutableMap<String, Any?>? =
        tabela(nome).firstOrNull { it[coluna]?.toString() == valor?.toString() }
}

object StandInServer {
    private val areas: List<Area> = listOf(ContasApi, PerfilApi, AgendaApi, CrescimentoApi, GlicemiaApi, NutricaoApi)
    private val rotas: Map<String, Rota> by lazy { areas.flatMap { it.rotas().entries }.associate { it.key to it.value } }

    /**
     * Starts the server once per JVM. Robolectric may load this class in more than one sandbox, so the flag
     * that says it runs is a system property, which they share.
     */
    @Synchronized
    fun iniciar() {
        if (System.getProperty("standin.porta") != null) return
        val senha = "changeit".toCharArray()
        val chaves = KeyStore.getInstance("PKCS12").apply {
            File("target/stub-tls.p12").inputStream().use { load(it, senha) }
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(chaves, senha) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        val servidor = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        servidor.httpsConfigurator = HttpsConfigurator(ssl)
        servidor.executor = Executors.newCachedThreadPool { r -> Thread(r, "standin").apply { isDaemon = true } }
        servidor.createContext("/") { atender(it) }
        servidor.start()
        System.setProperty("standin.porta", "443")
    }

    private fun atender(troca: HttpExchange) {
        if (falhar(troca)) return
        val resposta = try {
            val nome = Regex("^/api/([A-Za-z0-9_]+)\\.php$").find(troca.requestURI.path)?.groupValues?.get(1)
            val rota = nome?.let { rotas[it] }
            if (rota == null) {
                Resposta.texto("Not Found", 404)
            } else {
                val pedido = Pedido(
                    troca.requestMethod,
                    decodificar(troca.requestURI.rawQuery ?: ""),
                    troca.requestBody.readBytes(),
                    troca.requestHeaders.getFirst("Content-Type") ?: "",
                    troca.requestHeaders.entries.associate { it.key.lowercase() to (it.value.firstOrNull() ?: "") }
                )
                synchronized(Loja) { rota(pedido) }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Resposta.texto("Erro interno: ${e.message}", 500)
        }
        troca.responseHeaders.set("Content-Type", resposta.tipo)
        troca.sendResponseHeaders(resposta.status, if (resposta.corpo.isEmpty()) -1 else resposta.corpo.size.toLong())
        troca.responseBody.use { it.write(resposta.corpo) }
    }

    /**
     * A test names one call to fail in the system property standin.falha, which every sandbox shares: "nome:queda"
     * closes the connection unanswered, "nome:corte" closes it halfway through the body, "nome:500" answers that status with a line of text.
     */
    private fun falhar(troca: HttpExchange): Boolean {
        val (nome, modo) = System.getProperty("standin.falha")?.split(":")?.takeIf { it.size == 2 } ?: return false
        if (troca.requestURI.path != "/api/$nome.php") return false
        troca.requestBody.readBytes()
        when (modo) {
            "queda" -> troca.close()
            "corte" -> {
                troca.sendResponseHeaders(200, 100)
                troca.responseBody.apply { write("{\"status\":".toByteArray()); flush() }
                troca.close()
            }
            else -> {
                troca.sendResponseHeaders(modo.toInt(), 12)
                troca.responseBody.use { it.write("Erro interno".toByteArray()) }
            }
        }
        return true
    }
}

fun decodificar(texto: String): Map<String, String> = texto.split("&").filter { it.isNotEmpty() }.associate {
    val i = it.indexOf('=')
    if (i < 0) URLDecoder.decode(it, "UTF-8") to ""
    else URLDecoder.decode(it.substring(0, i), "UTF-8") to URLDecoder.decode(it.substring(i + 1), "UTF-8")
}

/** The row as a JSON object with only the given columns. */
fun MutableMap<String, Any?>.comoJson(vararg colunas: String): JSONObject {
    val json = JSONObject()
    for ((k, v) in this) if (k in colunas) json.put(k, v ?: JSONObject.NULL)
    return json
}

fun List<JSONObject>.comoArray(): JSONArray = JSONArray().also { a -> forEach { a.put(it) } }
