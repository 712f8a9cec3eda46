// Stand-in server (see StandInServer.kt): food search for the carbohydrate counter and the weekly menu planner,
// and the patient's saved weekly menus.
package com.example.standin

import java.io.File
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

object NutricaoApi : Area {
    /** Foods in household measures with their carbohydrate and kcal (stubs/server/alimentos.json). */
    private val alimentos by lazy { JSONObject(File("stubs/server/alimentos.json").readText()).getJSONArray("alimentos") }

    override fun rotas(): Map<String, Rota> = mapOf(
        "buscar_alimentos" to ::buscarAlimentos,
        "salvar_cardapio" to ::salvarCardapio,
        "listar_cardapios" to ::listarCardapios,
        "obter_cardapio" to ::obterCardapio,
        "excluir_cardapio" to ::excluirCardapio
    )

    private fun buscarAlimentos(p: Pedido): Resposta {
        val termo = PerfilApi.semAcento(p.param("busca").orEmpty().trim())
        val achados = JSONArray()
        for (i in 0 until alimentos.length()) {
            val a = alimentos.getJSONObject(i)
            if (PerfilApi.semAcento(a.getString("alimento")).contains(termo)) achados.put(a)
        }
        return Resposta.json(achados)
    }

    private fun resposta(ok: Boolean, mensagem: String) = JSONObject().put("ok", ok).put("mensagem", mensagem)

    /** Table dietas_semana: id_dieta_semana, id_paciente, nome_paciente, data_registro, hora_registro, dias_semana,
     *  kcal_total, cho_g_total (summed from the foods sent) and cardapio_json (the meals as sent). */
    private fun salvarCardapio(p: Pedido): Resposta {
        val paciente = p.json.optJSONObject("paciente")
        val idPaciente = paciente?.optString("id").orEmpty()
        val dias = p.json.optJSONArray("dias_semana") ?: JSONArray()
        val refeicoes = p.json.optJSONArray("refeicoes") ?: JSONArray()
        if (idPaciente.isEmpty() || idPaciente == "0") return Resposta.json(resposta(false, "Paciente não informado."))
        if (dias.length() == 0) return Resposta.json(resposta(false, "Escolha pelo menos um dia da semana."))
        var kcal = 0.0
        var cho = 0.0
        var quantos = 0
        for (i in 0 until refeicoes.length()) {
            val itens = refeicoes.getJSONObject(i).optJSONArray("alimentos") ?: JSONArray()
            for (j in 0 until itens.length()) {
                kcal += itens.getJSONObject(j).optDouble("kcal", 0.0)
                cho += itens.getJSONObject(j).optDouble("cho_g", 0.0)
                quantos++
            }
        }
        if (quantos == 0) return Resposta.json(resposta(false, "O cardápio está vazio."))
        val linha = Loja.inserir("dietas_semana", "id_dieta_semana", mutableMapOf(
            "id_paciente" to idPaciente, "nome_paciente" to paciente?.optString("nome"),
            "data_registro" to LocalDate.now().toString(),
            "hora_registro" to LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")),
            "dias_semana" to (0 until dias.length()).joinToString(", ") { dias.getString(it) },
            "kcal_total" to kcal, "cho_g_total" to cho,
            "cardapio_json" to JSONObject().put("refeicoes", refeicoes)
        ))
        return Resposta.json(resposta(true, "Cardápio salvo.").put("id_dieta_semana", linha["id_dieta_semana"]))
    }

    private fun listarCardapios(p: Pedido): Resposta {
        val planos = Loja.tabela("dietas_semana").filter { it["id_paciente"] == p.param("id_paciente") }
            .sortedByDescending { it["id_dieta_semana"] as Int }
            .map { it.comoJson("id_dieta_semana", "data_registro", "hora_registro", "dias_semana", "nome_paciente", "kcal_total", "cho_g_total") }
        val mensagem = if (planos.isEmpty()) "Nenhum cardápio salvo." else "${planos.size} cardápio(s)."
        return Resposta.json(resposta(true, mensagem).put("planos", planos.comoArray()))
    }

    private fun obterCardapio(p: Pedido): Resposta {
        val plano = Loja.buscar("dietas_semana", "id_dieta_semana", p.param("id_dieta_semana"))
            ?: return Resposta.json(resposta(false, "Cardápio não encontrado."))
        return Resposta.json(resposta(true, "").put("plano", plano.comoJson("id_dieta_semana", "dias_semana", "cardapio_json")))
    }

    private fun excluirCardapio(p: Pedido): Resposta {
        val plano = Loja.buscar("dietas_semana", "id_dieta_semana", p.param("id_dieta_semana"))
            ?: return Resposta.json(resposta(false, "Cardápio não encontrado."))
        Loja.tabela("dietas_semana").remove(plano)
        return Resposta.json(resposta(true, "Cardápio excluído."))
    }
}
