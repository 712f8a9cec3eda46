/*
 * Immutable value type grouping a month count with four float measures, compared by value.
 */
package com.example.myapplication

data class DadosReferencia(
    val meses: Float,
    val altMed: Float,
    val altDP: Float,
    val pesoMed: Float,
    val pesoDP: Float
)
