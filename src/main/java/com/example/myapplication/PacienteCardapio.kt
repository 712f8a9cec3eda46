package com.example.myapplication

// Quem é o paciente aqui
data class PacienteCardapio(val id: Int, val nome: String)
