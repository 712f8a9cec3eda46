package com.example.myapplication

data class RegistroEmagrecimento(
    val data: String,
    val peso: Double,
    val altura: Double,
    val medicamento: String,
    val marcaComercial: String,
    val apresentacao: String,
    /** Dose informada pelo paciente, em mg; pode faltar. */
    val doseInformadaMg: Double?,
    val cliquesRelatados: Int?,
    val tolerabilidade: String,
    val alertasTriagem: List<String>
)
