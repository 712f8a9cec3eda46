/*
 * Holds a success flag and a message, defaulting to false and empty.
 */
package com.example.myapplication

data class RespostaAcaoPlano(
    val ok: Boolean = false,
    val mensagem: String = "",
)
