package com.example.myapplication

// Arquivo de model de apoio.
data class DiaAlimentar(
    val nomePaciente: String,
    val numeroDia: Int,
    val refeicoes: List<Refeicao> = mutableListOf(
        Refeicao("Uso Individual"),
        Refeicao("Café da Manhã"),
        Refeicao("Lanche-Manhã"),
        Refeicao("Almoço"),
        Refeicao("Lanche-Tarde"),
        Refeicao("Jantar"),
        Refeicao("Ceia")
    )
)
