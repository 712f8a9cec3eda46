/*
 * Holds fixed sex-specific reference tables and turns a measurement into the median and standard
 * deviation it is compared against. buscarPesoPorAltura and buscarReferenciaVC pick the male table
 * when sexo is 1 and the female table otherwise. Outside the table they clamp to the first or last
 * row; inside it they find the two bracketing rows and call interpolar for both the median and the
 * deviation. zParaPercentil, classificarAltura and classificarPeso each take a z-score: the first
 * turns it into a percentile label through a normal CDF built on erf, and the other two map it to
 * a text category. The tables are read-only lists, and no other state is shared between calls.
 */
package com.example.myapplication

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sqrt

/**
 * Stateless singleton: every function depends only on its arguments and the fixed tables, so calls
 * can be made in any order.
 */
object CalculadoraAuxologica {

    /**
     * buscarPesoPorAltura scans these rows in list order and needs altMed to rise from each row to
     * the next, so a new row must be inserted at its sorted position.
     */
    val tabelaMasc = listOf(
        DadosReferencia(0f, 49.9f, 2.0f, 3.5f, 0.5f),
        DadosReferencia(1f, 54.0f, 2.0f, 4.5f, 0.6f),
        DadosReferencia(3f, 60.7f, 2.16f, 5.93f, 0.73f),
        DadosReferencia(6f, 68.2f, 2.34f, 7.9f, 0.93f),
        DadosReferencia(12f, 76.3f, 2.69f, 10.2f, 1.14f),
        DadosReferencia(24f, 86.9f, 3.3f, 12.7f, 1.43f),
        DadosReferencia(36f, 94.2f, 3.83f, 14.2f, 1.7f),
        DadosReferencia(48f, 101.6f, 4.3f, 15.6f, 1.96f),
        DadosReferencia(60f, 108.3f, 4.74f, 17.5f, 2.34f),
        DadosReferencia(72f, 114.6f, 5.14f, 19.5f, 2.81f),
        DadosReferencia(84f, 120.5f, 5.46f, 21.5f, 3.43f),
        DadosReferencia(96f, 126.2f, 5.73f, 23.7f, 4.06f),
        DadosReferencia(216f, 174.7f, 6.65f, 63.0f, 8.29f)
    )

