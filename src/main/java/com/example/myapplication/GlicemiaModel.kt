/*
 * Holds one glucose reading; momento uses codes the adapter maps, and nullable fields may be
 * absent.
 */
package com.example.myapplication

data class GlicemiaModel(
    val idGlicemia: Int,
    val dataRegistro: String,
    val horaRegistro: String,
    val momento: String,        // jejum, pre_cafe, pos_jantar...
    val glicemiaMgDl: Int,
    val insulinaBasalUi: Double?,
    val insulinaUi: Double?,
    val carboidratoG: Double?,
    val observacoes: String?
)
