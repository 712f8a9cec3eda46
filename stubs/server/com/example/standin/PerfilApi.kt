// Stand-in server (see StandInServer.kt): the patient's profile, disease and medicine search, sharing, notices.
package com.example.standin

import java.io.File
import java.text.Normalizer
import org.json.JSONArray
import org.json.JSONObject

object PerfilApi : Area {
    /** Diseases with their CID codes and medicines with dose and presentation (stubs/server/catalogo.json). */
    private val catalogo by lazy { JSONObject(File("stubs/server/catalogo.json").readText()) }

    override fun rotas(): Map<String, Rota> = mapOf(
        "buscar_doencas" to { p -> buscar("doencas", p.param("q"), "nome", "cid") },
        "buscar_medicacoes" to { p -> buscar("medicacoes", p.param("q"), "nome", "principio") }
    )

    fun semAcento(texto: String) = Normalizer.normalize(texto, Normalizer.Form.NFD).replace(Regex("\\p{M}"), "").lowercase()

    private fun buscar(lista: String, q: String?, vararg campos: String): Resposta {
        val termo = semAcento(q.orEmpty().trim())
        val itens = catalogo.getJSONArray(lista)
        val achados = JSONArray()
        for (i in 0 until itens.length()) {
            val item = itens.getJSONObject(i)
            if (campos.any { semAcento(item.optString(it)).contains(termo) }) achados.put(item)
        }
        return Resposta.json(achados)
    }
}
