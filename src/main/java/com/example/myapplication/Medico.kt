/*
 * Holds a doctor record parsed from the remote list and passed on through intent extras.
 */
package com.example.myapplication

data class Medico(
    val id: String,
    val nome: String,
    val specialty: String,
    val valor: Double,
    val pixCopiaCola: String,
    val curriculo: String
)
