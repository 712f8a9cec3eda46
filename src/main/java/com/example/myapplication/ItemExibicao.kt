/*
 * Pairs a consumed item with its meal's index and name.
 */
package com.example.myapplication

data class ItemExibicao(
    val refeicaoIndex: Int,
    val nomeRefeicao: String,
    val item: ItemConsumido
)
