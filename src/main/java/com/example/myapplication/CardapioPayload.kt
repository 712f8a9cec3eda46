/*
 * Menu request body; Gson writes diasSemana under the JSON key dias_semana.
 */
package com.example.myapplication

import com.google.gson.annotations.SerializedName

data class CardapioPayload(
    val paciente: PacienteCardapio,
    @SerializedName("dias_semana") val diasSemana: List<String>,
    val refeicoes: List<RefeicaoPayload>
)
