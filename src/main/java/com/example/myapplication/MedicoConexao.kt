package com.example.myapplication

/**
 * Médico conectado, com estado de compartilhamento e vínculo clínico
 */
data class MedicoConexao(
    val idMedico: String,
    val nome: String,
    val crm: String,
    val crmEstado: String,
    val especialidade: String,
    var compartilhando: Boolean,
    val vinculoClinico: Boolean = false
)
