/*
 * Holds one measurement: two date strings, height and weight.
 */
package com.example.myapplication

data class MedidaCresc(
    val idMedida: String,
    val dataExibicao: String,
    val dataMysql: String,
    val altura: Float,
    val peso: Float
)
