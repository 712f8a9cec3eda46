// Stand-in server (see StandInServer.kt): doctors open for booking or on duty, their agendas and fees, bookings,
// Pix receipts and the patient's consultation history.
package com.example.standin

import java.text.Normalizer
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object AgendaApi : Area {
    override fun rotas(): Map<String, Rota> = mapOf(
        "buscar_colaboradores" to ::buscarColaboradores,
        "buscar_medicos_online" to ::buscarMedicosOnline,
        "agendamento_api" to ::agendamentoApi,
        "criar_agendamento" to ::criarAgendamento,
        "enviar_comprovante" to ::enviarComprovante,
        "buscar_historico_consultas" to ::historicoConsultas
    )

    private val ptBR = Locale("pt", "BR")
    private val dataHora = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")

    /** Each doctor's agenda: the working days of the coming four weeks, mornings online, afternoons in person. */
    private const val DIAS_DE_AGENDA = 28L
    private val horarios = listOf("08:00" to "online", "09:00" to "online", "10:00" to "online", "11:00" to "online",
        "14:00" to "presencial", "15:00" to "presencial", "16:00" to "presencial")

    private val pagos = listOf("pago", "confirmado")

    private fun doMesmo(a: Any?, b: Any?) = a?.toString() == b?.toString()

    /**
     * The fee per consultation type: a base of R$ 150 that grows R$ 10 for every five years since graduation;
     * in person adds R$ 50, an immediate on-duty consultation R$ 30. Null for an unknown type.
     */
    fun honorario(medico: Map<String, Any?>, tipo: String): Double? {
        val ano = LocalDate.now().year
        val anos = (ano - (medico["ano"]?.toString()?.toIntOrNull() ?: ano)).coerceAtLeast(0)
        val base = 150.0 + 10.0 * (anos / 5)
        return when (tipo) {
            "online" -> base
            "presencial" -> base + 50
            "plantao" -> base + 30
            else -> null
        }
    }

    private fun agendaDo(medico: Map<String, Any?>): List<MutableMap<String, Any?>> {
        val id = medico["id_medico"]
        val agenda = Loja.tabela("agenda")
        if (agenda.none { doMesmo(it["id_medico"], id) }) {
            val hoje = LocalDate.now()
            for (d in 1..DIAS_DE_AGENDA) {
                val dia = hoje.plusDays(d)
                if (dia.dayOfWeek == DayOfWeek.SATURDAY || dia.dayOfWeek == DayOfWeek.SUNDAY) continue
                for ((hora, tipo) in horarios) {
                    Loja.inserir("agenda", "id_agenda", mutableMapOf("id_medico" to id, "data" to dia.toString(),
                        "hora" to hora, "tipo_consulta" to tipo))
                }
            }
        }
        return agenda.filter { doMesmo(it["id_medico"], id) }
    }

    private fun quando(linha: Map<String, Any?>) = LocalDateTime.parse("${linha["data"]}T${linha["hora"]}")

    /** An unpaid booking past its deadline no longer holds its slot. */
    private fun prazoVencido(a: Map<String, Any?>): Boolean {
        val limite = a["data_limite"]?.toString().orEmpty()
        return a["status_pagamento"] in listOf("pendente", "recusado", "comprovante_recusado") && limite.isNotEmpty() &&
            LocalDateTime.parse(limite, dataHora).isBefore(LocalDateTime.now())
    }

    private fun livre(slot: Map<String, Any?>) = quando(slot).isAfter(LocalDateTime.now()) &&
        Loja.tabela("agendamentos").none {
            doMesmo(it["id_agenda"], slot["id_agenda"]) && it["status_agendamento"] != "cancelado" && !prazoVencido(it)
        }

    private fun resumo(m: Map<String, Any?>, tipo: String) = JSONObject()
        .put("idMedico", m["id_medico"])
        .put("nome", m["nome"])
        .put("especialidade", especialidade(m))
        .put("curriculo", "Graduação: ${m["graduacao"]} (${m["ano"]}). CRM ${m["crm"]}/${m["crm_estado"]}.")
        .put("valor", honorario(m, tipo))

    private fun especialidade(m: Map<String, Any?>) =
        listOf(m["especialidade1"], m["especialidade2"]).mapNotNull { it?.toString() }.filter { it.isNotBlank() }.joinToString(" e ")

    private fun buscarColaboradores(p: Pedido): Resposta = Resposta.json(Loja.tabela("medicos")
        .filter { it["colaborador"].toString().equals("SIM", true) }.map { resumo(it, "online") }.comoArray())

    private fun buscarMedicosOnline(p: Pedido): Resposta = Resposta.json(Loja.tabela("medicos")
        .filter { it["online"] == true }
        .map { resumo(it, "plantao").put("pixCopiaCola", pix(it, honorario(it, "plantao")!!, "PLANTAO${it["id_medico"]}")) }
        .comoArray())

    private fun agendamentoApi(p: Pedido): Resposta {
        val medico = Loja.buscar("medicos", "id_medico", p.query["medico_id"])
            ?: return Resposta.json(JSONObject().put("ok", false).put("erro", "médico não encontrado"), 404)
        return when (p.query["action"]) {
            "get_dias_disponiveis" -> {
                val prefixo = String.format(Locale.US, "%04d-%02d-", p.query["ano"]?.toIntOrNull() ?: 0, p.query["mes"]?.toIntOrNull() ?: 0)
                val dias = agendaDo(medico).filter { it["data"].toString().startsWith(prefixo) && livre(it) }
                    .map { it["data"].toString() }.distinct().sorted()
                Resposta.json(JSONObject().put("dias", JSONArray(dias)))
            }
            "get_horarios" -> Resposta.json(JSONObject().put("slots", agendaDo(medico)
                .filter { it["data"] == p.query["data"] }.sortedBy { it["hora"].toString() }
                .map { JSONObject().put("hora", it["hora"]).put("livre", livre(it)).put("id_agenda", it["id_agenda"]).put("tipo_consulta", it["tipo_consulta"]) }
                .comoArray()))
            "get_honorario" -> {
                val valor = honorario(medico, p.query["tipo_consulta"].orEmpty())
                    ?: return Resposta.json(JSONObject().put("ok", false).put("erro", "tipo de consulta desconhecido"))
                Resposta.json(JSONObject().put("ok", true).put("valor", valor).put("valor_formatado", moeda(valor)))
            }
            else -> Resposta.json(JSONObject().put("ok", false).put("erro", "ação desconhecida"), 400)
        }
    }

    private fun moeda(valor: Double) = String.format(ptBR, "R$ %,.2f", valor)

    /** A Pix "copia e cola" code (BR Code fields, CRC16-CCITT at the end) paying the doctor's key, his e-mail. */
    private fun pix(medico: Map<String, Any?>, valor: Double, txid: String): String {
        fun campo(id: String, v: String) = id + String.format("%02d", v.length) + v
        val nome = Normalizer.normalize(medico["nome"].toString(), Normalizer.Form.NFD)
            .replace(Regex("[^A-Za-z0-9 .]"), "").uppercase().take(25)
        val corpo = campo("00", "01") + campo("26", campo("00", "br.gov.bcb.pix") + campo("01", medico["email"].toString())) +
            campo("52", "0000") + campo("53", "986") + campo("54", String.format(Locale.US, "%.2f", valor)) +
            campo("58", "BR") + campo("59", nome) + campo("60", "SAO PAULO") + campo("62", campo("05", txid)) + "6304"
        var crc = 0xFFFF
        for (b in corpo.toByteArray()) {
            crc = crc xor ((b.toInt() and 0xFF) shl 8)
            repeat(8) { crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1 }
        }
        return corpo + String.format("%04X", crc and 0xFFFF)
    }

    /** Books a slot of the agenda, or an immediate consultation with a doctor on duty (tipo_consulta plantao). */
    private fun criarAgendamento(p: Pedido): Resposta {
        val paciente = Loja.buscar("pacientes", "id_paciente", p.param("id_paciente")) ?: return erro("Paciente não encontrado.")
        val medico = Loja.buscar("medicos", "id_medico", p.param("id_medico")) ?: return erro("Médico não encontrado.")
        val retorno = p.param("tipo_agendamento") == "retorno"
        val agora = LocalDateTime.now()
        val slot = if (p.param("tipo_consulta") == "plantao") {
            if (medico["online"] != true) return erro("Este médico não está mais de plantão.")
            null
        } else {
            val slot = agendaDo(medico).firstOrNull { doMesmo(it["id_agenda"], p.param("id_agenda")) }
                ?: return erro("Horário não encontrado na agenda do médico.")
            if (!livre(slot)) return erro("Este horário não está mais disponível.")
            slot
        }
        val tipo = slot?.get("tipo_consulta")?.toString() ?: "plantao"
        val horario = slot?.let { quando(it) } ?: agora
        val valor = if (retorno) 0.0 else honorario(medico, tipo)!!
        // Pix is due within 24 h and before the consultation; on duty, within 30 minutes.
        val limite = if (slot == null) agora.plusMinutes(30) else minOf(agora.plusHours(24), horario)
        val agendamento = Loja.inserir("agendamentos", "id_agendamento", mutableMapOf(
            "id_paciente" to paciente["id_paciente"], "id_medico" to medico["id_medico"], "id_agenda" to slot?.get("id_agenda"),
            "tipo_consulta" to tipo, "tipo_agendamento" to if (retorno) "retorno" else "primeira_consulta", "valor" to valor,
            "data" to horario.toLocalDate().toString(), "hora" to horario.format(DateTimeFormatter.ofPattern("HH:mm")),
            "data_limite" to if (retorno) "" else limite.format(dataHora),
            "status_pagamento" to if (retorno) "isento" else "pendente",
            "status_agendamento" to when { retorno -> "confirmado"; slot == null -> "aguardando_comprovante"; else -> "reservado" },
            "comprovante" to null, "comprovante_tipo" to null, "criado_em" to System.currentTimeMillis()
        ))
        agendamento["pix_copia_cola"] = if (retorno) "" else pix(medico, valor, "AG${agendamento["id_agendamento"]}")
        return Resposta.json(JSONObject().put("status", "sucesso").put("id_agendamento", agendamento["id_agendamento"])
            .put("valor", valor).put("data_limite", agendamento["data_limite"]).put("pix_copia_cola", agendamento["pix_copia_cola"]))
    }

    /** The receipt's type, read from its first bytes: PNG, JPEG, WEBP or PDF; null for anything else. */
    private fun tipoDoArquivo(dados: ByteArray): String? {
        val inicio = String(dados.copyOf(minOf(12, dados.size)), Charsets.ISO_8859_1)
        return when {
            inicio.startsWith("\u0089PNG") -> "image/png"
            inicio.startsWith("\u00FF\u00D8\u00FF") -> "image/jpeg"
            inicio.startsWith("RIFF") && inicio.drop(8).startsWith("WEBP") -> "image/webp"
            inicio.startsWith("%PDF") -> "application/pdf"
            else -> null
        }
    }

    private fun enviarComprovante(p: Pedido): Resposta {
        val paciente = ContasApi.pacienteDaSessao(p) ?: return erro("Sessão expirada. Entre novamente.", 401)
        val agendamento = Loja.buscar("agendamentos", "id_agendamento", p.param("id_agendamento"))
            ?.takeIf { doMesmo(it["id_paciente"], paciente["id_paciente"]) } ?: return erro("Agendamento não encontrado.")
        when {
            agendamento["status_agendamento"] == "cancelado" -> return erro("Esta consulta foi cancelada.")
            agendamento["status_pagamento"] in pagos + "isento" -> return erro("Esta consulta não tem pagamento pendente.")
            prazoVencido(agendamento) -> return erro("O prazo de pagamento desta reserva terminou.")
        }
        val arquivo = p.partes["comprovante"]?.takeIf { it.arquivo != null && it.dados.isNotEmpty() }
            ?: return erro("Anexe o comprovante do Pix.")
        val tipo = tipoDoArquivo(arquivo.dados) ?: return erro("Envie o comprovante como imagem (PNG, JPEG, WEBP) ou PDF.")
        agendamento["comprovante"] = arquivo.dados
        agendamento["comprovante_tipo"] = tipo
        agendamento["status_pagamento"] = "comprovante_enviado"
        // An on-duty request enters the doctor's queue once its receipt is sent.
        if (agendamento["tipo_consulta"] == "plantao" && p.param("confirmar_interesse") == "1") agendamento["status_agendamento"] = "solicitado"
        return Resposta.json(JSONObject().put("status", "sucesso"))
    }

    /** GET: the session patient's bookings; GET ?comprovante=id: the stored receipt; POST: cancels a booking. */
    private fun historicoConsultas(p: Pedido): Resposta {
        val paciente = ContasApi.pacienteDaSessao(p) ?: return erro("Sessão expirada. Entre novamente.", 401)
        val meus = Loja.tabela("agendamentos").filter { doMesmo(it["id_paciente"], paciente["id_paciente"]) }
        p.query["comprovante"]?.let { id ->
            val comprovante = meus.firstOrNull { doMesmo(it["id_agendamento"], id) }?.get("comprovante") as? ByteArray
                ?: return Resposta.texto("Comprovante não encontrado.", 404)
            return Resposta(200, comprovante, meus.first { doMesmo(it["id_agendamento"], id) }["comprovante_tipo"].toString())
        }
        if (p.metodo == "POST") return cancelar(meus, p)
        val agora = LocalDateTime.now()
        val consultas = meus.sortedByDescending { it["criado_em"] as Long }.map { a ->
            val medico = Loja.buscar("medicos", "id_medico", a["id_medico"])
            val cancelado = a["status_agendamento"] == "cancelado"
            val vencido = prazoVencido(a)
            val tipo = a["tipo_consulta"].toString()
            JSONObject()
                .put("id_agendamento", a["id_agendamento"])
                .put("status_pagamento", a["status_pagamento"])
                .put("status_agendamento", a["status_agendamento"])
                .put("pode_pagar", !cancelado && !vencido && a["status_pagamento"] in listOf("pendente", "recusado", "comprovante_recusado"))
                .put("prazo_vencido", vencido)
                .put("tem_comprovante", a["comprovante"] != null)
                .put("pode_cancelar", !cancelado && (tipo == "plantao" || quando(a).isAfter(agora)))
                .put("data_formatada", LocalDate.parse(a["data"].toString()).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")))
                .put("hora", a["hora"])
                .put("data_limite", a["data_limite"])
                .put("nome_medico", medico?.get("nome") ?: "")
                .put("tipo_atendimento", when (tipo) { "presencial" -> "Consulta presencial"; "plantao" -> "Plantão imediato"; else -> "Teleconsulta" } +
                    if (a["tipo_agendamento"] == "retorno") " · retorno" else "")
                .put("valor_pago", a["valor"])
                .put("tipo_consulta", tipo)
                .put("pix_copia_cola", a["pix_copia_cola"])
                .put("especialidade", medico?.let { especialidade(it) } ?: "")
        }
        val total = meus.filter { it["status_pagamento"] in pagos }.sumOf { it["valor"] as Double }
        return Resposta.json(JSONObject().put("total_gasto", String.format(ptBR, "%,.2f", total)).put("consultas", consultas.comoArray()))
    }

    private fun cancelar(meus: List<MutableMap<String, Any?>>, p: Pedido): Resposta {
        if (p.param("acao") != "cancelar_consulta") return erro("Ação desconhecida.", 400)
        val agendamento = meus.firstOrNull { doMesmo(it["id_agendamento"], p.param("id_agendamento")) }
            ?: return erro("Consulta não encontrada.", 404)
        if (agendamento["status_agendamento"] == "cancelado") return erro("Esta consulta já estava cancelada.")
        agendamento["status_agendamento"] = "cancelado"
        val pagou = agendamento["status_pagamento"] in pagos + "comprovante_enviado"
        return Resposta.json(JSONObject().put("status", "sucesso")
            .put("detalhe", if (pagou) "Consulta cancelada. O valor pago será analisado para estorno." else "Consulta cancelada."))
    }
}
