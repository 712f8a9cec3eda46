package com.example.myapplication

/** A doctor open for booking, as buscar_colaboradores lists it. */
data class ColaboradorModel(
    val id: Int,
    val nome: String,
    val especialidade: String,
    val curriculo: String,
    val valorConsulta: Double
)
