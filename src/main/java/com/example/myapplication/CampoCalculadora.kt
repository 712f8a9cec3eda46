/*
 * Describes one calculator input field, with its options and flags for optional, zero and signed
 * values.
 */
package com.example.myapplication

data class CampoCalculadora(
    val id: String,
    val label: String,
    val hint: String,
    val options: List<OpcaoCalculadora>,
    val optional: Boolean,
    val allowZero: Boolean,
    val signed: Boolean
)
