package com.example.myapplication

data class Medida(
    val idMedida: String,
    val dataExibicao: String, // Para mostrar na tela
    val dataMysql: String,
    val altura: Float,
    val peso: Float,
    var velocidadeCrescimento: String = "--" // Campo para a velocidade de crescimento anual
)
