/*
 * Computes a child's yearly growth velocity from two dated height measurements and shows it with a
 * reference text for the chosen growth phase. onCreate binds the views, fills the phase spinner,
 * attaches date pickers to both date fields and wires the back, calculate and clear buttons.
 * Pressing calculate runs calcularVelocidade, which validates each input in turn, derives cm per
 * year and hands the numbers to mostrarResultado to fill and reveal the result card. The date
 * picker writes dates in the same dd/MM/yyyy pattern that formatoData parses, so picked dates
 * always read back. limparFormulario returns the screen to its initial state.
 */
package com.example.myapplication

import android.app.DatePickerDialog
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class ComoCriancaCresceActivity : AppCompatActivity() {

    /**
     * These lateinit fields are bound only in inicializarViews, so any use before it runs throws
     * an UninitializedPropertyAccessException.
     */
    private lateinit var spinnerFaseCrescimento: Spinner
    private lateinit var editDataPrimeiraMedida: EditText
    private lateinit var editPrimeiraAltura: EditText
    private lateinit var editDataSegundaMedida: EditText
    private lateinit var editSegundaAltura: EditText

    private lateinit var cardResultadoVelocidade: CardView
    private lateinit var txtTituloVelocidade: TextView
    private lateinit var txtVelocidadeCalculada: TextView
    private lateinit var txtDetalhesVelocidade: TextView
    private lateinit var txtReferenciaVelocidade: TextView

    /**
     * Formats every number with exactly one decimal, for example 6.0206 becomes "6.0"; the decimal
     * separator follows the device's default locale.
     */
    private val formatoDecimal = DecimalFormat("0.0")

    private val formatoData = SimpleDateFormat(
        "dd/MM/yyyy",
        Locale("pt", "BR")
    ).apply {
        // Strict parsing makes impossible dates such as 31/02 throw instead of rolling over into
        // the next month.
        isLenient = false
    }

    /**
     * Index 0 is a placeholder that calcularVelocidade rejects; indexes 1 to 5 must stay in step
     * with the branches of obterReferencia.
     */
    private val fasesCrescimento = listOf(
        "Selecione a fase",
        "Primeiro ano de vida",
        "Segundo ano de vida",
        "De 2 a 3 anos",
        "Infância antes da puberdade",
        "Puberdade / adolescência"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_como_crianca_cresce)

        // inicializarViews must run first because the other three setup steps read the lateinit
        // view fields.
        inicializarViews()
        configurarSpinner()
        configurarDatas()
        configurarEventos()
    }

    private fun inicializarViews() {
        spinnerFaseCrescimento =
            findViewById(R.id.spinnerFaseCrescimento)

        editDataPrimeiraMedida =
            findViewById(R.id.editDataPrimeiraMedida)

        editPrimeiraAltura =
            findViewById(R.id.editPrimeiraAltura)

        editDataSegundaMedida =
            findViewById(R.id.editDataSegundaMedida)

        editSegundaAltura =
            findViewById(R.id.editSegundaAltura)

        cardResultadoVelocidade =
            findViewById(R.id.cardResultadoVelocidade)

        txtTituloVelocidade =
            findViewById(R.id.txtTituloVelocidade)

        txtVelocidadeCalculada =
            findViewById(R.id.txtVelocidadeCalculada)

        txtDetalhesVelocidade =
            findViewById(R.id.txtDetalhesVelocidade)

        txtReferenciaVelocidade =
            findViewById(R.id.txtReferenciaVelocidade)
    }

    private fun configurarSpinner() {
        val adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            fasesCrescimento
        )

        adapter.setDropDownViewResource(
            android.R.layout.simple_spinner_dropdown_item
        )

        spinnerFaseCrescimento.adapter = adapter
    }

    private fun configurarDatas() {
        editDataPrimeiraMedida.setOnClickListener {
            abrirSeletorData(editDataPrimeiraMedida)
        }

        editDataSegundaMedida.setOnClickListener {
            abrirSeletorData(editDataSegundaMedida)
        }
    }

    private fun configurarEventos() {
        findViewById<ImageButton>(R.id.btnVoltarComoCresce)
            .setOnClickListener {
                finish()
            }

        findViewById<Button>(R.id.btnCalcularVelocidade)
            .setOnClickListener {
                calcularVelocidade()
            }

        findViewById<Button>(R.id.btnLimparVelocidade)
            .setOnClickListener {
                limparFormulario()
            }
    }

    /**
     * The picker opens on the date already in the field; if that text is missing or fails to
     * parse, the exception is swallowed and the picker opens on today.
     */
    private fun abrirSeletorData(campo: EditText) {
        val calendario = Calendar.getInstance()

        val dataAtualCampo = campo.text.toString()

        if (dataAtualCampo.isNotBlank()) {
            try {
                val data = formatoData.parse(dataAtualCampo)

                if (data != null) {
                    calendario.time = data
                }
            } catch (_: Exception) {
            }
        }

        // DatePickerDialog reports months from 0, so the +1 turns January into "01"; the
        // zero-padded text matches formatoData's pattern.
        DatePickerDialog(
            this,
            { _, ano, mes, dia ->
                val dataSelecionada =
                    String.format(
                        Locale("pt", "BR"),
                        "%02d/%02d/%04d",
                        dia,
                        mes + 1,
                        ano
                    )

                campo.setText(dataSelecionada)
                // Clears any error an earlier validation left on this field once a valid date is
                // picked.
                campo.error = null
            },
            calendario.get(Calendar.YEAR),
            calendario.get(Calendar.MONTH),
            calendario.get(Calendar.DAY_OF_MONTH)
        ).show()
    }

    /**
     * Checks run in a fixed order: phase, both dates, presence of heights, height range, date
     * order, height increase, then minimum interval. Each failure marks one field and returns, so
     * only the first problem found is shown and no result is computed.
     */
    private fun calcularVelocidade() {
        limparErros()

        val faseSelecionada =
            spinnerFaseCrescimento.selectedItemPosition

        // Position 0 is the placeholder. The error goes on the spinner's displayed TextView, and
        // the safe cast means no message appears if that view is not a TextView.
        if (faseSelecionada == 0) {
            (spinnerFaseCrescimento.selectedView as? TextView)
                ?.error = "Selecione a fase do crescimento"
            return
        }

        // lerData has already set the error and focus on failure, so a null result only needs to
        // stop the calculation.
        val dataInicial =
            lerData(editDataPrimeiraMedida)
                ?: return

        val dataFinal =
            lerData(editDataSegundaMedida)
                ?: return

        val alturaInicial =
            converterParaDouble(
                editPrimeiraAltura.text.toString()
            )

        val alturaFinal =
            converterParaDouble(
                editSegundaAltura.text.toString()
            )

        if (alturaInicial == null) {
            editPrimeiraAltura.error =
                "Informe a primeira medida"

            editPrimeiraAltura.requestFocus()
            return
        }

        if (alturaFinal == null) {
            editSegundaAltura.error =
                "Informe a segunda medida"

            editSegundaAltura.requestFocus()
            return
        }

        // The range is inclusive, so exactly 30.0 and 230.0 are accepted.
        if (alturaInicial !in 30.0..230.0) {
            editPrimeiraAltura.error =
                "Informe uma medida entre 30 e 230 cm"

            editPrimeiraAltura.requestFocus()
            return
        }

        if (alturaFinal !in 30.0..230.0) {
            editSegundaAltura.error =
                "Informe uma medida entre 30 e 230 cm"

            editSegundaAltura.requestFocus()
            return
        }

        // after is strict, so two equal dates are rejected; parsed dates carry no time, so any two
        // dates on the same day count as equal.
        if (!dataFinal.after(dataInicial)) {
            editDataSegundaMedida.error =
                "A segunda data deve ser posterior à primeira"

            editDataSegundaMedida.requestFocus()
            return
        }

        if (alturaFinal <= alturaInicial) {
            editSegundaAltura.error =
                "A segunda altura deve ser maior que a primeira"

            editSegundaAltura.requestFocus()
            return
        }

        val diferencaMilissegundos =
            dataFinal.time - dataInicial.time

        // toDays truncates toward zero, so a gap of 30 days and 23 hours counts as 30 days.
        val intervaloDias =
            TimeUnit.MILLISECONDS.toDays(
                diferencaMilissegundos
            )

        // This also guarantees the divisor below is at least 30, never zero.
        if (intervaloDias < 30) {
            editDataSegundaMedida.error =
                "Use medidas separadas por pelo menos 30 dias"

            editDataSegundaMedida.requestFocus()
            return
        }

        val crescimentoCm =
            alturaFinal - alturaInicial

        // Scales the observed growth to a year of 365.25 days. For example, 3 cm over 182 days
        // gives 365.25 × 3 / 182 ≈ 6.02, shown as "6.0 cm/ano".
        val velocidadeAnual =
            365.25 * crescimentoCm / intervaloDias

        mostrarResultado(
            faseSelecionada = faseSelecionada,
            alturaInicial = alturaInicial,
            alturaFinal = alturaFinal,
            crescimentoCm = crescimentoCm,
            intervaloDias = intervaloDias,
            velocidadeAnual = velocidadeAnual
        )
    }

    /**
     * Writes the velocity, the raw measurements and the phase reference into the card. The texts
     * are rebuilt with assignments before anything is appended, so repeated calculations do not
     * pile up old warnings.
     */
    private fun mostrarResultado(
        faseSelecionada: Int,
        alturaInicial: Double,
        alturaFinal: Double,
        crescimentoCm: Double,
        intervaloDias: Long,
        velocidadeAnual: Double
    ) {
        val referencia =
            obterReferencia(faseSelecionada)

        txtTituloVelocidade.text =
            "VELOCIDADE DE CRESCIMENTO"

        txtTituloVelocidade.setTextColor(
            Color.parseColor("#0D47A1")
        )

        txtVelocidadeCalculada.text =
            "${formatoDecimal.format(velocidadeAnual)} cm/ano"

        txtDetalhesVelocidade.text =
            "Primeira medida: ${formatoDecimal.format(alturaInicial)} cm\n" +
                    "Segunda medida: ${formatoDecimal.format(alturaFinal)} cm\n" +
                    "Crescimento observado: ${formatoDecimal.format(crescimentoCm)} cm\n" +
                    "Intervalo entre as medidas: $intervaloDias dias"

        txtReferenciaVelocidade.text =
            "Referência aproximada para a fase selecionada:\n$referencia"

        // Intervals under 120 days, for example 90, add a measurement-error warning and an amber
        // card; 120 days or more get a blue card.
        if (intervaloDias < 120) {
            txtReferenciaVelocidade.append(
                "\n\nAtenção: intervalos curtos aumentam o efeito dos erros de medição. Fora do primeiro ano, a avaliação costuma ser mais confiável com medidas corretas separadas por vários meses."
            )

            cardResultadoVelocidade.setCardBackgroundColor(
                Color.parseColor("#FFF8E1")
            )
        } else {
            cardResultadoVelocidade.setCardBackgroundColor(
                Color.parseColor("#E3F2FD")
            )
        }

        // This disclaimer is appended after the optional warning, so it always ends the reference
        // text.
        txtReferenciaVelocidade.append(
            "\n\nO resultado deve ser interpretado junto com idade, sexo, estágio puberal, curva de crescimento e altura familiar. Esta calculadora não diagnostica alterações."
        )

        // The card becomes visible only on a fully validated calculation; limparFormulario hides
        // it again.
        cardResultadoVelocidade.visibility = View.VISIBLE
    }

    private fun obterReferencia(
        faseSelecionada: Int
    ): String {
        // Branch numbers are spinner positions in fasesCrescimento. The else branch covers
        // position 0, which calcularVelocidade never passes.
        return when (faseSelecionada) {
            1 ->
                "No primeiro ano, o crescimento é muito rápido. A criança pode crescer aproximadamente 25 cm ao longo do ano, com maior velocidade nos primeiros meses."

            2 ->
                "No segundo ano, o crescimento desacelera e fica próximo de 10 cm ao longo do ano."

            3 ->
                "Entre 2 e 3 anos, o crescimento costuma ficar próximo de 7 cm ao longo do ano."

            4 ->
                "Na infância antes da puberdade, muitas crianças crescem aproximadamente 5 a 6 cm por ano. A trajetória na curva é mais importante que um valor isolado."

            5 ->
                "Durante a puberdade ocorre o estirão. A velocidade varia conforme sexo, idade e estágio puberal, podendo aumentar bastante em relação ao período anterior."

            else ->
                "A velocidade deve ser avaliada na curva apropriada."
        }
    }

    /**
     * Returns null in two cases, a blank field or text that the strict formatter rejects, and
     * shows a different message in each.
     */
    private fun lerData(
        campo: EditText
    ): Date? {
        val texto =
            campo.text.toString().trim()

        if (texto.isBlank()) {
            campo.error =
                "Informe a data"

            campo.requestFocus()
            return null
        }

        return try {
            formatoData.parse(texto)
        } catch (_: Exception) {
            campo.error =
                "Use o formato dd/mm/aaaa"

            campo.requestFocus()
            null
        }
    }

    /**
     * Accepts a comma as the decimal separator, so "120,5" becomes 120.5. Blank or non-numeric
     * text such as "12a" gives null, which the caller reports with the same "Informe" message as
     * an empty field.
     */
    private fun converterParaDouble(
        valor: String
    ): Double? {
        if (valor.isBlank()) {
            return null
        }

        return valor
            .trim()
            .replace(",", ".")
            .toDoubleOrNull()
    }

    /**
     * Clears errors on the four text fields only; the phase error sits on the spinner's selected
     * view.
     */
    private fun limparErros() {
        editDataPrimeiraMedida.error = null
        editPrimeiraAltura.error = null
        editDataSegundaMedida.error = null
        editSegundaAltura.error = null
    }

    /**
     * Resets the spinner to the placeholder, empties every field and hides the result, matching
     * the screen's state right after onCreate.
     */
    private fun limparFormulario() {
        spinnerFaseCrescimento.setSelection(0)

        editDataPrimeiraMedida.text.clear()
        editPrimeiraAltura.text.clear()
        editDataSegundaMedida.text.clear()
        editSegundaAltura.text.clear()

        limparErros()

        cardResultadoVelocidade.visibility =
            View.GONE
    }
}
