package com.example.myapplication

import com.google.gson.annotations.SerializedName

/** Resumo de um planejamento de cardápio semanal salvo (dieta_semana). */
data class PlanoSalvoResumo(
    @SerializedName("id_dieta_semana") val id: Int,
    @SerializedName("data_registro") val data: String,
    @SerializedName("hora_registro") val hora: String,
    @SerializedName("dias_semana") val diasSemana: String,
    @SerializedName("nome_paciente") val nomePaciente: String?,
    @SerializedName("kcal_total") val kcal: Double?,
    @SerializedName("cho_g_total") val cho: Double?
)
