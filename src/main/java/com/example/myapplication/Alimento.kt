package com.example.myapplication

import com.google.gson.annotations.SerializedName

// Classe que representa um alimento vindo do servidor
data class Alimento(
    @SerializedName("id_alimento") val id: Int,
    @SerializedName("alimento") val alimento: String,
    @SerializedName("medida_caseira") val medida: String,
    @SerializedName("peso_g_ml") val peso: Double,
    @SerializedName("cho_g") val cho: Double,
    @SerializedName("calorias_kcal") val calorias: Double
)
