/*
 * Pairs a minimum value with a text and a severity string.
 */
package com.example.myapplication

data class FaixaCalculadora(
    val minimum: Double,
    val text: String,
    val severity: String,
)
