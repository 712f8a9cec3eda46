/*
 * Holds one visit's date, age in months, height and weight as a Serializable record.
 */
package com.example.myapplication

import java.io.Serializable

data class Consulta(
    val data: String,
    val idadeMeses: Float,
    val altura: Float,
    val peso: Float
) : Serializable
