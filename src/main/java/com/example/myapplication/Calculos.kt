/*
 * Computes weight divided by squared height, or 0 for non-positive height.
 */
package com.example.myapplication

fun calcularIMC(peso: Double, altura: Double): Double {
    // Aqui está a fórmula matemática
    return if (altura <= 0) 0.0 else peso / (altura * altura)
}
