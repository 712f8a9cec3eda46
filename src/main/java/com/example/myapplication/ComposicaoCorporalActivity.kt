/*
 * Screen that reads current weight, height in centimetres, and optional waist, body-fat percentage
 * and target weight, checks them, and fills a result card with BMI, waist-to-height ratio, fat and
 * fat-free mass and a target-weight simulation. The calculate button runs the checks in a fixed
 * order and stops at the first failing field; only then are the values derived and handed to the
 * mostrar* helpers, each of which writes its own TextViews. Optional inputs travel as nullable
 * Doubles, and a null makes its helper show a "não calculada" or "não informado" line. The clear
 * button empties the fields and error marks and hides the card.
 */
package com.example.myapplication

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import java.text.DecimalFormat

class ComposicaoCorporalActivity : AppCompatActivity() {

    private lateinit var editPesoComposicao: EditText
    private lateinit var editAlturaComposicao: EditText
    private lateinit var editCinturaComposicao: EditText
    private lateinit var editPercentualGordura: EditText
    private lateinit var editPesoMetaComposicao: EditText

    private lateinit var cardResultadoComposicao: CardView
    private lateinit var txtTituloResultadoComposicao: TextView
    private lateinit var txtResultadoImcComposicao: TextView
    private lateinit var txtResultadoCinturaAltura: TextView
    private lateinit var txtResultadoMassaGorda: TextView
    private lateinit var txtResultadoMassaLivreGordura: TextView
    private lateinit var txtResultadoPesoMeta: TextView
    private lateinit var txtOrientacaoComposicao: TextView

