/*
 * Turns the raw text a user types into a calculator's fields into numbers, checks them, and
 * computes a clinical score or formula chosen by the definition's id. The result is Portuguese
 * text, a severity tag ("", "warning" or "danger") and a main numeric value. `calcular` first
 * fills a map of field id to number, then takes one of two paths: a generic banded score when the
 * definition has bands, or a `when` branch on `def.id` that runs the formula. Blood gas
 * interpretation is handed off to `gasometria`, which builds its text from several paragraphs. Bad
 * input raises `CampoCalculadoraInvalido` tagged with the field id, and an unknown id raises
 * `IllegalArgumentException`.
 */
package com.example.myapplication

import java.util.Locale
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.sqrt

object CalculadorasClinicas {

    /**
     * Accepts a comma as the decimal separator, so "7,40" parses as 7.4, and surrounding
     * whitespace is ignored. Text such as "NaN" or "Infinity" parses but is then rejected by the
     * finiteness check, so the caller gets null.
     */
    fun decimal(texto: String): Double? = texto.trim().replace(',', '.').toDoubleOrNull()
        ?.takeIf { it.isFinite() }

    /**
     * Each cutoff is an exclusive upper bound: 24.99 is "Peso adequado" while 25.0 is already
     * "Sobrepeso".
     */
    fun classeImc(imc: Double): String = when {
        imc < 18.5 -> "Baixo peso"
        imc < 25 -> "Peso adequado"
        imc < 30 -> "Sobrepeso"
        imc < 35 -> "Obesidade grau I"
        imc < 40 -> "Obesidade grau II"
        else -> "Obesidade grau III"
    }

