package com.example.myapplication

import com.google.gson.annotations.SerializedName

import java.util.UUID

/**
 * A missing id gets a new random UUID, so otherwise identical items are not equal.
 */
data class ItemCardapio(
    val id: String = UUID.randomUUID().toString(), // Cria um ID único se não houver
    val nome: String,
    val medida: String, // Ex: "1 unidade média (cerca de 100g)"
    @SerializedName("cho_g") // Mapeia "cho_g" do JSON para "choG" no Kotlin
    val choG: Double, // Quantidade de carboidratos em gramas (g)
    val kcal: Double  // Quantidade de calorias
)