    /**
     * buscarReferenciaVC reads these rows in list order and needs meses to be ascending. The
     * spacing between rows varies, and each gap is bridged by a straight line, so rows do not have
     * to sit at a fixed step.
     */
    val tabelaVCMasc = listOf(
        ReferenciaVC(7.44f, 18.0f, 2.43f),
        ReferenciaVC(10.44f, 14.5f, 2.26f),
        ReferenciaVC(13.44f, 12.3f, 2.02f),
        ReferenciaVC(16.44f, 11.1f, 1.94f),
        ReferenciaVC(19.44f, 9.9f, 1.81f),
        ReferenciaVC(22.44f, 9.2f, 1.69f),
        ReferenciaVC(27.00f, 8.6f, 1.53f),
        ReferenciaVC(29.00f, 8.41f, 1.48f),
        ReferenciaVC(31.00f, 8.21f, 1.44f),
        ReferenciaVC(33.00f, 8.02f, 1.39f),
        ReferenciaVC(35.00f, 7.88f, 1.35f),
        ReferenciaVC(37.00f, 7.74f, 1.31f),
        ReferenciaVC(39.00f, 7.60f, 1.28f),
        ReferenciaVC(41.00f, 7.45f, 1.25f),
        ReferenciaVC(43.00f, 7.31f, 1.22f),
        ReferenciaVC(45.00f, 7.16f, 1.19f),
        ReferenciaVC(47.00f, 7.05f, 1.17f),
        ReferenciaVC(49.00f, 6.95f, 1.14f),
        ReferenciaVC(51.00f, 6.84f, 1.12f),
        ReferenciaVC(53.00f, 6.76f, 1.10f),
        ReferenciaVC(55.00f, 6.68f, 1.08f),
        ReferenciaVC(57.00f, 6.60f, 1.06f),
        ReferenciaVC(59.00f, 6.52f, 1.04f),
        ReferenciaVC(61.00f, 6.44f, 1.03f),
        ReferenciaVC(63.00f, 6.36f, 1.01f),
        ReferenciaVC(65.00f, 6.30f, 0.99f),
        ReferenciaVC(67.00f, 6.24f, 0.98f),
        ReferenciaVC(69.00f, 6.18f, 0.96f),
        ReferenciaVC(71.00f, 6.12f, 0.95f),
        ReferenciaVC(73.00f, 6.06f, 0.94f),
        ReferenciaVC(75.00f, 6.00f, 0.93f),
        ReferenciaVC(77.00f, 5.95f, 0.92f),
        ReferenciaVC(79.00f, 5.89f, 0.90f),
        ReferenciaVC(81.00f, 5.84f, 0.89f),
        ReferenciaVC(83.00f, 5.81f, 0.88f),
        ReferenciaVC(85.00f, 5.77f, 0.86f),
        ReferenciaVC(87.00f, 5.74f, 0.85f),
        ReferenciaVC(89.00f, 5.69f, 0.84f),
        ReferenciaVC(91.00f, 5.64f, 0.83f),
        ReferenciaVC(93.00f, 5.60f, 0.82f),
        ReferenciaVC(95.00f, 5.57f, 0.81f),
        ReferenciaVC(97.00f, 5.53f, 0.80f),
        ReferenciaVC(99.00f, 5.50f, 0.79f),
        ReferenciaVC(101.0f, 5.47f, 0.78f),
        ReferenciaVC(103.0f, 5.43f, 0.77f),
        ReferenciaVC(105.0f, 5.40f, 0.76f),
        ReferenciaVC(107.0f, 5.37f, 0.76f),
        ReferenciaVC(109.0f, 5.33f, 0.75f),
        ReferenciaVC(111.0f, 5.30f, 0.74f),
        ReferenciaVC(113.0f, 5.27f, 0.73f),
        ReferenciaVC(115.0f, 5.23f, 0.72f),
        ReferenciaVC(117.0f, 5.20f, 0.71f),
        ReferenciaVC(119.0f, 5.17f, 0.71f),
        ReferenciaVC(121.0f, 5.14f, 0.70f),
        ReferenciaVC(123.0f, 5.12f, 0.69f),
        ReferenciaVC(125.0f, 5.09f, 0.69f),
        ReferenciaVC(127.0f, 5.06f, 0.68f),
        ReferenciaVC(129.0f, 5.04f, 0.68f),
        ReferenciaVC(131.0f, 5.02f, 0.68f),
        ReferenciaVC(133.0f, 5.00f, 0.69f),
        ReferenciaVC(135.0f, 4.98f, 0.69f),
        ReferenciaVC(137.0f, 4.97f, 0.70f),
        ReferenciaVC(139.0f, 4.95f, 0.72f),
        ReferenciaVC(141.0f, 4.94f, 0.74f),
        ReferenciaVC(143.0f, 4.97f, 0.77f),
        ReferenciaVC(145.0f, 5.00f, 0.80f),
        ReferenciaVC(147.0f, 5.02f, 0.83f),
        ReferenciaVC(149.0f, 5.23f, 0.87f),
        ReferenciaVC(151.0f, 5.44f, 0.92f),
        ReferenciaVC(153.0f, 5.65f, 0.96f),
        ReferenciaVC(155.0f, 6.25f, 1.01f),
        ReferenciaVC(157.0f, 6.85f, 1.06f),
        ReferenciaVC(159.0f, 7.45f, 1.11f),
        ReferenciaVC(161.0f, 8.08f, 1.13f),
        ReferenciaVC(163.0f, 8.72f, 1.16f),
        ReferenciaVC(165.0f, 9.35f, 1.19f),
        ReferenciaVC(167.0f, 9.31f, 1.19f),
        ReferenciaVC(171.0f, 9.22f, 1.19f),
        ReferenciaVC(173.0f, 8.49f, 1.18f),
        ReferenciaVC(175.0f, 7.76f, 1.17f),
        ReferenciaVC(177.0f, 7.03f, 1.16f),
        ReferenciaVC(179.0f, 6.25f, 1.14f),
        ReferenciaVC(181.0f, 5.47f, 1.12f),
        ReferenciaVC(183.0f, 4.70f, 1.09f),
        ReferenciaVC(185.0f, 4.20f, 1.06f),
        ReferenciaVC(187.0f, 3.70f, 1.03f),
        ReferenciaVC(189.0f, 3.20f, 0.99f),
        ReferenciaVC(191.0f, 2.83f, 0.94f),
        ReferenciaVC(193.0f, 2.41f, 0.89f),
        ReferenciaVC(195.0f, 2.08f, 0.84f),
        ReferenciaVC(197.0f, 1.79f, 0.84f),
        ReferenciaVC(199.0f, 1.50f, 0.83f),
        ReferenciaVC(201.0f, 1.22f, 0.82f)
    )

