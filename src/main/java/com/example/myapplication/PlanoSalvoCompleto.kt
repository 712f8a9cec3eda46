package com.example.myapplication

import com.google.gson.annotations.SerializedName

/** Detalhe de um plano salvo: id, dias da semana e o cardápio, que pode faltar. */
data class PlanoSalvoCompleto(
    @SerializedName("id_dieta_semana") val id: Int,
    @SerializedName("dias_semana") val diasSemana: String,
    @SerializedName("cardapio_json") val cardapio: CardapioRecuperado?
)
