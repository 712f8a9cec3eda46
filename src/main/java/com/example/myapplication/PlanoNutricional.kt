package com.example.myapplication

import com.google.gson.annotations.SerializedName

/**
 * Metas nutricionais diárias, com a distribuição percentual dos macronutrientes
 * (padrão 50/30/20).
 */
data class PlanoNutricional(
    @SerializedName("kcal_total") val kcalTotal: Double,
    @SerializedName("cho_g_total") val choGTotal: Double,
    @SerializedName("proteina_g_total") val proteinaGTotal: Double,
    @SerializedName("gordura_g_total") val gorduraGTotal: Double,
    // Distribuição-alvo em percentual das kcal.
    @SerializedName("perc_carboidrato") val percentualCho: Int = 50,
    @SerializedName("perc_proteina") val percentualProteina: Int = 30,
    @SerializedName("perc_gordura") val percentualGordura: Int = 20
) {
    /**
     * cafe, almoco and jantar share 70% of daily CHO equally, and every other key gets 30%/3. With
     * 300 g this gives 70 g and 30 g.
     */
    fun alvoCho(chave: String): Double =
        if (chave in setOf("cafe", "almoco", "jantar")) choGTotal * 0.70 / 3 else choGTotal * 0.30 / 3

    companion object {
        /**
         * Distribuição padrão 50% CHO / 30% proteína / 20% gordura em kcal,
         * convertida em gramas (4/4/9 kcal por grama).
         */
        fun porCalorias(kcal: Int): PlanoNutricional {
            // For 2000 kcal: 250 g CHO, 150 g protein, about 44.4 g fat. The percentage fields
            // keep their 50/30/20 defaults.
            return PlanoNutricional(
                kcalTotal = kcal.toDouble(),
                choGTotal = kcal * 0.50 / 4.0,
                proteinaGTotal = kcal * 0.30 / 4.0,
                gorduraGTotal = kcal * 0.20 / 9.0
            )
        }
    }
}
