package com.example.myapplication

data class ReferenciaVC(
    val meses: Float,   // idade em meses
    val vcMed: Float,   // mediana
    val vcDP: Float     // desvio padrão
)
