// Stand-in server (see StandInServer.kt): the glucose log. One call, salvar_glicemia, told apart by "acao"
// (salvar, which replaces the reading whose id_glicemia it is given, listar, excluir); the app names it on two
// hosts, both reach this one table:
// glicemias (id_glicemia, id_paciente, data_registro yyyy-MM-dd, hora_registro HH:mm:ss, momento, glicemia_mg_dl Int,
// insulina_basal_ui, insulina_ui, carboidrato_g Double?, observacoes).
package com.example.standin

import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import org.json.JSONObject

object GlicemiaApi : Area {
    private val momentos = setOf("jejum", "pre_cafe", "pos_cafe", "pre_almoco", "pos_almoco", "pre_lanche_tarde",
        "pos_lanche_tarde", "pre_jantar", "pos_jantar", "ceia", "madrugada")

    override fun rotas(): Map<String, Rota> = mapOf("salvar_glicemia" to ::glicemia)

    private fun erro(texto: String) = Resposta.json(JSONObject().put("ok", false).put("erro", texto))

    private fun glicemia(p: Pedido): Resposta {
        val paciente = Loja.buscar("pacientes", "id_paciente", p.param("id_paciente"))
            ?: return erro("paciente não encontrado")
        val id = paciente["id_paciente"]
        return when (p.param("acao")) {
            "salvar" -> salvar(p, id)
            "listar" -> listar(p, id)
            "excluir" -> {
                val registro = registro(p, id) ?: return erro("registro não encontrado")
                Loja.tabela("glicemias").remove(registro)
                Resposta.json(JSONObject().put("ok", true))
            }
            else -> erro("ação desconhecida")
        }
    }

    private fun registro(p: Pedido, id: Any?) =
        Loja.tabela("glicemias").firstOrNull { it["id_glicemia"].toString() == p.param("id_glicemia") && it["id_paciente"] == id }

    private fun salvar(p: Pedido, id: Any?): Resposta {
        val data = try { LocalDate.parse(p.param("data_registro")) } catch (e: Exception) { return erro("data inválida") }
        val hora = try { LocalTime.parse(p.param("hora_registro")) } catch (e: Exception) { return erro("hora inválida") }
        val momento = p.param("momento")
        if (momento !in momentos) return erro("momento inválido")
        val valor = p.param("glicemia_mg_dl")?.trim()?.toIntOrNull()
        if (valor == null || valor <= 0) return erro("glicemia inválida")
        val numeros = mutableMapOf<String, Double?>()
        for (campo in listOf("insulina_basal_ui", "insulina_ui", "carboidrato_g")) {
            val texto = p.param(campo).orEmpty().trim().replace(",", ".")
            numeros[campo] = if (texto.isEmpty()) null else texto.toDoubleOrNull() ?: return erro("$campo inválido")
        }
        val linha = mutableMapOf<String, Any?>(
            "id_paciente" to id, "data_registro" to data.toString(),
            "hora_registro" to hora.format(DateTimeFormatter.ofPattern("HH:mm:ss")), "momento" to momento,
            "glicemia_mg_dl" to valor, "observacoes" to p.param("observacoes").orEmpty().trim()
        ).also { it.putAll(numeros) }
        if (p.param("id_glicemia") == null) Loja.inserir("glicemias", "id_glicemia", linha)
        else (registro(p, id) ?: return erro("registro não encontrado")).putAll(linha)
        return Resposta.json(JSONObject().put("ok", true))
    }

    private fun listar(p: Pedido, id: Any?): Resposta {
        // semana, mes, trimestre: the last 7, 30 or 90 days.
        val dias = when (p.param("periodo")) { "mes" -> 30L; "trimestre" -> 90L; else -> 7L }
        val desde = LocalDate.now().minusDays(dias).toString()
        val registros = Loja.tabela("glicemias")
            .filter { it["id_paciente"] == id && it["data_registro"].toString() >= desde }
            .sortedWith(compareByDescending<MutableMap<String, Any?>> { "${it["data_registro"]} ${it["hora_registro"]}" }
                .thenByDescending { it["id_glicemia"] as Int })
            .map { it.comoJson("id_glicemia", "data_registro", "hora_registro", "momento", "glicemia_mg_dl",
                "insulina_basal_ui", "insulina_ui", "carboidrato_g", "observacoes") }
        return Resposta.json(JSONObject().put("ok", true).put("registros", registros.comoArray()))
    }
}
