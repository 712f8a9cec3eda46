// Stand-in server (see StandInServer.kt): the calls of one area of the app.
// Growth: children (table criancas, id column "id"; origem FILHO or ENTEADO by the call that registered them) and
// their visits, one table per kind of link as the app names their ids: medidas_filho (id_medida) and medidas_enteado
// (id_medida_enteado).
package com.example.standin

import java.time.LocalDate
import org.json.JSONObject

object CrescimentoApi : Area {
    override fun rotas(): Map<String, Rota> = mapOf(
        "buscar_criancas" to ::buscarCriancas,
        "cadastrar_filho" to { p -> cadastrar(p, "FILHO") },
        "cadastrar_enteado" to { p -> cadastrar(p, "ENTEADO") },
        "atualizar_cadastro_filho" to ::atualizarCadastro,
        "listar_medidas" to { p -> listarMedidas(p, "FILHO") },
        "buscar_medidas_enteado" to { p -> listarMedidas(p, "ENTEADO") },
        "salvar_medida_filho" to { p -> salvarMedida(p, "FILHO") },
        "salvar_medida_enteado" to { p -> salvarMedida(p, "ENTEADO") },
        "excluir_medida" to ::excluirMedida
    )

    /** Table and id column of the visits of one kind of link (anything but ENTEADO is a child). */
    private fun medidas(vinculo: String?): Pair<String, String> = when (vinculo?.uppercase()) {
        "ENTEADO" -> "medidas_enteado" to "id_medida_enteado"
        else -> "medidas_filho" to "id_medida"
    }

    private fun sucesso(vararg extra: Pair<String, Any?>) =
        Resposta.json(JSONObject().put("status", "sucesso").also { j -> extra.forEach { j.put(it.first, it.second) } })

    private fun altura(valor: String?): Double = valor?.replace(",", ".")?.toDoubleOrNull() ?: 0.0

    /**
     * A responsible's list holds the children of both kinds (cadastrar_filho and cadastrar_enteado), each with its
     * origem; doctors' and patients' ids come from one sequence, so the id alone names the account.
     */
    private fun buscarCriancas(p: Pedido): Resposta {
        val idUsuario = p.param("id_usuario").orEmpty()
        return Resposta.json(Loja.tabela("criancas").filter { it["id_responsavel"].toString() == idUsuario }
            .map { it.comoJson("id", "nome", "nascimento", "sexo", "altura_pai_bio", "altura_mae_bio", "origem") }
            .comoArray())
    }

    private fun cadastrar(p: Pedido, origem: String): Resposta {
        val nome = p.param("nome").orEmpty().trim()
        val nascimento = p.param("nascimento").orEmpty().trim()
        val responsavel = p.param("id_responsavel").orEmpty()
        if (nome.isEmpty() || nascimento.isEmpty()) return erro("Nome e data de nascimento são obrigatórios.")
        val sexo = p.param("sexo").orEmpty().uppercase()
        if (sexo != "M" && sexo != "F") return erro("Sexo inválido.")
        val existente = Loja.tabela("criancas").firstOrNull {
            it["id_responsavel"] == responsavel && it["origem"] == origem &&
                it["nome"].toString().equals(nome, true) && it["nascimento"] == nascimento
        }
        if (existente != null) {
            return Resposta.json(JSONObject().put("status", "existente").put("id_filho", existente["id"]))
        }
        val crianca = Loja.inserir("criancas", "id", mutableMapOf(
            "id_responsavel" to responsavel, "nome" to nome, "nascimento" to nascimento, "sexo" to sexo,
            "tipo_vinculo" to p.param("tipo_vinculo"), "altura_pai_bio" to altura(p.param("altura_pai_bio")),
            "altura_mae_bio" to altura(p.param("altura_mae_bio")), "origem" to origem
        ))
        return sucesso("id_filho" to crianca["id"])
    }

    private fun atualizarCadastro(p: Pedido): Resposta {
        val crianca = Loja.buscar("criancas", "id", p.param("id_filho")) ?: return erro("Cadastro não encontrado.", 404)
        when (p.param("acao")?.uppercase()) {
            "EXCLUIR" -> {
                Loja.tabela("criancas").remove(crianca)
                Loja.tabela("medidas_filho").removeAll { it["id_filho"].toString() == crianca["id"].toString() }
                Loja.tabela("medidas_enteado").removeAll { it["id_filho"].toString() == crianca["id"].toString() }
            }
            "SALVAR" -> {
                p.param("nome")?.trim()?.takeIf { it.isNotEmpty() }?.let { crianca["nome"] = it }
                p.param("nascimento")?.trim()?.takeIf { it.isNotEmpty() }?.let { crianca["nascimento"] = it }
                p.param("sexo")?.uppercase()?.takeIf { it == "M" || it == "F" }?.let { crianca["sexo"] = it }
                p.param("altura_pai_bio")?.let { crianca["altura_pai_bio"] = altura(it) }
                p.param("altura_mae_bio")?.let { crianca["altura_mae_bio"] = altura(it) }
            }
            else -> return erro("Ação desconhecida.")
        }
        return sucesso()
    }

    private fun listarMedidas(p: Pedido, vinculo: String): Resposta {
        val idFilho = p.param("id_filho").orEmpty()
        val (tabela, coluna) = medidas(vinculo)
        val lista = Loja.tabela(tabela).filter { it["id_filho"].toString() == idFilho }
            .map { it.comoJson(coluna, "data_consulta", "altura", "peso") }
        return Resposta.json(lista.sortedBy { it.getString("data_consulta") }.comoArray())
    }

    private fun salvarMedida(p: Pedido, vinculo: String): Resposta {
        val idFilho = p.param("id_filho") ?: return erro("Informe id_filho.")
        if (Loja.buscar("criancas", "id", idFilho) == null) return erro("Criança não encontrada.")
        val data = p.param("data_consulta").orEmpty()
        if (runCatching { LocalDate.parse(data) }.isFailure) return erro("Data da consulta inválida: $data")
        val altura = altura(p.param("altura"))
        val peso = altura(p.param("peso"))
        if (altura !in 20.0..250.0) return erro("Altura fora da faixa (20 a 250 cm).")
        if (peso !in 0.5..300.0) return erro("Peso fora da faixa (0,5 a 300 kg).")
        val (tabela, coluna) = medidas(vinculo)
        Loja.inserir(tabela, coluna, mutableMapOf("id_filho" to idFilho, "data_consulta" to data, "altura" to altura, "peso" to peso))
        return sucesso()
    }

    private fun excluirMedida(p: Pedido): Resposta {
        val (tabela, coluna) = medidas(p.param("tipo_vinculo"))
        val medida = Loja.buscar(tabela, coluna, p.param("id_medida")) ?: return erro("Medida não encontrada.", 404)
        Loja.tabela(tabela).remove(medida)
        return sucesso()
    }
}
