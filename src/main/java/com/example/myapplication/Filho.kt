package com.example.myapplication

// Modelo de dados de um filho
data class Filho(
    val id: String,
    val nome: String,
    val dataNasc: String,
    val sexo: String,
    val altPai: Double,
    val altMae: Double,
    val origem: String = "FILHO"
)
