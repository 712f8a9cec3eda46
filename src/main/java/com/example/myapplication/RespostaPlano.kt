/*
 * Holds a reply whose JSON key id_dieta_semana fills id, which stays null when absent.
 */
package com.example.myapplication

import com.google.gson.annotations.SerializedName

data class RespostaPlano(
    val ok: Boolean = false,
    val mensagem: String = "",
    @SerializedName("id_dieta_semana") val id: Int? = null
)
