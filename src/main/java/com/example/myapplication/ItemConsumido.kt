package com.example.myapplication

import java.util.UUID

/**
 * Each entry without an explicit id gets a distinct UUID.
 */
data class ItemConsumido(
    val id: String = UUID.randomUUID().toString(), // ID único para identificar a entrada
    val nome: String,
    val medidaUtilizada: String, // A medida usada no registro (ex: "1 fatia")
    val choTotal: Double,        // CHO total consumido
    val kcalTotal: Double        // Kcal total consumida
)
