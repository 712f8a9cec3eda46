/*
 * Extends the visit record with an id that defaults to empty and a second date, dataMysql.
 */
package com.example.myapplication

import java.io.Serializable

data class ConsultaCresc1(
    val id: String = "",
    val data: String,
    val dataMysql: String,
    val idadeMeses: Float,
    val peso: Float,
    val altura: Float
) : Serializable
