// Stand-in server (see StandInServer.kt): the patient's profile, disease and medicine search, sharing, notices.
package com.example.standin

import java.io.File
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object PerfilApi : Area {
    /** Diseases with their CID codes and medicines with dose and presentation (stubs/server/catalogo.json). */
    private val catalogo by lazy { JSONObject(File("stubs/server/catalogo.json").readText()) }

    override fun rotas(): Map<String, Rota> = mapOf(
        "buscar_doencas" to { p -> buscar("doencas", p.param("q"), "nome", "cid") },
        "buscar_medicacoes" to { p -> buscar("medicacoes", p.param("q"), "nome", "principio") },
        "get_dados_paciente" to ::dadosPaciente,
        "carregar_dados_clinicos" to ::dadosClinicos,
        "atualizar_perfil_basico" to ::atualizarBasico,
        "salvar_dados_clinicos" to ::salvarClinicos,
        "gerenciar_conexoes" to ::conexoes,
        "buscar_avisos" to ::avisos
    )

    private val camposBasicos = listOf("nome", "whatsapp", "nascimento", "endereco", "cep", "cidade", "estado")

    private fun dadosPaciente(p: Pedido): Resposta {
        val paciente = Loja.buscar("pacientes", "id_paciente", p.param("id"))
            ?: return Resposta.json(JSONObject().put("erro", "paciente não encontrado"), 404)
        val json = JSONObject()
        for (campo in camposBasicos) json.put(campo, paciente[campo] ?: "")
        // Until the profile is saved, the WhatsApp is the phone given at sign-up.
        if (paciente["whatsapp"] == null) json.put("whatsapp", paciente["telefone"] ?: "")
        return Resposta.json(json)
    }

    private fun dadosClinicos(p: Pedido): Resposta {
        val paciente = Loja.buscar("pacientes", "id_paciente", p.param("id"))
        if (paciente == null || paciente["doencas"] == null) return Resposta.json(JSONObject().put("erro", "sem dados clínicos"))
        return Resposta.json(JSONObject().put("altura", paciente["altura"] ?: JSONObject.NULL)
            .put("peso", paciente["peso"] ?: JSONObject.NULL)
            .put("doencas", JSONArray(paciente["doencas"] as List<*>))
            .put("medicacoes", JSONArray(paciente["medicacoes"] as List<*>)))
    }

    private fun atualizarBasico(p: Pedido): Resposta {
        val paciente = Loja.buscar("pacientes", "id_paciente", p.param("id_paciente")) ?: return erro("Paciente não encontrado.", 404)
        if (p.param("nome").isNullOrBlank()) return erro("Informe o nome.", 400)
        for (campo in camposBasicos) paciente[campo] = p.param(campo).orEmpty().trim()
        return Resposta.json(JSONObject().put("status", "sucesso"))
    }

    private fun salvarClinicos(p: Pedido): Resposta {
        val paciente = Loja.buscar("pacientes", "id_paciente", p.param("id_paciente")) ?: return erro("Paciente não encontrado.", 404)
        // 0 is what the app sends for an empty box: no measurement.
        for (campo in listOf("altura", "peso")) paciente[campo] = p.json.optDouble(campo, 0.0).takeIf { it > 0 }
        for (campo in listOf("doencas", "medicacoes")) {
            val lista = p.json.optJSONArray(campo) ?: JSONArray()
            paciente[campo] = (0 until lista.length()).map { lista.getString(it) }
        }
        paciente["lgpd"] = p.json.optBoolean("lgpd", false)
        return Resposta.json(JSONObject().put("status", "sucesso"))
    }

    /** Sharing is kept per patient and doctor in "compartilhamentos" (id_paciente, id_medico, ativo). */
    private fun conexoes(p: Pedido): Resposta {
        val paciente = ContasApi.pacienteDaSessao(p) ?: return erro("Sessão expirada. Entre novamente.", 401)
        val id = paciente["id_paciente"].toString()
        fun registro(idMedico: Any?) = Loja.tabela("compartilhamentos")
            .firstOrNull { it["id_paciente"].toString() == id && it["id_medico"].toString() == idMedico.toString() }
        if (p.metodo == "POST") {
            val medico = Loja.buscar("medicos", "id_medico", p.param("id_medico")) ?: return erro("Médico não encontrado.", 404)
            if (temVinculo(id, medico["id_medico"])) return erro("O acesso deste médico é mantido pelo vínculo de atendimento.", 409)
            val ativo = p.json.optBoolean("ativo", false)
            val linha = registro(medico["id_medico"]) ?: mutableMapOf<String, Any?>("id_paciente" to paciente["id_paciente"],
                "id_medico" to medico["id_medico"]).also { Loja.tabela("compartilhamentos").add(it) }
            linha["ativo"] = ativo
            return Resposta.json(JSONObject().put("status", "sucesso").put("compartilhando", ativo))
        }
        return Resposta.json(Loja.tabela("medicos").map { m ->
            val vinculo = temVinculo(id, m["id_medico"])
            JSONObject().put("idMedico", m["id_medico"]).put("nome", m["nome"]).put("crm", m["crm"] ?: "")
                .put("crmEstado", m["crm_estado"] ?: "").put("especialidade", m["especialidade1"] ?: "")
                .put("compartilhando", vinculo || registro(m["id_medico"])?.get("ativo") == true)
                .put("vinculoClinico", vinculo)
        }.comoArray())
    }

    private val pagos = listOf("pago", "confirmado", "isento")
    private val recusados = listOf("recusado", "comprovante_recusado")
    private fun cancelado(a: Map<String, Any?>) = a["status_agendamento"] in listOf("cancelado", "cancelada")

    /** A doctor keeps access while the patient has a paid consultation with them that was not cancelled. */
    private fun temVinculo(idPaciente: String, idMedico: Any?) = Loja.tabela("agendamentos").any {
        it["id_paciente"].toString() == idPaciente && it["id_medico"].toString() == idMedico.toString() &&
            it["status_pagamento"] in pagos && !cancelado(it)
    }

    /**
     * One notice per event of each of the patient's bookings (booked, receipt sent, outcome, cancelled), newest
     * first. The moment an event is first seen is kept in "avisos" (id_agendamento, evento, momento), so each
     * notice keeps its date; the booking itself dates from its criado_em.
     */
    private fun avisos(p: Pedido): Resposta {
        val paciente = ContasApi.pacienteDaSessao(p) ?: return erro("Sessão expirada. Entre novamente.", 401)
        if (p.param("id_paciente") != paciente["id_paciente"].toString()) return erro("Estes avisos são de outra conta.", 403)
        val lista = mutableListOf<Pair<Long, JSONObject>>()
        for (a in Loja.tabela("agendamentos").filter { it["id_paciente"].toString() == paciente["id_paciente"].toString() }) {
            for ((evento, aviso) in eventos(a)) {
                val id = a["id_agendamento"]
                val visto = Loja.tabela("avisos").firstOrNull { it["id_agendamento"].toString() == id.toString() && it["evento"] == evento }
                    ?: mutableMapOf<String, Any?>("id_agendamento" to id, "evento" to evento, "momento" to
                        if (evento == "agendado") (a["criado_em"] as? Number)?.toLong() ?: System.currentTimeMillis()
                        else System.currentTimeMillis()).also { Loja.tabela("avisos").add(it) }
                val momento = Date(visto["momento"] as Long)
                aviso.put("id_agendamento", id)
                    .put("data_notificacao", SimpleDateFormat("dd/MM/yyyy", Locale.ROOT).format(momento))
                    .put("hora_notificacao", SimpleDateFormat("HH:mm", Locale.ROOT).format(momento))
                lista.add(momento.time to aviso)
            }
        }
        val dados = lista.withIndex().sortedWith(compareByDescending<IndexedValue<Pair<Long, JSONObject>>> { it.value.first }
            .thenByDescending { it.index }).map { it.value.second }
        return Resposta.json(JSONObject().put("status", "sucesso").put("dados", dados.comoArray()))
    }

    /** The events a booking has gone through, each with the status, title and text of its notice. */
    private fun eventos(a: Map<String, Any?>): List<Pair<String, JSONObject>> {
        fun aviso(status: String, titulo: String, texto: String) =
            JSONObject().put("status_pagamento", status).put("titulo_auditoria", titulo).put("texto_auditoria", texto)
        val medico = Loja.buscar("medicos", "id_medico", a["id_medico"])?.get("nome") ?: "o médico"
        val plantao = a["tipo_consulta"] == "plantao"
        val data = a["data"]?.toString()?.split("-")?.takeIf { it.size == 3 }?.let { "${it[2]}/${it[1]}/${it[0]}" }
        val consulta = if (plantao) "O plantão com $medico" else "A consulta com $medico" +
            (if (data != null) " em $data" else "") + (a["hora"]?.let { " às $it" } ?: "")
        val valor = (a["valor"] as? Number)?.toDouble() ?: 0.0
        val status = a["status_pagamento"]?.toString().orEmpty()
        val comprovante = a["comprovante"] != null
        val eventos = mutableListOf<Pair<String, JSONObject>>()

        eventos += "agendado" to when {
            valor <= 0 || status == "isento" -> aviso("consulta_confirmada", "Consulta agendada", "$consulta está confirmada.")
            !cancelado(a) && (status == "pendente" || status in recusados) && (!comprovante || status in recusados) ->
                aviso("pagamento_pendente", "Pagamento pendente", "$consulta aguarda o Pix de ${reais(valor)}" +
                    (a["data_limite"]?.let { " até $it" } ?: "") + ".")
            else -> aviso("pendente", if (plantao) "Plantão solicitado" else "Consulta agendada", "$consulta foi registrada.")
        }
        if (comprovante) eventos += "comprovante" to
            if (plantao && status !in recusados) aviso("plantao_confirmado", "Plantão confirmado", "Você está na fila: $medico chamará em breve.")
            else aviso("comprovante_enviado", "Comprovante enviado", "Recebemos o comprovante de ${reais(valor)}; ele está em análise.")
        if (!plantao && valor > 0 && status in pagos) eventos += "pago" to
            aviso("pagamento_recebido", "Pagamento confirmado", "$consulta está confirmada.")
        if (status in recusados) eventos += "recusado" to
            aviso("comprovante_recusado", "Comprovante recusado", "O comprovante não foi aceito. Envie um novo pelo histórico de consultas.")
        if (cancelado(a)) eventos += "cancelado" to aviso("cancelado", "Consulta cancelada", "$consulta foi cancelada.")
        return eventos
    }

    private fun reais(valor: Double) = "R$ " + String.format(Locale("pt", "BR"), "%,.2f", valor)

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
