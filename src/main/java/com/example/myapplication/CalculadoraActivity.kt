/*
 * Shows one clinical calculator, picked by the "TIPO_CALCULO" extra matched in lowercase against
 * catalogue ids, and builds one input row per field of its definition. Calcular reads every row as
 * a raw string through lerEntradas and hands the map to CalculadorasClinicas.calcular, then shows
 * a colored result card whose share and PDF buttons use the report built from those same inputs.
 * Any real change to an input drops the report and hides the card, so the actions only see a
 * result that matches the screen. Recreation is handled by hand: field values, a result flag that
 * triggers recalculation, and a report still waiting for the PDF picker are stored in the bundle.
 */
package com.example.myapplication

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import java.io.IOException

class CalculadoraActivity : AppCompatActivity() {

    /**
     * Both the EditText and the RadioGroup are kept for every field, though only one is made
     * visible; an empty options list decides which one is read.
     */
    private data class EntradaView(
        val campo: CampoCalculadora,
        val root: View,
        val numero: EditText,
        val opcoes: RadioGroup
    )

    private lateinit var definicao: DefinicaoCalculadora
    /**
     * Keyed by field id and filled in definicao.fields order, so iteration follows the screen
     * order.
     */
    private val campos = linkedMapOf<String, EntradaView>()
    /**
     * Report text of the current result; null means no result, which makes share and PDF do
     * nothing, and its presence is saved as "temResultado".
     */
    private var relatorio: String? = null
    /**
     * Snapshot compared in campoAlterado, so a listener call that leaves every value the same
     * doesn't discard the result.
     */
    private var ultimaEntrada: Map<String, String> = emptyMap()
    /**
     * Report waiting for the document picker; it goes into the saved state because the activity
     * may be recreated while the picker is open.
     */
    private var pdfPendente: String? = null
    /**
     * Registered as a field initializer so registration happens before the activity starts; the
     * contract is overridden only to set the PDF MIME type on the picker intent.
     */
    private val salvarPdf: ActivityResultLauncher<String> = registerForActivityResult(
        object : ActivityResultContracts.CreateDocument() {
            override fun createIntent(context: Context, input: String) =
                super.createIntent(context, input).setType("application/pdf")
        }
    ) { uri ->
        val relatorioPdf = pdfPendente.also { pdfPendente = null }
        if (uri != null && relatorioPdf != null) {
            try {
                // openOutputStream may return null, which is turned into an IOException so it gets
                // the same message as a failed write.
                contentResolver.openOutputStream(uri)?.use { output ->
                    RelatorioCalculadoraPdf.escrever(relatorioPdf, output)
                } ?: throw IOException("Destino indisponível")
                Toast.makeText(this, "PDF salvo com sucesso.", Toast.LENGTH_LONG).show()
            } catch (_: IOException) {
                Toast.makeText(this, "Não foi possível salvar o PDF. Escolha outro destino.", Toast.LENGTH_LONG).show()
            } catch (_: SecurityException) {
                Toast.makeText(this, "Sem acesso ao destino escolhido para o PDF.", Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calculadora)

        // With no extra the id "IMC" is used and lowercased to "imc" before the lookup.
        val requestedId = intent.getStringExtra("TIPO_CALCULO") ?: "IMC"
        definicao = CatalogoCalculadoras.listar(this)
            .firstOrNull { it.id == requestedId.lowercase() }
            ?: run {
                Toast.makeText(this, "Calculadora não encontrada.", Toast.LENGTH_LONG).show()
                finish()
                // Returning after finish keeps the rest of onCreate from touching the
                // uninitialized definicao.
                return
            }

        findViewById<TextView>(R.id.tvTitulo).text = definicao.title
        val tvNota = findViewById<TextView>(R.id.tvNotaCalculadora)
        tvNota.text = definicao.notice
        tvNota.visibility = if (definicao.notice.isBlank()) View.GONE else View.VISIBLE

        pdfPendente = savedInstanceState?.getString("pdfPendente")
        montarCampos(savedInstanceState)
        // The baseline is taken after restored values are placed, so they don't count as a change.
        ultimaEntrada = lerEntradas()
        findViewById<View>(R.id.btnCalcular).setOnClickListener { processarCalculo(scroll = true) }
        findViewById<View>(R.id.btnVoltar).setOnClickListener { finish() }
        findViewById<View>(R.id.btnCompartilharCalculo).setOnClickListener {
            relatorio?.let { texto ->
                startActivity(Intent.createChooser(
                    Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, texto)
                    },
                    "Compartilhar resultado"
                ))
            }
        }
        findViewById<View>(R.id.btnSalvarCalculoPdf).setOnClickListener {
            relatorio?.let {
                pdfPendente = it
                // For id "imc" the suggested file name is "Hormet_imc.pdf".
                salvarPdf.launch("Hormet_${definicao.id}.pdf")
            }
        }

        // The result is recomputed from the restored inputs instead of saving the displayed text,
        // and without scrolling.
        if (savedInstanceState?.getBoolean("temResultado") == true) {
            processarCalculo(scroll = false)
        }
    }