    fun calcular(def: DefinicaoCalculadora, entradas: Map<String, String>): ResultadoCalculadora {
        val n = mutableMapOf<String, Double>()
        // Fields are handled in definition order. A blank optional field is skipped and never
        // enters `n`. A blank required field throws. An option field must match an option value
        // exactly and is stored only if that value parses as a number. Any other field must parse
        // and pass the sign rules.
        def.fields.forEach { c ->
            val raw = entradas[c.id].orEmpty().trim()
            if (raw.isBlank() && c.optional) return@forEach
            if (raw.isBlank()) throw CampoCalculadoraInvalido(c.id, "Informe ${c.label}.")
            if (c.options.isNotEmpty()) {
                if (c.options.none { it.value == raw }) throw CampoCalculadoraInvalido(c.id, "Selecione uma opção válida.")
                decimal(raw)?.let { n[c.id] = it }
                return@forEach
            }
            val valor = decimal(raw) ?: throw CampoCalculadoraInvalido(c.id, "Informe um número válido.")
            // A signed field accepts any finite number. Otherwise the value must be non-negative
            // and, unless `allowZero`, also non-zero, so 0 is rejected when `allowZero` is false
            // and -1 is rejected whenever `signed` is false.
            val valido = c.signed || (valor >= 0.0 && (c.allowZero || valor != 0.0))
            if (!valido) throw CampoCalculadoraInvalido(c.id, "Informe um valor ${if (c.allowZero) "maior ou igual a zero" else "maior que zero"}.")
            n[c.id] = valor
        }
        // The banded path sums every value stored in `n`, including numeric option values and
        // filled optional fields. `lastOrNull` relies on bands being listed in ascending
        // `minimum`. With minima 0, 3 and 6, a total of 4 selects the band at 3, and a total below
        // every minimum falls back to the first band.
        if (def.bands.isNotEmpty()) {
            val total = n.values.sum()
            val faixa = def.bands.lastOrNull { total >= it.minimum } ?: def.bands.first()
            // Whole totals print without decimals and others with one, so 4.0 shows as "4" and 4.5
            // as "4,5".
            return ResultadoCalculadora("Pontuação: ${f(total, if (total % 1.0 == 0.0) 0 else 1)}\n\n${faixa.text}", faixa.severity, total)
        }

        // The local helper takes the value before the level, the reverse of the constructor's
        // order, and defaults to no value and an empty level.
        fun resultado(texto: String, valor: Double? = null, nivel: String = "") = ResultadoCalculadora(texto, nivel, valor)

        // `n.v` uses `getValue`, so a field a formula needs that is absent from `n` (a blank
        // optional field or a non-numeric option) raises `NoSuchElementException` rather than
        // `CampoCalculadoraInvalido`.
        val resultado = when (def.id) {
            "insuf_adrenal" -> {
                val total = n.values.sum()
                val texto = when {
                    total <= 2 -> "Baixa suspeição clínico-laboratorial."
                    total <= 4 -> "Suspeição moderada. Considerar ACTH, cortisol e teste de estímulo quando indicado."
                    else -> "Alta suspeição. Se instável, tratar como crise adrenal sem aguardar exames."
                }
                resultado("Pontuação clínica: ${f(total, 0)}\n\n$texto", total, if (total > 4) "danger" else if (total > 2) "warning" else "")
            }
            "deficit_hidrico_cad" -> {
                // The result is in millilitres, for example 20 × 100 = 2000 mL, shown as "2,00 L".
                val deficit = n.v("peso") * n.v("gravidade")
                resultado("Déficit estimado: ${f(deficit, 0)} mL (${f(deficit / 1000, 2)} L)\n\nA reposição deve considerar estado hemodinâmico, idade, sódio corrigido e risco de edema cerebral.", deficit)
            }
            "correcao_sodio" -> {
                // Example: a target of 130, a current value of 120 and 12 hours give 10 mEq/L at
                // 0,83 mEq/L/h, which is 20 mEq/L per 24 h. The `abs` checks flag fast falls as
                // well as fast rises.
                val delta = n.v("sodio_alvo") - n.v("sodio_atual")
                val velocidade = delta / n.v("horas")
                val delta24 = velocidade * 24
                val texto = if (abs(delta24) <= 8) "Variação equivalente em 24h ≤ 8 mEq/L, conforme o limite usado no portal. Individualizar a meta e monitorar." else "Atenção: velocidade potencialmente excessiva de correção."
                resultado("Variação planejada: ${f(delta)} mEq/L\nVelocidade: ${f(velocidade, 2)} mEq/L/h\nEquivalente em 24h: ${f(delta24)} mEq/L\n\n$texto", delta, if (abs(delta24) > 8) "danger" else "")
            }
            "homa_ir" -> {
                // Glucose times insulin over 405, for example 100 × 10 / 405 ≈ 2,47, which stays
                // below the 2.5 warning cutoff.
                val homa = n.v("glicemia") * n.v("insulina") / 405
                resultado("HOMA-IR: ${f(homa, 2)}\n\n${if (homa > 2.5) "Sugere resistência insulínica, dependendo do ponto de corte adotado." else "Sem resistência insulínica evidente pelo ponto de corte usual."}", homa, if (homa > 2.5) "warning" else "")
            }
            "zscore_pediatrico" -> {
                val z = (n.v("valor") - n.v("media")) / n.v("dp")
                val texto = when {
                    z < -2 -> "Abaixo de -2 DP."
                    z > 2 -> "Acima de +2 DP."
                    else -> "Dentro da faixa entre -2 e +2 DP."
                }
                resultado("Z-score: ${f(z, 2)}\n\n$texto", z, if (abs(z) > 2) "warning" else "")
            }
            "anion_gap" -> {
                val ag = n.v("sodio") - (n.v("cloro") + n.v("bicarbonato"))
                // Albumin is optional. When it is present, AG gains 2.5 for each unit below 4, so
                // AG 10 with albumin 2 becomes 15, and the corrected value is the one checked
                // against 12.
                val agc = n["albumina"]?.let { ag + 2.5 * (4 - it) }
                resultado("AG: ${f(ag)} mEq/L${agc?.let { "\nAG corrigido: ${f(it)} mEq/L" }.orEmpty()}\n\n${if ((agc ?: ag) > 12) "Ânion gap aumentado." else "Ânion gap dentro da faixa usual."}", ag, if ((agc ?: ag) > 12) "warning" else "")
            }
            "estresse_corticoide", "hidrocortisona" -> {
                // Both ids multiply body surface by a per-id factor field, "dose" for maintenance
                // and "gravidade" for stress dosing.
                val dose = n.v("superficie") * n.v(if (def.id == "hidrocortisona") "dose" else "gravidade")
                resultado("Dose diária de hidrocortisona: ${f(dose)} mg/dia\n\n${if (def.id == "hidrocortisona") "Geralmente dividida em 2 a 3 tomadas ao dia." else "Em crise adrenal, priorizar hidrocortisona EV, volume e correção hidroeletrolítica."}", dose)
            }
            "sc", "imc" -> {
                // Values above 3 are taken as centimetres, so 170 becomes 1.70, while 2.5 is kept
                // as metres.
                var altura = n.v("altura")
                // Altura informada em centímetros é convertida para metros
                if (altura > 3) altura /= 100
                if (def.id == "sc") {
                    // Height is multiplied back to centimetres for Mosteller: 70 kg and 1.70 m
                    // give √(70 × 170 / 3600) ≈ 1,82 m².
                    val sc = sqrt(n.v("peso") * altura * 100 / 3600)
                    resultado("Superfície corporal: ${f(sc, 2)} m²\nFórmula de Mosteller", sc)
                } else {
                    val imc = n.v("peso") / (altura * altura)
                    // The level follows `classeImc`: 30 and above is danger, and overweight or
                    // underweight is a warning.
                    resultado("IMC: ${f(imc, 2)} kg/m²\n\n${classeImc(imc)}", imc, if (imc >= 30) "danger" else if (imc >= 25 || imc < 18.5) "warning" else "")
                }
            }
            "conversao_corticoide" -> {
                // The origin and destination option values act as relative factors, so the dose
                // scales by destination over origin. The label is looked up from the option whose
                // value equals the submitted destination.
                val dose = n.v("dose") * n.v("destino") / n.v("origem")
                val destino = def.fields.first { it.id == "destino" }.options.first { it.value == entradas["destino"] }.text
                resultado("Dose equivalente de $destino: ${f(dose, 2)} mg\n\nConversão aproximada. Ajustar conforme contexto clínico, duração de uso e potência mineralocorticoide.", dose)
            }
            "sodio_corrigido" -> {
                // Sodium rises 1.6 for each 100 of glucose above 100, so Na 130 with glucose 600
                // gives 138. Glucose below 100 lowers the result.
                val sodio = n.v("sodio") + 1.6 * ((n.v("glicemia") - 100) / 100)
                resultado("Na corrigido: ${f(sodio)} mEq/L", sodio)
            }
            "osmolaridade_efetiva" -> {
                // Twice sodium plus glucose over 18, so 140 and 180 give 290.
                val osm = 2 * n.v("sodio") + n.v("glicemia") / 18
                resultado("Osmolaridade efetiva: ${f(osm)} mOsm/kg", osm)
            }
            "burch_wartofsky" -> {
                // Sums every stored value, like the banded path, but applies its own cutoffs of 25
                // and 45.
                val total = n.values.sum()
                val texto = when {
                    total < 25 -> "Tempestade tireotóxica improvável."
                    total < 45 -> "Sugere tireotoxicose iminente ou possível."
                    else -> "Altamente sugestivo de tempestade tireotóxica."
                }
                resultado("Pontuação: ${f(total, 0)}\n\n$texto", total, if (total >= 45) "danger" else if (total >= 25) "warning" else "")
            }
            "deficit_agua_livre" -> {
                val sodio = n.v("sodio")
                // Sodium below 140 is reported as an error on the "sodio" field instead of
                // yielding a negative deficit.
                if (sodio < 140) throw CampoCalculadoraInvalido("sodio", "Esta estimativa de déficit é destinada à hipernatremia (Na ≥ 140 mEq/L).")
                // "sexo" is an option whose numeric value is the body-water fraction. Na 160, 70
                // kg and 0.6 give 42 × (160/140 − 1) ≈ 6,00 L.
                val deficit = n.v("peso") * n.v("sexo") * (sodio / 140 - 1)
                resultado("Déficit estimado: ${f(deficit, 2)} L\n\nCorrigir lentamente, evitando queda rápida do sódio.", deficit)
            }
            "dose_levotiroxina" -> {
                val dose = n.v("peso") * n.v("grupo")
                resultado("Dose estimada: ${f(dose, 0)} mcg/dia\n\nAjustar conforme TSH, T4 livre, idade, gestação, cardiopatia e adesão.", dose)
            }
            "alvo_estatural" -> {
                // The raw "sexo" text is compared with "M", and any other value takes −13. Father
                // 180 and mother 160 for "M" give 176.5 cm, with a channel from 168 to 185 cm.
                val alvo = (n.v("pai") + n.v("mae") + if (entradas["sexo"] == "M") 13 else -13) / 2.0
                resultado("Alvo: ${f(alvo)} cm\nCanal familiar aproximado: ${f(alvo - 8.5)} a ${f(alvo + 8.5)} cm", alvo)
            }
            "tanner" -> {
                // `toInt` truncates any fraction, so a stage of 2.7 would read as 2.
                val estadio = n.v("pelos").toInt()
                val gm = n.v("genital_mama").toInt()
                val achado = if (entradas["sexo"] == "M") "Masculino: Tanner genital G$gm e pelos pubianos P$estadio." else "Feminino: Tanner mamário M$gm e pelos pubianos P$estadio."
                // Only both stages at 1 counts as pre-pubertal, and only both above 3 counts as
                // advanced. Mixed combinations such as 1 and 4 fall to intermediate.
                val texto = if (gm == 1 && estadio == 1) "Pré-puberal." else if (gm > 3 && estadio > 3) "Puberdade avançada/final." else "Puberdade inicial/intermediária."
                resultado("$achado\n\n$texto")
            }
            "tirads" -> {
                // Only the five feature fields are summed; `tamanho` is used solely to choose the
                // conduct text.
                val total = listOf("composicao", "ecogenicidade", "forma", "margem", "focos").sumOf { n.v(it) }
                val tamanho = n.v("tamanho")
                // A total of exactly 1 lies between TR1 (0) and TR2 (2), so it is rejected as an
                // inconsistent selection.
                if (total == 1.0) throw CampoCalculadoraInvalido("composicao", "Revise os achados selecionados: total de 1 ponto não corresponde a uma categoria TI-RADS.")
                // Cases are tested top to bottom: 0 gives TR1, 2 gives TR2, 3 gives TR3, 4 to 6
                // give TR4 and anything higher gives TR5. Each category uses its own size cutoff
                // for suggesting aspiration.
                val (titulo, conduta, nivel) = when {
                    total == 0.0 -> Triple("TR1 — benigno", "Sem PAAF.", "")
                    total == 2.0 -> Triple("TR2 — não suspeito", "Sem PAAF.", "")
                    total == 3.0 -> Triple("TR3 — levemente suspeito", if (tamanho >= 2.5) "Considerar PAAF." else "Seguimento conforme tamanho.", "warning")
                    total <= 6.0 -> Triple("TR4 — moderadamente suspeito", if (tamanho >= 1.5) "Considerar PAAF." else "Seguimento conforme tamanho.", "warning")
                    else -> Triple("TR5 — altamente suspeito", if (tamanho >= 1.0) "Considerar PAAF." else "Seguimento conforme tamanho.", "danger")
                }
                resultado("Pontuação: ${f(total, 0)}\nCategoria: $titulo\n\n$conduta", total, nivel)
            }
            "gasometria" -> gasometria(n)
            "calcio_corrigido" -> {
                // Adds 0.8 for each unit of albumin below 4, so calcium 8 with albumin 2 gives
                // 9,60.
                val ca = n.v("calcio") + 0.8 * (4 - n.v("albumina"))
                resultado("Cálcio corrigido: ${f(ca, 2)} mg/dL", ca)
            }
            "eag" -> {
                // A linear conversion, so an HbA1c of 7 gives 154.2, shown as "154".
                val eag = 28.7 * n.v("hba1c") - 46.7
                resultado("Glicemia média estimada: ${f(eag, 0)} mg/dL", eag)
            }
            "tyg" -> {
                // Natural log of half the product, so 150 × 100 / 2 = 7500 gives ln ≈ 8,92. A zero
                // product gives −∞, which the final `require` rejects.
                val tyg = ln(n.v("triglicerides") * n.v("glicemia") / 2)
                resultado("TyG: ${f(tyg, 2)}\n\nValores mais altos sugerem maior resistência insulínica.", tyg)
            }
            "siadh" -> {
                // Each entry is one criterion; volemia counts only when its option value is
                // exactly 1.
                val criterios = listOf(
                    n.v("sodio") < 135,
                    n.v("osm_serica") < 275,
                    n.v("osm_urinaria") > 100,
                    n.v("na_urinario") > 30,
                    n.v("volemia") == 1.0
                )
                val total = criterios.count { it }
                val texto = when {
                    total >= 5 -> "Padrão fortemente compatível com SIADH, se excluídos hipotireoidismo, insuficiência adrenal, diuréticos e hipovolemia."
                    total >= 3 -> "Padrão parcialmente compatível. Revisar volemia, drogas e diagnósticos diferenciais."
                    else -> "Pouco compatível com SIADH."
                }
                resultado("Critérios preenchidos: $total/5\n\n$texto", total.toDouble(), if (total >= 5) "danger" else if (total >= 3) "warning" else "")
            }
            else -> throw IllegalArgumentException("Calculadora indisponível: ${def.id}")
        }
        val valor = resultado.valorPrincipal
        // The comparison fails for NaN as well as for ±∞, so division by zero or overflow in any
        // branch that reports a value ends in `IllegalArgumentException` instead of a non-finite
        // result.
        require(valor == null || abs(valor) <= Double.MAX_VALUE) { "Os valores informados excedem o limite do cálculo." }
        return resultado
    }

