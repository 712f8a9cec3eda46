/*
 * Holds a medication record whose text form joins the non-blank name, presentation and dose with "
 * - ", or gives "Registro manual" when all three are blank.
 */
package com.example.myapplication

data class MedicacaoComercial(
    val nome: String,
    val dose: String,
    val apresentacao: String
) {
    override fun toString(): String {
        val partesNome = listOf(nome, apresentacao, dose)
            .filter { it.isNotBlank() }
            .joinToString(" - ")
        return partesNome.ifBlank { "Registro manual" }
    }
}
