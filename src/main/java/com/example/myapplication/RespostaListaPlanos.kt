/*
 * Holds a list reply; missing fields default to false, an empty message and no plans.
 */
package com.example.myapplication

data class RespostaListaPlanos(
    val ok: Boolean = false,
    val mensagem: String = "",
    val planos: List<PlanoSalvoResumo> = emptyList(),
)