    /**
     * Female counterpart of tabelaMasc with fewer rows, so interpolation spans wider gaps. The
     * same ascending-altMed rule applies.
     */
    val tabelaFem = listOf(
        DadosReferencia(0f, 49.1f, 1.9f, 3.4f, 0.5f),
        DadosReferencia(1f, 52.9f, 1.9f, 4.2f, 0.5f),
        DadosReferencia(12f, 74.5f, 2.6f, 9.4f, 1.1f),
        DadosReferencia(24f, 85.1f, 3.3f, 11.9f, 1.4f),
        DadosReferencia(36f, 92.9f, 3.8f, 13.8f, 1.7f),
        DadosReferencia(48f, 99.9f, 4.3f, 15.5f, 2.0f),
        DadosReferencia(60f, 107.2f, 4.74f, 18.3f, 2.31f),
        DadosReferencia(72f, 113.4f, 5.14f, 20.4f, 2.81f),
        DadosReferencia(192f, 162.2f, 6.0f, 55.8f, 7.95f)
    )

    /**
     * Used for every sexo other than 1. Like tabelaVCMasc, it must stay ascending in meses.
     */
    val tabelaVCFem = listOf(
        ReferenciaVC(7.44f, 19.0f, 2.43f),
        ReferenciaVC(10.44f, 15.9f, 2.26f),
        ReferenciaVC(13.44f, 13.5f, 2.02f),
        ReferenciaVC(16.44f, 11.8f, 1.94f),
        ReferenciaVC(19.44f, 10.6f, 1.81f),
        ReferenciaVC(22.44f, 9.6f, 1.69f),
        ReferenciaVC(27.00f, 8.7f, 1.53f),
        ReferenciaVC(29.00f, 8.5f, 1.49f),
        ReferenciaVC(31.00f, 8.31f, 1.45f),
        ReferenciaVC(33.00f, 8.12f, 1.39f),
        ReferenciaVC(35.00f, 7.97f, 1.35f),
        ReferenciaVC(37.00f, 7.82f, 1.31f),
        ReferenciaVC(39.00f, 7.68f, 1.28f),
        ReferenciaVC(41.00f, 7.52f, 1.25f),
        ReferenciaVC(43.00f, 7.37f, 1.22f),
        ReferenciaVC(45.00f, 7.22f, 1.19f),
        ReferenciaVC(47.00f, 7.09f, 1.17f),
        ReferenciaVC(49.00f, 6.96f, 1.15f),
        ReferenciaVC(51.00f, 6.84f, 1.12f),
        ReferenciaVC(53.00f, 6.76f, 1.10f),
        ReferenciaVC(55.00f, 6.68f, 1.08f),
        ReferenciaVC(57.00f, 6.60f, 1.06f),
        ReferenciaVC(59.00f, 6.52f, 1.05f),
        ReferenciaVC(61.00f, 6.44f, 1.04f),
        ReferenciaVC(63.00f, 6.36f, 1.01f),
        ReferenciaVC(65.00f, 6.30f, 0.99f),
        ReferenciaVC(67.00f, 6.24f, 0.97f),
        ReferenciaVC(69.00f, 6.18f, 0.96f),
        ReferenciaVC(71.00f, 6.12f, 0.95f),
        ReferenciaVC(73.00f, 6.06f, 0.94f),
        ReferenciaVC(75.00f, 6.00f, 0.93f),
        ReferenciaVC(77.00f, 5.94f, 0.91f),
        ReferenciaVC(79.00f, 5.89f, 0.90f),
        ReferenciaVC(81.00f, 5.84f, 0.89f),
        ReferenciaVC(83.00f, 5.80f, 0.87f),
        ReferenciaVC(85.00f, 5.77f, 0.86f),
        ReferenciaVC(87.00f, 5.74f, 0.85f),
        ReferenciaVC(89.00f, 5.69f, 0.84f),
        ReferenciaVC(91.00f, 5.64f, 0.83f),
        ReferenciaVC(93.00f, 5.60f, 0.82f),
        ReferenciaVC(95.00f, 5.56f, 0.81f),
        ReferenciaVC(97.00f, 5.53f, 0.80f),
        ReferenciaVC(99.00f, 5.50f, 0.79f),
        ReferenciaVC(101.0f, 5.49f, 0.78f),
        ReferenciaVC(103.0f, 5.49f, 0.78f),
        ReferenciaVC(105.0f, 5.49f, 0.78f),
        ReferenciaVC(107.0f, 5.48f, 0.78f),
        ReferenciaVC(109.0f, 5.47f, 0.78f),
        ReferenciaVC(111.0f, 5.46f, 0.78f),
        ReferenciaVC(113.0f, 5.45f, 0.79f),
        ReferenciaVC(115.0f, 5.44f, 0.79f),
        ReferenciaVC(117.0f, 5.44f, 0.80f),
        ReferenciaVC(119.0f, 5.46f, 0.82f),
        ReferenciaVC(121.0f, 5.48f, 0.84f),
        ReferenciaVC(123.0f, 5.50f, 0.87f),
        ReferenciaVC(125.0f, 5.64f, 0.90f),
        ReferenciaVC(127.0f, 5.78f, 0.93f),
        ReferenciaVC(129.0f, 5.92f, 0.97f),
        ReferenciaVC(131.0f, 6.35f, 0.99f),
        ReferenciaVC(133.0f, 6.78f, 1.02f),
        ReferenciaVC(135.0f, 7.21f, 1.05f),
        ReferenciaVC(137.0f, 7.56f, 1.06f),
        ReferenciaVC(139.0f, 7.91f, 1.08f),
        ReferenciaVC(141.0f, 8.27f, 1.10f),
        ReferenciaVC(143.0f, 8.23f, 1.10f),
        ReferenciaVC(145.0f, 8.20f, 1.10f),
        ReferenciaVC(147.0f, 8.17f, 1.10f),
        ReferenciaVC(149.0f, 7.63f, 1.09f),
        ReferenciaVC(151.0f, 7.10f, 1.08f),
        ReferenciaVC(153.0f, 6.57f, 1.07f),
        ReferenciaVC(155.0f, 5.88f, 1.05f),
        ReferenciaVC(157.0f, 5.19f, 1.03f),
        ReferenciaVC(159.0f, 4.48f, 1.01f),
        ReferenciaVC(161.0f, 3.94f, 0.98f),
        ReferenciaVC(163.0f, 3.40f, 0.94f),
        ReferenciaVC(165.0f, 2.86f, 0.91f),
        ReferenciaVC(167.0f, 2.53f, 0.86f),
        ReferenciaVC(169.0f, 2.19f, 0.82f),
        ReferenciaVC(171.0f, 1.86f, 0.77f),
        ReferenciaVC(173.0f, 1.60f, 0.70f),
        ReferenciaVC(175.0f, 1.34f, 0.64f),
        ReferenciaVC(177.0f, 1.08f, 0.57f)
    )

