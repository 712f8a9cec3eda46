/*
 * Collects an adult's age, optional weight and height, and risk-factor checkboxes, then shows a
 * type 2 diabetes screening recommendation in a result card. onCreate binds every view and then
 * wires four buttons. The evaluate button validates the inputs, computes the BMI when it can,
 * gathers the checked factors and picks one outcome in a fixed priority. Each outcome writes into
 * the same shared result views before the card is shown. The clear button resets inputs, errors
 * and the card, and another button opens the laboratory diagnosis screen.
 */
package com.example.myapplication

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import java.text.DecimalFormat

/** Detecção de risco do diabetes tipo 2 */
class DiabetesTipo2Activity : AppCompatActivity() {
    // Formato padrão usado para IMC.
    private val formatoDecimal = DecimalFormat("0.0")

    /**
     * Weight and height are optional, but they must be filled or left empty together. Age is
     * always required.
     */
    private lateinit var editIdadeTipo2: EditText
    private lateinit var editPesoTipo2: EditText
    private lateinit var editAlturaTipo2: EditText

    /**
     * The symptoms checkbox is not part of the factor list, yet it decides the top-priority
     * outcome. The prediabetes checkbox both counts as a factor and picks its own outcome.
     */
    private lateinit var checkHistoricoFamiliarTipo2: CheckBox
    private lateinit var checkHipertensaoTipo2: CheckBox
    private lateinit var checkSedentarismoTipo2: CheckBox
    private lateinit var checkGestacionalTipo2: CheckBox
    private lateinit var checkSopTipo2: CheckBox
    private lateinit var checkCardiovascularTipo2: CheckBox
    private lateinit var checkPrediabetesTipo2: CheckBox
    private lateinit var checkSintomasTipo2: CheckBox

    /**
     * The result views are shared by all four mostrar* methods, each of which overwrites the
     * title, color, guidance, factor text and card background.
     */
    private lateinit var cardResultadoRiscoTipo2: CardView
    private lateinit var txtResultadoRiscoTipo2: TextView
    private lateinit var txtResultadoImcTipo2: TextView
    private lateinit var txtFatoresSelecionadosTipo2: TextView
    private lateinit var txtOrientacaoRiscoTipo2: TextView