    /**
     * Every displayed number is rounded to one decimal place, using the device locale's decimal
     * separator.
     */
    private val formato = DecimalFormat("0.0")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_composicao_corporal)

        // Views must be bound before any listener can fire, because the handlers read the lateinit
        // fields and would throw if they were still unset.
        inicializarViews()
        configurarEventos()
    }

    private fun inicializarViews() {
        editPesoComposicao = findViewById(R.id.editPesoComposicao)
        editAlturaComposicao = findViewById(R.id.editAlturaComposicao)
        editCinturaComposicao = findViewById(R.id.editCinturaComposicao)
        editPercentualGordura = findViewById(R.id.editPercentualGordura)
        editPesoMetaComposicao = findViewById(R.id.editPesoMetaComposicao)

        cardResultadoComposicao = findViewById(R.id.cardResultadoComposicao)
        txtTituloResultadoComposicao =
            findViewById(R.id.txtTituloResultadoComposicao)
        txtResultadoImcComposicao =
            findViewById(R.id.txtResultadoImcComposicao)
        txtResultadoCinturaAltura =
            findViewById(R.id.txtResultadoCinturaAltura)
        txtResultadoMassaGorda =
            findViewById(R.id.txtResultadoMassaGorda)
        txtResultadoMassaLivreGordura =
            findViewById(R.id.txtResultadoMassaLivreGordura)
        txtResultadoPesoMeta =
            findViewById(R.id.txtResultadoPesoMeta)
        txtOrientacaoComposicao =
            findViewById(R.id.txtOrientacaoComposicao)
    }

    private fun configurarEventos() {
        findViewById<ImageButton>(R.id.btnVoltarComposicao).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.btnCalcularComposicao).setOnClickListener {
            calcularComposicaoCorporal()
        }

        findViewById<Button>(R.id.btnLimparComposicao).setOnClickListener {
            limparFormulario()
        }
    }

    private fun calcularComposicaoCorporal() {
        // Error marks from an earlier attempt are removed first, so at most one field shows an
        // error after this run.
        limparErros()

        // Text that cannot be parsed becomes null, just like blank text, so "abc" in the weight
        // field gets the message "Informe o peso atual".
        val peso = converterParaDouble(editPesoComposicao.text.toString())
        val alturaCm = converterParaDouble(editAlturaComposicao.text.toString())
        val cinturaCm = converterParaDouble(editCinturaComposicao.text.toString())
        val percentualGordura = converterParaDouble(editPercentualGordura.text.toString())
        val pesoMeta = converterParaDouble(editPesoMetaComposicao.text.toString())

        // Checks run in order: required presence, then required ranges, then optional ranges. Each
        // failure marks and focuses one field and returns, leaving the card exactly as it was.
        if (peso == null) {
            editPesoComposicao.error = "Informe o peso atual"
            editPesoComposicao.requestFocus()
            return
        }

        if (alturaCm == null) {
            editAlturaComposicao.error = "Informe a altura"
            editAlturaComposicao.requestFocus()
            return
        }

        if (peso !in 30.0..400.0) {
            editPesoComposicao.error = "Informe um peso entre 30 e 400 kg"
            editPesoComposicao.requestFocus()
            return
        }

        // The range expects centimetres, so a height typed in metres, such as 1.75, is rejected
        // here.
        if (alturaCm !in 120.0..230.0) {
            editAlturaComposicao.error = "Informe a altura em centímetros"
            editAlturaComposicao.requestFocus()
            return
        }

        // Optional fields are range-checked only when they parsed; unparseable text in them is
        // treated as absent and skipped without an error.
        if (cinturaCm != null && cinturaCm !in 40.0..250.0) {
            editCinturaComposicao.error = "Informe uma cintura entre 40 e 250 cm"
            editCinturaComposicao.requestFocus()
            return
        }

        if (percentualGordura != null && percentualGordura !in 2.0..75.0) {
            editPercentualGordura.error = "Informe um percentual entre 2% e 75%"
            editPercentualGordura.requestFocus()
            return
        }

        if (pesoMeta != null && pesoMeta !in 30.0..400.0) {
            editPesoMetaComposicao.error = "Informe um peso-meta entre 30 e 400 kg"
            editPesoMetaComposicao.requestFocus()
            return
        }

        // The comparison is strict, so a target equal to the current weight is rejected too.
        if (pesoMeta != null && pesoMeta >= peso) {
            editPesoMetaComposicao.error =
                "Para emagrecimento, o peso-meta deve ser menor que o atual"
            editPesoMetaComposicao.requestFocus()
            return
        }

        val alturaMetros = alturaCm / 100.0
        // Example: 70 kg and 175 cm give 70 / (1.75 × 1.75) = 70 / 3.0625 ≈ 22.86, shown as
        // "22.9".
        val imc = peso / (alturaMetros * alturaMetros)

        // Both values are in centimetres, so the ratio has no unit; for example, 80 / 175 ≈ 0.457.
        val relacaoCinturaAltura = if (cinturaCm != null) {
            cinturaCm / alturaCm
        } else {
            null
        }

        // Example: 70 kg at 20% gives 14.0 kg of fat mass, leaving 56.0 kg of fat-free mass below.
        val massaGorda = if (percentualGordura != null) {
            peso * percentualGordura / 100.0
        } else {
            null
        }

        // Fat-free mass exists only when a fat percentage was given, so the three composition
        // values are either all set or all null.
        val massaLivreGordura = if (massaGorda != null) {
            peso - massaGorda
        } else {
            null
        }

        mostrarImc(imc)
        mostrarRelacaoCinturaAltura(relacaoCinturaAltura)
        mostrarComposicao(
            percentualGordura = percentualGordura,
            massaGorda = massaGorda,
            massaLivreGordura = massaLivreGordura
        )
        mostrarPesoMeta(
            pesoAtual = peso,
            alturaMetros = alturaMetros,
            pesoMeta = pesoMeta,
            massaLivreGordura = massaLivreGordura
        )

        txtTituloResultadoComposicao.text =
            "RESULTADO DA COMPOSIÇÃO CORPORAL"

        txtOrientacaoComposicao.text =
            "O IMC é uma medida de rastreamento e não distingue gordura de músculos, ossos e água. " +
                    "O percentual de gordura depende do método utilizado e pode variar com hidratação, alimentação, exercício e equipamento.\n\n" +
                    "A simulação do peso-meta não representa uma previsão. Durante o emagrecimento podem ocorrer mudanças tanto na massa gorda quanto na massa livre de gordura."

        cardResultadoComposicao.setCardBackgroundColor(
            Color.parseColor("#FFF8E1")
        )

        // The card appears only after every check has passed and every result line has been
        // rewritten.
        cardResultadoComposicao.visibility = View.VISIBLE
    }

    private fun mostrarImc(imc: Double) {
        txtResultadoImcComposicao.text =
            "IMC: ${formato.format(imc)} kg/m²\n${CalculadorasClinicas.classeImc(imc)}"

        // The colour uses the unrounded BMI, so 24.96 is displayed as "25.0" yet still takes the
        // middle colour.
        val cor = when {
            imc < 18.5 -> "#E65100"
            imc < 25.0 -> "#1B5E20"
            else -> "#B71C1C"
        }

        txtResultadoImcComposicao.setTextColor(Color.parseColor(cor))
    }

    /**
     * A null ratio means no waist was given; the line then shows a placeholder in the neutral
     * colour and returns early.
     */
    private fun mostrarRelacaoCinturaAltura(relacao: Double?) {
        if (relacao == null) {
            txtResultadoCinturaAltura.text =
                "Relação cintura/altura: não calculada"

            txtResultadoCinturaAltura.setTextColor(
                Color.parseColor("#666666")
            )

            return
        }

        // A ratio of exactly 0.5 falls in the second branch. A ratio of 0.497 is displayed as
        // "0.5" but is still described as smaller than half the height.
        val descricao = if (relacao < 0.5) {
            "Cintura menor que a metade da altura"
        } else {
            "Cintura igual ou maior que a metade da altura"
        }

        txtResultadoCinturaAltura.text =
            "Relação cintura/altura: ${formato.format(relacao)}\n$descricao"

        val cor = if (relacao < 0.5) {
            "#1B5E20"
        } else {
            "#E65100"
        }

        txtResultadoCinturaAltura.setTextColor(Color.parseColor(cor))
    }

    private fun mostrarComposicao(
        percentualGordura: Double?,
        massaGorda: Double?,
        massaLivreGordura: Double?
    ) {
        // Because all three values come from the fat percentage, they are null together; checking
        // each one also lets the compiler treat them as non-null below.
        if (
            percentualGordura == null ||
            massaGorda == null ||
            massaLivreGordura == null
        ) {
            txtResultadoMassaGorda.text =
                "Massa gorda: não calculada"

            txtResultadoMassaLivreGordura.text =
                "Massa livre de gordura: não calculada"

            txtResultadoMassaGorda.setTextColor(
                Color.parseColor("#666666")
            )

            txtResultadoMassaLivreGordura.setTextColor(
                Color.parseColor("#666666")
            )

            return
        }

        txtResultadoMassaGorda.text =
            "Massa gorda: ${formato.format(massaGorda)} kg " +
                    "(${formato.format(percentualGordura)}%)"

        txtResultadoMassaLivreGordura.text =
            "Massa livre de gordura: " +
                    "${formato.format(massaLivreGordura)} kg"

        txtResultadoMassaGorda.setTextColor(
            Color.parseColor("#C65911")
        )

        txtResultadoMassaLivreGordura.setTextColor(
            Color.parseColor("#1565C0")
        )
    }

    private fun mostrarPesoMeta(
        pesoAtual: Double,
        alturaMetros: Double,
        pesoMeta: Double?,
        massaLivreGordura: Double?
    ) {
        // Without a target the text is replaced but the text colour is not changed.
        if (pesoMeta == null) {
            txtResultadoPesoMeta.text =
                "Peso-meta: não informado"

            return
        }

        // Example: 70 kg now and a 63 kg target give 7.0 kg (10.0% of current weight), and 63 /
        // 3.0625 ≈ 20.57, shown as "20.6".
        val perdaPlanejada = pesoAtual - pesoMeta
        val percentualPerda = perdaPlanejada / pesoAtual * 100.0
        val imcMeta = pesoMeta / (alturaMetros * alturaMetros)

        val texto = StringBuilder()

        texto.append(
            "Peso-meta informado: ${formato.format(pesoMeta)} kg\n"
        )

        texto.append(
            "Diferença: ${formato.format(perdaPlanejada)} kg "
        )

        texto.append(
            "(${formato.format(percentualPerda)}% do peso atual)\n"
        )

        texto.append(
            "IMC correspondente: ${formato.format(imcMeta)} kg/m²"
        )

        // The simulation assumes all current fat-free mass is kept, so any loss comes from fat.
        // With 56 kg fat-free and a 63 kg target, 7.0 kg of fat remains, which is 7 / 63 ≈ 11.1%.
        if (massaLivreGordura != null) {
            // If the target does not exceed the fat-free mass, the projected fat would be zero or
            // negative, so a message is shown instead of numbers.
            if (pesoMeta > massaLivreGordura) {
                val gorduraProjetada = pesoMeta - massaLivreGordura
                val percentualProjetado =
                    gorduraProjetada / pesoMeta * 100.0

                texto.append(
                    "\n\nSimulação mantendo toda a massa livre de gordura:"
                )

                texto.append(
                    "\nMassa gorda: ${formato.format(gorduraProjetada)} kg"
                )

                texto.append(
                    "\nGordura corporal: ${formato.format(percentualProjetado)}%"
                )
            } else {
                texto.append(
                    "\n\nO peso-meta é igual ou inferior à massa livre de gordura atual. " +
                            "Essa simulação não é fisicamente plausível sem perda de massa livre de gordura."
                )
            }
        }

        txtResultadoPesoMeta.text = texto.toString()
    }

    /**
     * Returns null for blank or non-numeric text, and callers treat both cases as a missing value.
     */
    private fun converterParaDouble(valor: String): Double? {
        if (valor.isBlank()) {
            return null
        }

        // Accepts a comma as decimal separator
        return valor
            .trim()
            .replace(",", ".")
            .toDoubleOrNull()
    }

    private fun limparErros() {
        editPesoComposicao.error = null
        editAlturaComposicao.error = null
        editCinturaComposicao.error = null
        editPercentualGordura.error = null
        editPesoMetaComposicao.error = null
    }

    /**
     * Only the card's visibility changes here; the result texts stay until the next successful
     * calculation overwrites them.
     */
    private fun limparFormulario() {
        editPesoComposicao.text.clear()
        editAlturaComposicao.text.clear()
        editCinturaComposicao.text.clear()
        editPercentualGordura.text.clear()
        editPesoMetaComposicao.text.clear()

        limparErros()

        cardResultadoComposicao.visibility = View.GONE
    }
}