    // Aproximação polinomial da função erro
    private fun erf(x: Double): Double {
        // Fixed coefficients of the approximation. Changing any one of them shifts every
        // percentile that zParaPercentil produces.
        val a1 = 0.254829592; val a2 = -0.284496736; val a3 = 1.421413741; val a4 = -1.453152027; val a5 = 1.061405429; val p = 0.3275911
        // abs(x) keeps the denominator at least 1, so t always lies in (0, 1] for finite x.
        val t = 1.0 / (1.0 + p * abs(x))
        // Evaluates the polynomial in t by Horner's rule and damps it with exp(-x*x). At x=0 the
        // coefficients sum to about 1 and y is close to 0; for large |x| the product vanishes and
        // y approaches 1.
        val y = 1.0 - ((((a5 * t + a4) * t + a3) * t + a2) * t + a1) * t * exp(-x * x)
        // erf is odd, so the negative half mirrors the positive one. x=0 takes the first branch.
        return if (x >= 0) y else -y
    }

    /**
     * Computes the standard normal CDF as 0.5*(1+erf(z/√2)) and prints it as a percentage with one
     * decimal. For z=1, erf(0.7071)≈0.6827 gives cdf≈0.8413 and "P84.1"; z=0 gives "P50.0".
     * String.format uses the default locale, so the decimal separator may be a comma.
     */
    fun zParaPercentil(z: Float): String {
        val cdf = 0.5 * (1.0 + erf(z / sqrt(2.0)))
        return "P${"%.1f".format(cdf * 100)}"
    }

    /**
     * Straight-line interpolation between (x0,y0) and (x1,y1) with no clamping, so an x outside
     * [x0,x1] extrapolates; both lookups here only call it with x inside the segment. Example:
     * interpolar(70, 68.2, 76.3, 7.9, 10.2) uses the fraction 1.8/8.1≈0.222 and returns
     * 7.9+0.222*2.3≈8.41.
     */
    fun interpolar(x: Float, x0: Float, x1: Float, y0: Float, y1: Float): Float {
        // Treats nearly equal x0 and x1 as a single point and returns y0, which avoids dividing by
        // a value near zero.
        if (abs(x1 - x0) < 0.001f) return y0
        return y0 + (x - x0) * ((y1 - y0) / (x1 - x0))
    }

