package com.example.myapplication

// Arquivo de model de apoio.
data class DefinicaoCalculadora(
    val id: String,
    val category: String,
    val title: String,
    val notice: String,
    val fields: List<CampoCalculadora>,
    val bands: List<FaixaCalculadora>
)
