/*
 * Gson reads cho_alvo_g into choAlvoG, and alimentos is empty when constructed in Kotlin without
 * it.
 */
package com.example.myapplication

import com.google.gson.annotations.SerializedName

data class RefeicaoRecuperada(
    val chave: String,
    @SerializedName("cho_alvo_g") val choAlvoG: Double,
    val alimentos: List<ItemCardapio> = emptyList()
)
