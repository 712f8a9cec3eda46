/*
 * Holds one weight-loss entry with a single medication and numeric dose.
 */
package com.example.myapplication

data class RegistroEmagrecimentoLegado(
    val data: String,
    val peso: Double,
    val altura: Double,
    val medicacao: String,
    val apresentacao: String,
    val dose: Double
)
