/*
 * Has the same visit fields as Consulta, but weight comes before height in the constructor.
 */
package com.example.myapplication

import java.io.Serializable

data class ConsultaCresc(
    val data: String,
    val idadeMeses: Float,
    val peso: Float,
    val altura: Float
) : Serializable
