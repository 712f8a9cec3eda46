/*
 * Holds a result: texto is required, nivel defaults to empty and valorPrincipal to null.
 */
package com.example.myapplication

data class ResultadoCalculadora(
    val texto: String,
    val nivel: String = "",
    val valorPrincipal: Double? = null,
)
