/*
 * Recovered menu; with no argument it starts with an empty meal list.
 */
package com.example.myapplication

data class CardapioRecuperado(
    val refeicoes: List<RefeicaoRecuperada> = emptyList()
)