    /**
     * Returns (pesoMed, pesoDP) for a height by finding the adjacent rows whose altMed values
     * bracket it. Each segment is half-open, so a height equal to a row's altMed returns that
     * row's values exactly.
     */
    fun buscarPesoPorAltura(alturaAtual: Float, sexo: Int): Pair<Float, Float> {
        // Any sexo other than 1, such as 0 or 2, selects the female table.
        val tabela = if (sexo == 1) tabelaMasc else tabelaFem
        val n = tabela.size

        // Trava o limite inferior
        if (alturaAtual <= tabela[0].altMed) return Pair(tabela[0].pesoMed, tabela[0].pesoDP)

        // Trava o limite superior
        if (alturaAtual >= tabela[n - 1].altMed) return Pair(tabela[n - 1].pesoMed, tabela[n - 1].pesoDP)

        // Interpola
        for (i in 0 until n - 1) {
            if (alturaAtual >= tabela[i].altMed && alturaAtual < tabela[i + 1].altMed) {
                // Median and deviation are interpolated with the same fraction of the segment, so
                // both move together between the two rows.
                val pMed = interpolar(alturaAtual, tabela[i].altMed, tabela[i + 1].altMed, tabela[i].pesoMed, tabela[i + 1].pesoMed)
                val pDP = interpolar(alturaAtual, tabela[i].altMed, tabela[i + 1].altMed, tabela[i].pesoDP, tabela[i + 1].pesoDP)
                return Pair(pMed, pDP)
            }
        }
        // Reached only when no segment matches, for example a NaN height, whose comparisons are
        // all false. The caller then gets median 0 and deviation 1.
        return Pair(0f, 1f)
    }

    /**
     * Uses the same clamp-then-interpolate scheme as buscarPesoPorAltura, keyed on meses and
     * returning (vcMed, vcDP). If adjacent rows have meses 7.44 and 10.44 and vcMed 18.0 and 14.5,
     * an age of 8 gives the fraction 0.56/3≈0.187 and vcMed≈17.35.
     */
    fun buscarReferenciaVC(idadeMeses: Float, sexo: Int): Pair<Float, Float> {
        val tabela = if (sexo == 1) tabelaVCMasc else tabelaVCFem
        val n = tabela.size

        // Ages before the first row, including negative ones, reuse the first row's values.
        if (idadeMeses <= tabela[0].meses) return Pair(tabela[0].vcMed, tabela[0].vcDP)
        // Ages past the last row keep the last row's values instead of extrapolating.
        if (idadeMeses >= tabela[n - 1].meses) return Pair(tabela[n - 1].vcMed, tabela[n - 1].vcDP)

        for (i in 0 until n - 1) {
            if (idadeMeses >= tabela[i].meses && idadeMeses < tabela[i + 1].meses) {
                val vcM = interpolar(idadeMeses, tabela[i].meses, tabela[i + 1].meses, tabela[i].vcMed, tabela[i + 1].vcMed)
                val vcD = interpolar(idadeMeses, tabela[i].meses, tabela[i + 1].meses, tabela[i].vcDP, tabela[i + 1].vcDP)
                return Pair(vcM, vcD)
            }
        }
        // Reached only when no segment matches, such as a NaN age, and returns median 0 and
        // deviation 1.
        return Pair(0f, 1f)
    }

    /**
     * Checks run from the lowest threshold up, so z=-3 exactly is "Baixa estatura" and z=2 exactly
     * stays normal. A NaN z matches no branch and is reported as normal.
     */
    fun classificarAltura(z: Float): String {
        return when {
            z < -3 -> "Estatura muito baixa"
            z < -2 -> "Baixa estatura"
            z > 2 -> "Alta estatura"
            else -> "Estatura normal - confira o seu percentil"
        }
    }

    fun classificarPeso(z: Float): String {
        return when {
            z < -2 -> "Baixo peso"
            // The upper bound matters because branches are tried in order: without it, every z
            // above 2 would stop here and "Obesidade" could never be returned. z=2.5 is
            // "Sobrepeso", while z=2 and NaN fall through to "Peso adequado".
            z > 2 && z <= 2.5 -> "Sobrepeso"
            z > 2.5 -> "Obesidade"
            else -> "Peso adequado"
        }
    }
}
