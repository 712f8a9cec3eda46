// Stand-in server (see StandInServer.kt): patient and doctor accounts, sessions, duty and the doctor's panel.
package com.example.standin

import java.security.SecureRandom
import java.time.LocalDate
import org.json.JSONObject

object ContasApi : Area {
    private val aleatorio = SecureRandom()

    override fun rotas(): Map<String, Rota> = mapOf(
        "cadastrar_paciente" to ::cadastrarPaciente,
        "login_paciente" to ::loginPaciente,
        "cadastrar_medico" to ::cadastrarMedico,
        "login_medico" to ::loginMedico,
        "atualizar_status" to ::atualizarStatus,
        "painel_medico_api" to ::painelMedico,
        "alterar_senha" to ::alterarSenha
    )

    /** The patient whose session the request carries (X-Hormet-Session, or Authorization: Bearer), if any. */
    fun pacienteDaSessao(p: Pedido): MutableMap<String, Any?>? {
        val token = p.cabecalho("X-Hormet-Session") ?: p.cabecalho("Authorization")?.removePrefix("Bearer ")?.trim()
        val sessao = token?.let { Loja.buscar("sessoes", "token", it) } ?: return null
        return Loja.buscar("pacientes", "id_paciente", sessao["id_paciente"])
    }

    private fun so(digitos: String?) = digitos.orEmpty().filter { it.isDigit() }

    private fun cadastrarPaciente(p: Pedido): Resposta {
        val nome = p.param("nome").orEmpty().trim()
        val email = p.param("email").orEmpty().trim()
        val senha = p.param("senha").orEmpty()
        if (nome.isEmpty() || email.isEmpty() || senha.isEmpty()) return Resposta.texto("Erro: dados obrigatórios ausentes")
        val cpf = so(p.param("cpf"))
        if (Loja.tabela("pacientes").any { it["email"].toString().equals(email, true) || (cpf.isNotEmpty() && it["cpf"] == cpf) }) {
            return Resposta.texto("Erro: e-mail ou CPF já cadastrado")
        }
        Loja.inserir("pacientes", "id_paciente", mutableMapOf(
            "nome" to nome, "nascimento" to p.param("nascimento"), "sexo" to p.param("sexo"), "cpf" to cpf,
            "telefone" to p.param("telefone"), "email" to email, "senha" to senha
        ), "contas")
        return Resposta.texto("Sucesso")
    }

    private fun loginPaciente(p: Pedido): Resposta {
        val login = p.param("login").orEmpty().trim()
        val paciente = Loja.tabela("pacientes").firstOrNull {
            it["email"].toString().equals(login, true) || (so(login).length == 11 && it["cpf"] == so(login))
        } ?: return Resposta.texto("ContaNaoEncontrada")
        if (paciente["senha"] != p.param("senha")) return Resposta.texto("SenhaIncorreta")
        val token = ByteArray(32).also { aleatorio.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        Loja.tabela("sessoes").add(mutableMapOf("token" to token, "id_paciente" to paciente["id_paciente"]))
        return Resposta.texto("Sucesso|${paciente["id_paciente"]}|${paciente["nome"]}|$token")
    }

    private fun cadastrarMedico(p: Pedido): Resposta {
        val nome = p.param("nome").orEmpty().trim()
        val email = p.param("email").orEmpty().trim()
        val crm = p.param("crm").orEmpty().trim()
        if (nome.isEmpty() || email.isEmpty() || crm.isEmpty() || p.param("senha").isNullOrEmpty()) {
            return Resposta.texto("Erro: dados obrigatórios ausentes")
        }
        if (Loja.tabela("medicos").any { it["email"].toString().equals(email, true) }) return Resposta.texto("Erro: e-mail já cadastrado")
        val medico = mutableMapOf<String, Any?>("online" to false)
        for (campo in listOf("nome", "nascimento", "sexo", "crm", "crm_estado", "especialidade1", "especialidade2",
                "graduacao", "ano", "whatsapp", "email", "senha", "colaborador")) medico[campo] = p.param(campo)?.trim()
        Loja.inserir("medicos", "id_medico", medico, "contas")
        return Resposta.texto("Sucesso")
    }

    private fun loginMedico(p: Pedido): Resposta {
        val login = p.param("login").orEmpty().trim()
        val medico = Loja.tabela("medicos").firstOrNull { it["email"].toString().equals(login, true) }
        if (medico == null || medico["senha"] != p.param("senha")) return Resposta.texto("Erro: dados incorretos")
        return Resposta.texto("Sucesso|${medico["id_medico"]}|${medico["nome"]}")
    }

    private fun atualizarStatus(p: Pedido): Resposta {
        val medico = Loja.buscar("medicos", "id_medico", p.param("id_medico")) ?: return Resposta.texto("Erro: médico não encontrado")
        medico["online"] = p.param("status") == "1"
        return Resposta.texto("Sucesso")
    }

    private fun painelMedico(p: Pedido): Resposta {
        val medico = Loja.buscar("medicos", "id_medico", p.query["id_medico"])
            ?: return Resposta.json(JSONObject().put("erro", "médico não encontrado"), 404)
        if (p.metodo == "POST") medico["online"] = p.json.optBoolean("ativo", false)
        val doMedico = Loja.tabela("agendamentos").filter { it["id_medico"].toString() == medico["id_medico"].toString() }
        val fila = doMedico.filter { it["tipo_consulta"] == "plantao" && it["comprovante"] != null && it["status_agendamento"] != "cancelado" }
            .map { a ->
                val paciente = Loja.buscar("pacientes", "id_paciente", a["id_paciente"])
                JSONObject().put("id_agendamento", a["id_agendamento"]).put("nome_paciente", paciente?.get("nome") ?: "")
            }
        val hoje = LocalDate.now().toString()
        return Resposta.json(JSONObject()
            .put("plantao_online", medico["online"] == true)
            .put("pacientes_fila", fila.comoArray())
            .put("total_consultas_hoje", doMedico.count { it["data"] == hoje && it["status_agendamento"] != "cancelado" }))
    }

    private fun alterarSenha(p: Pedido): Resposta {
        val (tabela, coluna) = if (p.param("tipo_usuario") == "medico") "medicos" to "id_medico" else "pacientes" to "id_paciente"
        val conta = Loja.buscar(tabela, coluna, p.param("id_usuario")) ?: return Resposta.texto("Erro: usuário não encontrado")
        if (conta["senha"] != p.param("senha_atual")) return Resposta.texto("Erro: a senha atual não confere")
        val nova = p.param("nova_senha").orEmpty()
        if (nova.length < 6) return Resposta.texto("Erro: a nova senha precisa de pelo menos 6 caracteres")
        conta["senha"] = nova
        return Resposta.texto("Sucesso")
    }
}