    /** Inicializa a tela. */
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_diabetes_tipo2)

        // Views must be bound before the listeners are registered, because the listeners read the
        // lateinit fields.
        inicializarViews()
        configurarEventos()
    }

    /** Conecta os elementos visuais ao código. */
    private fun inicializarViews() {
        editIdadeTipo2 = findViewById(R.id.editIdadeTipo2)
        editPesoTipo2 = findViewById(R.id.editPesoTipo2)
        editAlturaTipo2 = findViewById(R.id.editAlturaTipo2)

        checkHistoricoFamiliarTipo2 = findViewById(R.id.checkHistoricoFamiliarTipo2)
        checkHipertensaoTipo2 = findViewById(R.id.checkHipertensaoTipo2)
        checkSedentarismoTipo2 = findViewById(R.id.checkSedentarismoTipo2)
        checkGestacionalTipo2 = findViewById(R.id.checkGestacionalTipo2)
        checkSopTipo2 = findViewById(R.id.checkSopTipo2)
        checkCardiovascularTipo2 = findViewById(R.id.checkCardiovascularTipo2)
        checkPrediabetesTipo2 = findViewById(R.id.checkPrediabetesTipo2)
        checkSintomasTipo2 = findViewById(R.id.checkSintomasTipo2)

        cardResultadoRiscoTipo2 = findViewById(R.id.cardResultadoRiscoTipo2)
        txtResultadoRiscoTipo2 = findViewById(R.id.txtResultadoRiscoTipo2)
        txtResultadoImcTipo2 = findViewById(R.id.txtResultadoImcTipo2)
        txtFatoresSelecionadosTipo2 = findViewById(R.id.txtFatoresSelecionadosTipo2)
        txtOrientacaoRiscoTipo2 = findViewById(R.id.txtOrientacaoRiscoTipo2)
    }

    /** Configura os botões da tela. */
    private fun configurarEventos() {
        // Finishing returns to whichever screen started this one.
        findViewById<ImageButton>(R.id.btnVoltarTipo2).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.btnAvaliarRiscoTipo2).setOnClickListener {
            avaliarIndicacaoRastreamento()
        }

        findViewById<Button>(R.id.btnLimparRiscoTipo2).setOnClickListener {
            limparFormulario()
        }

        findViewById<Button>(R.id.btnAbrirDiagnosticoTipo2).setOnClickListener {
            abrirAvaliacaoLaboratorial()
        }
    }

    /** Usa as informações por Critérios. */
    private fun avaliarIndicacaoRastreamento() {
        // Old errors are cleared first, so only the current failing field is marked.
        limparErros()

        // Age is parsed as a whole number, so "35,5" or "35.5" becomes null and gets the
        // missing-age error. Weight and height go through converterParaDouble, which accepts a
        // decimal comma.
        val idade = editIdadeTipo2.text.toString().trim().toIntOrNull()
        val peso = converterParaDouble(editPesoTipo2.text.toString())
        val alturaCm = converterParaDouble(editAlturaTipo2.text.toString())

        if (idade == null) {
            editIdadeTipo2.error = "Informe a idade"
            editIdadeTipo2.requestFocus()
            return
        }

        // The range is inclusive: 18 and 120 pass, 17 fails.
        if (idade !in 18..120) {
            editIdadeTipo2.error = "Esta avaliação é destinada a adultos"
            editIdadeTipo2.requestFocus()
            return
        }

        // This is true when exactly one of the two is present. For example, a weight of 80 with an
        // empty height puts the error on the height field.
        if ((peso == null) != (alturaCm == null)) {
            if (peso == null) {
                editPesoTipo2.error = "Informe o peso ou deixe peso e altura vazios"
                editPesoTipo2.requestFocus()
            } else {
                editAlturaTipo2.error = "Informe a altura ou deixe peso e altura vazios"
                editAlturaTipo2.requestFocus()
            }
            return
        }

        // The bounds are inclusive, so 20.0 and 400.0 are accepted.
        if (peso != null && (peso < 20.0 || peso > 400.0)) {
            editPesoTipo2.error = "Informe um peso entre 20 e 400 kg"
            editPesoTipo2.requestFocus()
            return
        }

        // A height typed in meters, such as 1.75, falls below 100 and is rejected with a request
        // for centimeters.
        if (alturaCm != null && (alturaCm < 100.0 || alturaCm > 250.0)) {
            editAlturaTipo2.error = "Informe a altura em centímetros"
            editAlturaTipo2.requestFocus()
            return
        }

        // Past the checks above, weight and height are either both present or both absent.
        val imc = if (peso != null && alturaCm != null) {
            calcularImc(peso, alturaCm)
        } else {
            null
        }

        val fatores = obterFatoresSelecionados()
        // Prediabetes counts as an additional factor here because obterFatoresSelecionados
        // includes it. Symptoms do not count.
        val temFatorAdicional = fatores.isNotEmpty()
        val temPrediabetes = checkPrediabetesTipo2.isChecked
        val temSintomas = checkSintomasTipo2.isChecked
        // Without a BMI this is false, so age 35 or over becomes the only screening criterion.
        val temSobrepeso = imc != null && imc >= 25.0
        val indicacaoPorIdade = idade >= 35
        // For example, age 30 with BMI 27 and hypertension checked qualifies. The same data with
        // no factors checked falls through to the preventive message.
        val indicacaoPorSobrepesoERisco = temSobrepeso && temFatorAdicional

        mostrarImc(imc)

        // The branches are checked in order: symptoms beat prediabetes, which beats the screening
        // criteria. A 50-year-old with symptoms therefore gets the immediate-evaluation message.
        when {
            temSintomas -> mostrarAvaliacaoImediata(fatores)

            temPrediabetes -> mostrarAcompanhamentoPrediabetes(fatores)

            indicacaoPorIdade || indicacaoPorSobrepesoERisco -> {
                mostrarRastreamentoIndicado(fatores)
            }

            else -> mostrarRastreamentoConformeAvaliacao(fatores)
        }

        // The card is shown only after every check passes. An early return above leaves the card
        // exactly as it was, including any earlier result.
        cardResultadoRiscoTipo2.visibility = View.VISIBLE
    }

    /**
     * Calcula IMC usando peso e altura.
     * IMC = peso dividido pela altura ao quadrado.
     */
    private fun calcularImc(peso: Double, alturaCm: Double): Double {
        // For example, 80 kg and 175 cm give 1.75 m, then 80 / 3.0625 ≈ 26.12, which is shown as
        // 26.1 and classed as sobrepeso.
        val alturaMetros = alturaCm / 100.0

        return peso / (alturaMetros * alturaMetros)
    }

    /**
     * When the BMI is absent, a gray note replaces the value and no classification is shown.
     */
    private fun mostrarImc(imc: Double?) {
        if (imc == null) {
            txtResultadoImcTipo2.text = "IMC não calculado."
            txtResultadoImcTipo2.setTextColor(Color.parseColor("#555555"))
            return
        }

        // Each upper bound is exclusive: 24.99 is faixa habitual and 25.0 is sobrepeso. The color
        // uses the same cut points, with green only for 18.5 up to under 25 and orange for values
        // on either side.
        val classificacao = when {
            imc < 18.5 -> "baixo peso"
            imc < 25.0 -> "faixa habitual"
            imc < 30.0 -> "sobrepeso"
            else -> "obesidade"
        }

        txtResultadoImcTipo2.text =
            "IMC: ${formatoDecimal.format(imc)} kg/m² — $classificacao"

        txtResultadoImcTipo2.setTextColor(
            when {
                imc < 18.5 -> Color.parseColor("#E65100")
                imc < 25.0 -> Color.parseColor("#1B5E20")
                else -> Color.parseColor("#E65100")
            }
        )
    }

    /**
     * The four outcome methods differ only in their texts and colors. Red is used here, orange and
     * amber for prediabetes and indicated screening, and green for the preventive case.
     */
    private fun mostrarAvaliacaoImediata(fatores: List<String>) {
        txtResultadoRiscoTipo2.text = "PROCURE AVALIAÇÃO CLÍNICA"
        txtResultadoRiscoTipo2.setTextColor(Color.parseColor("#B71C1C"))

        txtOrientacaoRiscoTipo2.text =
            "Foram informados sintomas sugestivos de hiperglicemia. Eles não confirmam diabetes, mas justificam avaliação clínica e laboratorial. Se houver vômitos, confusão, desidratação ou dificuldade para respirar, procure atendimento urgente."

        txtFatoresSelecionadosTipo2.text = formatarFatores(fatores)
        cardResultadoRiscoTipo2.setCardBackgroundColor(Color.parseColor("#FFEBEE"))
    }

    private fun mostrarAcompanhamentoPrediabetes(fatores: List<String>) {
        txtResultadoRiscoTipo2.text = "ACOMPANHAMENTO PERIÓDICO INDICADO"
        txtResultadoRiscoTipo2.setTextColor(Color.parseColor("#E65100"))

        txtOrientacaoRiscoTipo2.text =
            "Foi informado diagnóstico anterior de pré-diabetes. É recomendado acompanhamento periódico da glicemia e intervenção sobre fatores modificáveis. Programas estruturados de prevenção podem reduzir a progressão para diabetes tipo 2."

        txtFatoresSelecionadosTipo2.text = formatarFatores(fatores)
        cardResultadoRiscoTipo2.setCardBackgroundColor(Color.parseColor("#FFF8E1"))
    }

    private fun mostrarRastreamentoIndicado(fatores: List<String>) {
        txtResultadoRiscoTipo2.text = "RASTREAMENTO LABORATORIAL INDICADO"
        txtResultadoRiscoTipo2.setTextColor(Color.parseColor("#E65100"))

        txtOrientacaoRiscoTipo2.text =
            "Os dados informados atendem a critérios gerais para rastreamento de pré-diabetes e diabetes tipo 2. Podem ser utilizados glicemia de jejum, A1C ou TOTG, conforme a avaliação profissional."

        txtFatoresSelecionadosTipo2.text = formatarFatores(fatores)
        cardResultadoRiscoTipo2.setCardBackgroundColor(Color.parseColor("#FFF8E1"))
    }

    private fun mostrarRastreamentoConformeAvaliacao(fatores: List<String>) {
        txtResultadoRiscoTipo2.text = "MANTENHA AVALIAÇÃO PREVENTIVA"
        txtResultadoRiscoTipo2.setTextColor(Color.parseColor("#1B5E20"))

        txtOrientacaoRiscoTipo2.text =
            "Os dados selecionados não identificaram uma indicação automática pelos critérios usados nesta tela. Isso não exclui risco individual. A necessidade de exames deve ser definida durante o acompanhamento de saúde."

        txtFatoresSelecionadosTipo2.text = formatarFatores(fatores)
        cardResultadoRiscoTipo2.setCardBackgroundColor(Color.parseColor("#E8F5E9"))
    }

    /**
     * Factors follow the checkbox order, and each appears at most once. An empty list means no
     * factor box is checked.
     */
    private fun obterFatoresSelecionados(): List<String> {
        val fatores = mutableListOf<String>()

        if (checkHistoricoFamiliarTipo2.isChecked) fatores.add("histórico familiar de diabetes")
        if (checkHipertensaoTipo2.isChecked) fatores.add("hipertensão arterial")
        if (checkSedentarismoTipo2.isChecked) fatores.add("baixa atividade física")
        if (checkGestacionalTipo2.isChecked) fatores.add("histórico de diabetes gestacional")
        if (checkSopTipo2.isChecked) fatores.add("síndrome dos ovários policísticos")
        if (checkCardiovascularTipo2.isChecked) fatores.add("doença cardiovascular")
        if (checkPrediabetesTipo2.isChecked) fatores.add("prediabetes anterior")

        return fatores
    }

    /**
     * For example, two factors "a" and "b" produce "Fatores informados:\n• a\n• b", with one
     * bulleted line per factor.
     */
    private fun formatarFatores(fatores: List<String>): String {
        return if (fatores.isEmpty())
            "Nenhum fator adicional foi selecionado."
        else
            "Fatores informados:\n• ${fatores.joinToString("\n• ")}"
    }

    private fun abrirAvaliacaoLaboratorial() {
        // No data is passed to the next screen, and this activity stays on the back stack beneath
        // it.
        startActivity(Intent(this, DiagnosticoDiabetesActivity::class.java))
    }

    /**
     * A blank string gives null. "1,70" becomes 1.70, while text with thousands separators such as
     * "1.234,5" turns into "1.234.5" and parses to null.
     */
    private fun converterParaDouble(valor: String): Double? {
        if (valor.isBlank()) return null

        return valor.trim().replace(",", ".").toDoubleOrNull()
    }

    /**
     * Setting error to null removes the error icon and message from each field.
     */
    private fun limparErros() {
        editIdadeTipo2.error = null
        editPesoTipo2.error = null
        editAlturaTipo2.error = null
    }

    /**
     * Every checkbox is reset, including symptoms. The card uses GONE, so it also gives up its
     * layout space until the next successful evaluation.
     */
    private fun limparFormulario() {
        editIdadeTipo2.text.clear()
        editPesoTipo2.text.clear()
        editAlturaTipo2.text.clear()

        checkHistoricoFamiliarTipo2.isChecked = false
        checkHipertensaoTipo2.isChecked = false
        checkSedentarismoTipo2.isChecked = false
        checkGestacionalTipo2.isChecked = false
        checkSopTipo2.isChecked = false
        checkCardiovascularTipo2.isChecked = false
        checkPrediabetesTipo2.isChecked = false
        checkSintomasTipo2.isChecked = false

        limparErros()

        cardResultadoRiscoTipo2.visibility = View.GONE
        editIdadeTipo2.requestFocus()
    }
}