    private fun montarCampos(instanceState: Bundle?) {
        val container = findViewById<LinearLayout>(R.id.camposCalculadora)
        definicao.fields.forEach { campo ->
            val root = layoutInflater.inflate(R.layout.item_campo_calculadora, container, false)
            val numero = root.findViewById<EditText>(R.id.numeroCampoCalculadora)
            val opcoes = root.findViewById<RadioGroup>(R.id.opcoesCampoCalculadora)
            val label = root.findViewById<TextView>(R.id.labelCampoCalculadora)
            label.text = campo.label
            // Every row is inflated from the same layout, so automatic state saving under shared
            // ids would mix rows; values go through "campo_<id>" keys instead, and fresh ids let
            // labelFor and check point at the right view.
            numero.isSaveEnabled = false
            opcoes.isSaveEnabled = false
            numero.id = View.generateViewId()
            opcoes.id = View.generateViewId()
            // A missing key becomes "", leaving the field empty and no option checked.
            val valorSalvo = instanceState?.getString("campo_${campo.id}").orEmpty()

            if (campo.options.isEmpty()) {
                numero.visibility = View.VISIBLE
                numero.hint = campo.hint
                // Both "." and "," are accepted, and "-" only for signed fields.
                numero.keyListener = DigitsKeyListener.getInstance(
                    if (campo.signed) "0123456789.,-" else "0123456789.,"
                )
                // Set after the key listener, which replaces the input type. The raw form keeps that
                // listener, so the decimal and sign flags still reach the keyboard.
                numero.setRawInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or
                    if (campo.signed) InputType.TYPE_NUMBER_FLAG_SIGNED else 0)
                label.labelFor = numero.id
                // Set before the watcher is attached, so the restored text doesn't call
                // campoAlterado.
                numero.setText(valorSalvo)
                numero.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        campoAlterado(root)
                    }
                    override fun afterTextChanged(s: Editable?) = Unit
                })
            } else {
                opcoes.visibility = View.VISIBLE
                label.labelFor = opcoes.id
                montarOpcoes(campo, opcoes, valorSalvo)
                opcoes.setOnCheckedChangeListener { _, _ -> campoAlterado(root) }
            }

            campos[campo.id] = EntradaView(campo, root, numero, opcoes)
            container.addView(root)
        }
    }

    private fun montarOpcoes(campo: CampoCalculadora, grupo: RadioGroup, valorSalvo: String) {
        val config = resources.configuration
        // Three options of up to 10 characters on a 360dp screen at font scale 1.0 go in one row
        // with equal weights; a fourth option, a longer text, a narrow screen or a larger font
        // makes the list vertical.
        val usarHorizontal = campo.options.size <= 3 &&
            campo.options.all { it.text.length <= 10 } &&
            config.screenWidthDp >= 340 &&
            config.fontScale <= 1.3f
        grupo.orientation = if (usarHorizontal) RadioGroup.HORIZONTAL else RadioGroup.VERTICAL
        // 6dp in pixels, e.g. 12 at density 2.0, used as the gap before every option but the
        // first.
        val espaco = (6 * resources.displayMetrics.density).toInt()
        campo.options.forEachIndexed { index, opcao ->
            val item = layoutInflater.inflate(R.layout.item_opcao_calculadora, grupo, false) as RadioButton
            item.id = View.generateViewId()
            item.text = opcao.text
            // The tag carries the option value that lerEntradas returns; the text is only shown.
            item.tag = opcao.value
            item.isSaveEnabled = false
            val params = if (usarHorizontal) {
                RadioGroup.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    .also { if (index > 0) it.marginStart = espaco }
            } else {
                RadioGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).also { if (index > 0) it.topMargin = espaco }
            }
            grupo.addView(item, params)
            // The saved value is compared with option values, so an option is checked again only
            // if its value matches exactly.
            if (opcao.value == valorSalvo) grupo.check(item.id)
        }
    }

    private fun lerEntradas(): Map<String, String> = campos.mapValues { (_, entrada) ->
        if (entrada.campo.options.isEmpty()) {
            entrada.numero.text.toString()
        } else {
            (entrada.opcoes.findViewById<RadioButton>(entrada.opcoes.checkedRadioButtonId)?.tag as? String).orEmpty()
        }
    }

    private fun campoAlterado(root: View) {
        // Only this row's error is hidden; other rows keep theirs until the next calculation.
        root.findViewById<View>(R.id.erroCampoCalculadora).visibility = View.GONE
        val atual = lerEntradas()
        if (atual != ultimaEntrada) {
            ultimaEntrada = atual
            relatorio = null
            findViewById<View>(R.id.cardResultadoCalculadora).visibility = View.GONE
            findViewById<View>(R.id.acoesResultadoCalculadora).visibility = View.GONE
        }
    }

    private fun processarCalculo(scroll: Boolean) {
        // All error markers are cleared first so only errors from this attempt remain.
        campos.values.forEach {
            it.root.findViewById<View>(R.id.erroCampoCalculadora).visibility = View.GONE
        }
        val entradas = lerEntradas()
        val resultado = try {
            CalculadorasClinicas.calcular(definicao, entradas)
        } catch (error: CampoCalculadoraInvalido) {
            // The field error is shown under its row, and focus goes to the number box or the
            // first option.
            campos[error.campoId]?.let {
                val erro = it.root.findViewById<TextView>(R.id.erroCampoCalculadora)
                erro.text = error.message
                erro.visibility = View.VISIBLE
                if (it.campo.options.isEmpty()) it.numero.requestFocus()
                else it.opcoes.getChildAt(0)?.requestFocus()
                // Posted so the error text is laid out before positions are read; the scroll moves
                // by the row's offset from the ScrollView in the window, e.g. 500px lower means
                // scrolling by 500.
                findViewById<ScrollView>(R.id.scrollCalculadora).post {
                    val posicaoItem = IntArray(2)
                    val posicaoScroll = IntArray(2)
                    it.root.getLocationInWindow(posicaoItem)
                    findViewById<ScrollView>(R.id.scrollCalculadora).also { scroll ->
                        scroll.getLocationInWindow(posicaoScroll)
                        scroll.smoothScrollBy(0, posicaoItem[1] - posicaoScroll[1])
                    }
                }
            }
            return
        } catch (error: IllegalArgumentException) {
            Toast.makeText(this, error.message ?: "Confira os valores informados.", Toast.LENGTH_LONG).show()
            return
        }

        // Only "danger" and "warning" have their own colors; any other level gets the green pair.
        val (fundo, texto) = when (resultado.nivel) {
            "danger" -> "#FDECEA" to "#8F2119"
            "warning" -> "#FFF3CD" to "#654600"
            else -> "#E9F7EF" to "#175C35"
        }
        val cardResultado = findViewById<CardView>(R.id.cardResultadoCalculadora)
        cardResultado.setCardBackgroundColor(Color.parseColor(fundo))
        cardResultado.visibility = View.VISIBLE
        findViewById<TextView>(R.id.tvResultadoCalculadora).apply {
            text = resultado.texto
            setTextColor(Color.parseColor(texto))
        }
        findViewById<View>(R.id.acoesResultadoCalculadora).visibility = View.VISIBLE
        // Built from the same entradas passed to the calculation, so the report matches the result
        // shown.
        relatorio = montarRelatorio(entradas, resultado)

        if (scroll) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // The keyboard is hidden first, and the scroll is posted so the card has been laid out
            // and its top is known.
            imm.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
            findViewById<ScrollView>(R.id.scrollCalculadora).post {
                val cardTop = findViewById<View>(R.id.cardResultadoCalculadora).top
                findViewById<ScrollView>(R.id.scrollCalculadora).smoothScrollTo(0, cardTop)
            }
        }
    }

    private fun montarRelatorio(entradas: Map<String, String>, resultado: ResultadoCalculadora): String =
        buildString {
            appendLine("HORMET — Hormônios e Metabolismo")
            appendLine("Calculadoras em saúde")
            appendLine()
            appendLine(definicao.title)
            if (definicao.notice.isNotBlank()) {
                appendLine(definicao.notice)
                appendLine()
            }
            appendLine("Parâmetros informados:")
            // Blank entries are left out, and option fields print the option text instead of its
            // value.
            definicao.fields.forEach { campo ->
                val valor = entradas[campo.id].orEmpty()
                if (valor.isNotBlank()) {
                    val exibido = campo.options.firstOrNull { it.value == valor }?.text ?: valor
                    appendLine("${campo.label}: $exibido")
                }
            }
            appendLine()
            appendLine("Resultado e interpretação:")
            appendLine(resultado.texto)
            appendLine()
            append("Ferramenta de apoio; correlacionar com o contexto clínico.")
        }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saved under the same "campo_<id>" keys that montarCampos reads back.
        lerEntradas().forEach { (id, valor) -> outState.putString("campo_$id", valor) }
        outState.putBoolean("temResultado", relatorio != null)
        outState.putString("pdfPendente", pdfPendente)
        super.onSaveInstanceState(outState)
    }
}
