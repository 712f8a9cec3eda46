/*
 * Totals are plain mutable fields, not recomputed when itens changes.
 */
package com.example.myapplication

data class Refeicao(
    val tipo: String,
    val itens: MutableList<ItemConsumido> = mutableListOf(),
    var totalCHO: Double = 0.0,
    var totalKcal: Double = 0.0
)
