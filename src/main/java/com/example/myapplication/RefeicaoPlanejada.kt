/*
 * Totals are recomputed from alimentos on every call, so edits to the list are reflected.
 */
package com.example.myapplication

import com.google.gson.annotations.SerializedName

data class RefeicaoPlanejada(
    val chave: String,
    val refeicao: String,
    @SerializedName("cho_alvo_g") var choAlvoG: Double,
    val alimentos: MutableList<ItemCardapio> = mutableListOf()
) {
    fun getTotalChoG(): Double = alimentos.sumOf { it.choG }
    fun getTotalKcal(): Double = alimentos.sumOf { it.kcal }
    /**
     * Example: a summed choG of 50 against a choAlvoG of 45 gives 5.
     */
    fun getDiferencaChoG(): Double = getTotalChoG() - choAlvoG
}
