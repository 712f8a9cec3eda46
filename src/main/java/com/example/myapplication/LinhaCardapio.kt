package com.example.myapplication

/** A row of the planned menu list: a meal's header, or one of its foods. */
sealed class LinhaCardapio {
    data class Cabecalho(val refeicao: RefeicaoPlanejada) : LinhaCardapio()
    data class Alimento(val refeicao: String, val item: ItemCardapio) : LinhaCardapio()
}
