/*
 * Holds a single-plan reply; plan stays null unless supplied, with flag false and message empty.
 */
package com.example.myapplication

data class RespostaObterPlano(
    val ok: Boolean = false,
    val mensagem: String = "",
    val plano: PlanoSalvoCompleto? = null,
)
