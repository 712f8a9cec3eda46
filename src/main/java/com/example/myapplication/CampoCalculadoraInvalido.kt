/*
 * Error for a rejected calculator field, carrying the offending field's id with its message.
 */
package com.example.myapplication

class CampoCalculadoraInvalido(
    val campoId: String,
    mensagem: String
) : IllegalArgumentException(mensagem)
