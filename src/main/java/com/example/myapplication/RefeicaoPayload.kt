/*
 * Gson maps the annotated properties to snake_case JSON keys in both directions.
 */
package com.example.myapplication

import com.google.gson.annotations.SerializedName

/**
 * Totals are fixed values, unlike the getters in RefeicaoPlanejada.
 */
data class RefeicaoPayload(
    val chave: String,
    val refeicao: String,
    @SerializedName("cho_alvo_g") val choAlvoG: Double,
    @SerializedName("total_cho_g") val totalChoG: Double,
    @SerializedName("total_kcal") val totalKcal: Double,
    @SerializedName("diferenca_cho_g") val diferencaChoG: Double,
    val alimentos: List<ItemCardapio>
)