    /**
     * Builds the blood gas report paragraph by paragraph. pH, PaCO₂ and HCO₃⁻ are required, and
     * every other input only adds its section when present.
     */
    private fun gasometria(n: Map<String, Double>): ResultadoCalculadora {
        val ph = n.v("gas_ph")
        val co2 = n.v("gas_paco2")
        val hco3 = n.v("gas_hco3")
        // The range is inclusive, so a pH of 6.0 or 8.0 is accepted.
        if (ph !in 6.0..8.0) throw CampoCalculadoraInvalido("gas_ph", "Confira o pH informado (ex.: 7,40).")
        // A missing SaO₂ counts as 0 and a missing FiO₂ as 0.21, so these range checks pass when
        // the fields are empty.
        if ((n["gas_sao2"] ?: 0.0) > 100.0) throw CampoCalculadoraInvalido("gas_sao2", "SaO₂ deve estar entre 0 e 100%.")
        if ((n["gas_fio2"] ?: 0.21) > 100.0) throw CampoCalculadoraInvalido("gas_fio2", "FiO₂ deve ser informada como fração ou percentual até 100%.")

        val linhas = mutableListOf<String>()
        linhas += "Estado ácido-base: pH ${f(ph, 2)} → ${if (ph < 7.35) "acidemia" else if (ph > 7.45) "alcalemia" else "pH dentro da faixa de referência"}."

        var principal = "Distúrbio misto ou compensado; avaliar PaCO₂, HCO₃⁻ e contexto clínico."
        var compensacao = ""
        // The branches are tried in order and the first match wins. Metabolic acidosis is tested
        // before respiratory, so acidemia with both a low HCO₃⁻ and a high PaCO₂ is reported as
        // metabolic, with Winter then flagging the respiratory part. With HCO₃⁻ 12, Winter gives
        // 26, a range of 24–28.
        if (ph < 7.35 && hco3 < 22) {
            principal = "Acidose metabólica primária."
            val winter = 1.5 * hco3 + 8
            val faixaWinter = "${f(winter - 2)}–${f(winter + 2)} mmHg"
            compensacao = "Fórmula de Winter: PaCO₂ esperada $faixaWinter. " +
                if (co2 > winter + 2) "PaCO₂ acima do esperado: acidose respiratória associada." else if (co2 < winter - 2) "PaCO₂ abaixo do esperado: alcalose respiratória associada." else "Compensação respiratória adequada."
        } else if (ph < 7.35 && co2 > 45) {
            principal = "Acidose respiratória primária."
            // HCO₃⁻ is expected to rise 1 per 10 mmHg above 40 when acute and 4 when chronic.
            // PaCO₂ 60 gives 26 or 32, so HCO₃⁻ 30 is nearer the chronic value. Ties go to the
            // acute reading.
            val agudo = 24 + (co2 - 40) / 10
            val cronico = 24 + 4 * ((co2 - 40) / 10)
            val padrao = if (abs(hco3 - agudo) <= abs(hco3 - cronico)) "Padrão mais compatível com acidose respiratória aguda/subaguda." else "Padrão mais compatível com acidose respiratória crônica ou retenção prolongada de CO₂."
            compensacao = "HCO₃⁻ esperado se aguda: ~${f(agudo)} mEq/L; se crônica: ~${f(cronico)} mEq/L. $padrao"
        } else if (ph > 7.45 && hco3 > 26) {
            principal = "Alcalose metabólica primária."
            // With HCO₃⁻ 34 the expected PaCO₂ is 43.8, giving a window of 38,8–48,8 mmHg.
            val esperada = 0.7 * hco3 + 20
            val faixaEsperada = "${f(esperada - 5)}–${f(esperada + 5)} mmHg"
            compensacao = "Compensação: PaCO₂ esperada $faixaEsperada. " +
                if (co2 > esperada + 5) "PaCO₂ acima do esperado: acidose respiratória associada." else if (co2 < esperada - 5) "PaCO₂ abaixo do esperado: alcalose respiratória associada." else "Compensação respiratória adequada."
        } else if (ph > 7.45 && co2 < 35) {
            principal = "Alcalose respiratória primária."
            // HCO₃⁻ is expected to fall 2 per 10 mmHg below 40 when acute and 5 when chronic, so
            // PaCO₂ 30 gives 22 or 19.
            val agudo = 24 - 2 * ((40 - co2) / 10)
            val cronico = 24 - 5 * ((40 - co2) / 10)
            val padrao = if (abs(hco3 - agudo) <= abs(hco3 - cronico)) "Padrão mais compatível com alcalose respiratória aguda/subaguda." else "Padrão mais compatível com alcalose respiratória crônica."
            compensacao = "HCO₃⁻ esperado se aguda: ~${f(agudo)} mEq/L; se crônica: ~${f(cronico)} mEq/L. $padrao"
        } else if (ph in 7.35..7.45 && co2 > 45 && hco3 > 26) {
            principal = "pH normal com PaCO₂ e HCO₃⁻ elevados: sugere acidose respiratória crônica compensada ou distúrbio misto."
        } else if (ph in 7.35..7.45 && co2 < 35 && hco3 < 22) {
            principal = "pH normal com PaCO₂ e HCO₃⁻ baixos: sugere acidose metabólica compensada, alcalose respiratória crônica ou distúrbio misto."
        }
        linhas += "Interpretação principal: $principal"
        if (compensacao.isNotBlank()) linhas += "Compensação: $compensacao"

        val na = n["gas_na"]
        val cl = n["gas_cl"]
        // The gap needs both Na⁺ and Cl⁻. K⁺ and albumin only add variants, and the
        // albumin-corrected gap, when present, drives the classification.
        if (na != null && cl != null) {
            val ag = na - (cl + hco3)
            val agPotassio = n["gas_k"]?.let { ag + it }
            val albumina = n["gas_albumina"]
            val agCorrigido = albumina?.let { ag + 2.5 * (4 - it) }
            val referencia = agCorrigido ?: ag
            linhas += "Ânion gap: AG = ${f(ag)} mEq/L${agPotassio?.let { "; AG com K⁺ = ${f(it)} mEq/L" }.orEmpty()}${agCorrigido?.let { "; AG corrigido pela albumina = ${f(it)} mEq/L" }.orEmpty()} → ${if (referencia > 12) "aumentado" else if (referencia < 8) "baixo" else "normal"}."
            // The ratio is computed only when the gap is above 12 and HCO₃⁻ is below 24, so its
            // denominator stays positive. AG 22 with HCO₃⁻ 14 gives 10/10 = 1,00, read as an
            // isolated high-gap acidosis.
            if (referencia > 12 && hco3 < 24) {
                val delta = (referencia - 12) / (24 - hco3)
                val leitura = when {
                    delta < 0.4 -> "sugere acidose metabólica hiperclorêmica associada."
                    delta < 0.8 -> "sugere associação com acidose metabólica de ânion gap normal."
                    delta > 2 -> "sugere alcalose metabólica associada ou acidose respiratória crônica."
                    else -> "compatível com acidose metabólica com ânion gap aumentado isolada."
                }
                linhas += "Delta ratio: ${f(delta, 2)} → $leitura"
            }
        }

        n["gas_lactato"]?.let { lac ->
            linhas += "Lactato: ${f(lac)} mmol/L → ${if (lac >= 4) "hiperlactatemia importante." else if (lac > 2) "aumentado." else "sem elevação significativa."}"
        }

        n["gas_pao2"]?.let { pao2 ->
            // FiO₂ informada em percentual é convertida para fração; sem valor, ar ambiente
            val fio2 = (n["gas_fio2"]?.let { if (it > 1) it / 100 else it } ?: 0.21)
            // PaO₂ 80 on room air gives 80 / 0.21 ≈ 381. An entry of exactly 1 is treated as the
            // fraction 1.0.
            val pf = pao2 / fio2
            linhas += "Oxigenação: PaO₂/FiO₂ = ${f(pf, 0)}${n["gas_sao2"]?.let { "; SaO₂ ${f(it, 0)}%" }.orEmpty()}."
            // Sea-level alveolar gas equation: FiO₂ 0.21 and PaCO₂ 40 give 149.7 − 50 ≈ 99.7 mmHg.
            val paoAlveolar = fio2 * (760 - 47) - co2 / 0.8
            val gradiente = paoAlveolar - pao2
            // The age-expected gradient is age / 4 + 4, so age 60 gives 19 mmHg.
            val esperado = n["gas_idade"]?.let { idade -> idade / 4 + 4 }
            linhas += "Gradiente A–a: ${f(gradiente)} mmHg${esperado?.let { "; esperado aproximado para idade: ${f(it)} mmHg" }.orEmpty()}."
            n["gas_hb"]?.let { hb ->
                val sao2 = n["gas_sao2"]
                if (sao2 != null) {
                    // SaO₂ is entered as a percentage, hence the division by 100. Hb 15, SaO₂ 98
                    // and PaO₂ 100 give about 19.7 + 0.3 ≈ 20,0 mL/dL.
                    val cao2 = 1.34 * hb * sao2 / 100 + 0.003 * pao2
                    linhas += "Conteúdo arterial de O₂: CaO₂ ≈ ${f(cao2)} mL O₂/dL."
                }
            }
        }

        linhas += "Referências operacionais: pH 7,35–7,45; PaCO₂ 35–45 mmHg; HCO₃⁻ 22–26 mEq/L; Winter = 1,5 × HCO₃⁻ + 8 ± 2; AG = Na⁺ − (Cl⁻ + HCO₃⁻); AG corrigido = AG + 2,5 × (4 − albumina); PAO₂ = FiO₂ × (760 − 47) − PaCO₂/0,8 (nível do mar)."
        // Severity depends on pH alone: danger outside 7.25–7.55, a warning outside 7.35–7.45.
        val nivel = if (ph < 7.25 || ph > 7.55) "danger" else if (ph < 7.35 || ph > 7.45) "warning" else ""
        // The main value is the pH, so the caller's finiteness `require` never sees the derived
        // ratios.
        return ResultadoCalculadora(linhas.joinToString("\n\n"), nivel, ph)
    }

    /**
     * `getValue` throws `NoSuchElementException` for an id absent from the map.
     */
    private fun Map<String, Double>.v(id: String): Double = getValue(id)

    /**
     * The pt-BR locale prints a comma as the decimal mark, so f(7.4, 2) yields "7,40".
     */
    private fun f(n: Double, casas: Int = 1): String =
        String.format(Locale.forLanguageTag("pt-BR"), "%.${casas}f", n)
}
