/*
 * Computes an injection-pen dose in mg and shares it as a prescription, either as WhatsApp text or
 * as a one-page PDF. A master radio group switches between group A (Semaglutida, where the typed
 * value is read as mg or converted from a click count by pen strength) and group B (Liraglutida or
 * Tirzepatida, where the dose is taken from a fixed-dose spinner). Every input change runs
 * executarCalculoDose, which refreshes the shown dose and, only when the active ingredient
 * changes, fetches brand presentations from a server with OkHttp into a selectable list. The last
 * computed dose and the picked brand feed montarPosologiaClinica, which both sharing paths use.
 * The isInitialized guards make calls that arrive before the views are bound return without doing
 * anything.
 */
package com.example.myapplication

import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import com.google.android.material.card.MaterialCardView

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONArray

class CanetaCliquesActivity : AppCompatActivity() {

    /**
     * Last dose in mg written by executarCalculoDose; montarPosologiaClinica reads it, so shared
     * text and PDF reflect the most recent calculation.
     */
    private var doseCalculadaFinal: Double = 0.0
    /**
     * Row text of the picked brand; empty means none was picked, and the prescription then falls
     * back to a generic device name. It is cleared whenever a new ingredient is fetched.
     */
    private var apresentacaoSelecionadaComercial: String = ""

    private lateinit var cardGrupoA: MaterialCardView
    private lateinit var cardGrupoB: MaterialCardView
    private lateinit var spinnerApresentacao: Spinner
    private lateinit var rgModoDose: RadioGroup
    private lateinit var rbMg: RadioButton
    private lateinit var rbCliques: RadioButton
    private lateinit var editDoseValor: EditText
    private lateinit var rgMedicacaoGrupoB: RadioGroup
    private lateinit var rbLiraglutida: RadioButton
    private lateinit var rbTirzepatida: RadioButton
    private lateinit var spinnerDosesFixas: Spinner
    private lateinit var txtLabelDoseFixa: TextView
    private lateinit var txtDoseCalculada: TextView
    private lateinit var editNomePaciente: EditText

    private lateinit var listViewApresentacoesDb: ListView
    private lateinit var txtMarcaSelecionada: TextView
    /**
     * Backing list of the brand list adapter; it is changed only on the UI thread, in
     * buscarMedicacoesNoServidor and inside runOnUiThread.
     */
    private val listaMedicamentosBanco = mutableListOf<String>()
    /**
     * Ingredient whose brands are loaded or loading; it is used to skip repeat requests and to
     * drop stale responses, and null allows the next calculation to refetch.
     */
    private var principioAtivoListado: String? = null
    private val client = OkHttpClient()

    /**
     * Views are bound first because every later step uses the lateinit fields;
     * alternarGrupos(true) runs last, showing group A and doing the first calculation, which
     * starts the first brand fetch.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_caneta_cliques)

        inicializarComponentes()
        popularSpinnerSemaglutida()
        // Fills the fixed-dose spinner before its listener exists, following whichever medication
        // radio the layout leaves checked.
        atualizarGrupoB()
        configurarControlesGrupoA()
        configurarControlesGrupoB()
        configurarSelecaoMarca()

        findViewById<Button>(R.id.btnWhatsApp).setOnClickListener { enviarWhatsApp() }
        findViewById<Button>(R.id.btnPDF).setOnClickListener { gerarPDF() }
        findViewById<ImageButton>(R.id.btnVoltar).setOnClickListener { finish() }

        alternarGrupos(true)
    }

    private fun inicializarComponentes() {
        cardGrupoA = findViewById(R.id.cardGrupoA)
        cardGrupoB = findViewById(R.id.cardGrupoB)
        spinnerApresentacao = findViewById(R.id.spinnerApresentacao)
        rgModoDose = findViewById(R.id.rgModoDose)
        rbMg = findViewById(R.id.rbMg)
        rbCliques = findViewById(R.id.rbCliques)
        editDoseValor = findViewById(R.id.editDoseValor)
        rgMedicacaoGrupoB = findViewById(R.id.rgMedicacaoGrupoB)
        rbLiraglutida = findViewById(R.id.rbLiraglutida)
        rbTirzepatida = findViewById(R.id.rbTirzepatida)
        spinnerDosesFixas = findViewById(R.id.spinnerDosesFixas)
        txtLabelDoseFixa = findViewById(R.id.txtLabelDoseFixa)
        txtDoseCalculada = findViewById(R.id.txtDoseCalculada)
        editNomePaciente = findViewById(R.id.editNomePaciente)

        listViewApresentacoesDb = findViewById(R.id.listViewApresentacoesDb)
        txtMarcaSelecionada = findViewById(R.id.txtMarcaSelecionada)
    }

    /**
     * cardGrupoA visibility is the mode flag read by executarCalculoDose and
     * montarPosologiaClinica, so visibility is set before recalculating; group B options are
     * rebuilt each time it is shown.
     */
    private fun alternarGrupos(exibirGrupoA: Boolean) {
        if (!::cardGrupoA.isInitialized || !::cardGrupoB.isInitialized) return
        runOnUiThread {
            if (exibirGrupoA) {
                cardGrupoA.visibility = View.VISIBLE
                cardGrupoB.visibility = View.GONE
            } else {
                cardGrupoA.visibility = View.GONE
                cardGrupoB.visibility = View.VISIBLE
                atualizarGrupoB()
            }
            executarCalculoDose()
        }
    }

    private fun configurarControlesGrupoA() {
        // Any checked id other than rbClasseA shows group B.
        findViewById<RadioGroup>(R.id.rgClasseMestre).setOnCheckedChangeListener { _, checkedId ->
            alternarGrupos(checkedId == R.id.rbClasseA)
        }

        spinnerApresentacao.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) { executarCalculoDose() }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // The same typed number is read as mg or as clicks, so switching the mode recalculates the
        // dose.
        rgModoDose.setOnCheckedChangeListener { _, _ ->
            editDoseValor.hint = if (rbCliques.isChecked) "Insira a quantidade de cliques" else "Insira o valor em mg"
            executarCalculoDose()
        }

        editDoseValor.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Recalculates on each edit; text that does not parse counts as 0.
            override fun afterTextChanged(s: Editable?) { executarCalculoDose() }
        })
    }

    private fun popularSpinnerSemaglutida() {
        // The labels must end in " mg" and read "0.25" and "0.50" exactly once that suffix is
        // stripped, because executarCalculoDose switches on that string.
        val apresentacoes = arrayOf("0.25 mg", "0.50 mg", "1.0 mg", "1.7 mg", "2.4 mg")
        val adapter = ArrayAdapter(this, R.layout.item_caneta_dose, apresentacoes)
        adapter.setDropDownViewResource(R.layout.item_caneta_dose)
        spinnerApresentacao.adapter = adapter
    }

    private fun configurarControlesGrupoB() {
        // Changing medication swaps the spinner's option set before recalculating, so the dose is
        // read from the new options.
        rgMedicacaoGrupoB.setOnCheckedChangeListener { _, _ ->
            atualizarGrupoB()
            executarCalculoDose()
        }

        spinnerDosesFixas.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) { executarCalculoDose() }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    private fun atualizarGrupoB() {
        // If Liraglutida is not checked, Tirzepatida options are used, including when neither
        // radio is checked.
        val opcoes = if (rbLiraglutida.isChecked) {
            txtLabelDoseFixa.text = "Apresentações fixas de Liraglutida:"
            arrayOf("0.6 mg", "1.2 mg", "1.8 mg", "3.0 mg")
        } else {
            txtLabelDoseFixa.text = "Apresentações fixas de Tirzepatida:"
            arrayOf("2.5 mg", "5.0 mg", "7.5 mg", "10.0 mg", "12.5 mg", "15.0 mg")
        }
        val adapter = ArrayAdapter(this, R.layout.item_caneta_dose, opcoes)
        adapter.setDropDownViewResource(R.layout.item_caneta_dose)
        spinnerDosesFixas.adapter = adapter
    }

    /**
     * Group A in mg mode uses the typed value as is; in clicks mode the dose is clicks / 74 × pen
     * mg, except that the 0.25 and 0.50 pens use factor 1.0 with click caps. For example, a 1.0 mg
     * pen with 37 clicks gives 0.50 mg and a 2.4 mg pen with 74 clicks gives 2.40 mg. Group B
     * parses the spinner label.
     */
    private fun executarCalculoDose() {
        // Returns until both spinners are bound.
        if (!::spinnerApresentacao.isInitialized || !::spinnerDosesFixas.isInitialized) return

        if (cardGrupoA.visibility == View.VISIBLE) {
            // Empty or non-numeric input becomes 0.0, so the display shows a zero dose instead of
            // failing.
            val entrada = editDoseValor.text.toString().toDoubleOrNull() ?: 0.0

            if (rbMg.isChecked) {
                doseCalculadaFinal = entrada
            } else {
                // With no spinner selection the method returns before updating the display or the
                // brand list.
                val penSelecionadaStr = spinnerApresentacao.selectedItem?.toString()?.replace(" mg", "") ?: return
                // A label that is not numeric falls back to 1.0 mg per 74 clicks.
                val mgReferencia = penSelecionadaStr.toDoubleOrNull() ?: 1.0

                doseCalculadaFinal = when (penSelecionadaStr) {
                    "0.25" -> {
                        // Input above 18 clicks is capped: 30 clicks → 18 → 18 / 74 ≈ 0.24 mg.
                        val cliquesValidados = if (entrada > 18.0) 18.0 else entrada
                        (cliquesValidados / 74.0) * 1.0
                    }
                    "0.50" -> {
                        // Input above 37 clicks is capped, so the result cannot exceed 37 / 74 =
                        // 0.50 mg.
                        val cliquesValidados = if (entrada > 37.0) 37.0 else entrada
                        (cliquesValidados / 74.0) * 1.0
                    }
                    else -> {
                        (entrada / 74.0) * mgReferencia
                    }
                }
            }
        } else {
            // Fixed doses come straight from the label, e.g. "7.5 mg" → 7.5 → shown as 7.50 mg.
            val fixaStr = spinnerDosesFixas.selectedItem?.toString()?.replace(" mg", "") ?: return
            doseCalculadaFinal = fixaStr.toDoubleOrNull() ?: 0.0
        }

        // String.format without a locale uses the device default, so the decimal separator follows
        // the system language.
        txtDoseCalculada.text = String.format("%.2f mg", doseCalculadaFinal)

        // Same ingredient rule as montarPosologiaClinica; since buscarMedicacoesNoServidor skips
        // an unchanged ingredient, only an ingredient change reaches the network.
        val ativoAtual = when {
            cardGrupoA.visibility == View.VISIBLE -> "Semaglutida"
            rbLiraglutida.isChecked -> "Liraglutida"
            else -> "Tirzepatida"
        }
        buscarMedicacoesNoServidor(ativoAtual)
    }

    private fun configurarSelecaoMarca() {
        listViewApresentacoesDb.choiceMode = ListView.CHOICE_MODE_SINGLE
        // A click stores the row text, which is later printed as the brand line of the
        // prescription.
        listViewApresentacoesDb.setOnItemClickListener { parent, _, pos, _ ->
            apresentacaoSelecionadaComercial = parent.getItemAtPosition(pos).toString()
            txtMarcaSelecionada.text = "Marca selecionada: $apresentacaoSelecionadaComercial"
            txtMarcaSelecionada.visibility = View.VISIBLE
        }
    }

    /**
     * Resets the brand pick and empties the list at once, then fetches asynchronously. The outcome
     * is applied on the UI thread only while principioAtivoListado still matches this ingredient.
     */
    private fun buscarMedicacoesNoServidor(principioAtivo: String) {
        if (principioAtivoListado == principioAtivo) return
        principioAtivoListado = principioAtivo
        apresentacaoSelecionadaComercial = ""
        txtMarcaSelecionada.text = ""
        txtMarcaSelecionada.visibility = View.GONE

        listaMedicamentosBanco.clear()
        listViewApresentacoesDb.clearChoices()
        listViewApresentacoesDb.adapter = ArrayAdapter(this, R.layout.item_caneta_marca, listaMedicamentosBanco)

        // Encodes the ingredient so it is safe as a query value.
        val encodedPrincipio = Uri.encode(principioAtivo)
        val url = "https://medclin.example/api/buscar_medicacoes.php?q=$encodedPrincipio"
        val request = Request.Builder().url(url).build()

        // enqueue runs these callbacks on an OkHttp worker thread, so views and shared fields are
        // touched only inside runOnUiThread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                permitirNovaTentativa(principioAtivo)
            }

            override fun onResponse(call: Call, response: Response) {
                // Declared outside the use block so it can be read after the response is closed;
                // the compiler checks it is assigned on every path that gets past the try.
                val sugestoesFiltradas: List<String>

                try {
                    response.use { res ->
                        if (!res.isSuccessful) throw IOException("Falha ao carregar marcas")

                        // A missing body is treated as an empty array, which gives an empty list.
                        val json = res.body?.string() ?: "[]"
                        val jsonArray = JSONArray(json)
                        val listaTemp = mutableListOf<String>()

                        for (i in 0 until jsonArray.length()) {
                            // getJSONObject throws if an element is not an object, which abandons
                            // the whole response through the catch.
                            val obj = jsonArray.getJSONObject(i)
                            val nomeProduto = obj.optString("nome").trim()
                            val apresentacao = obj.optString("apresentacao").trim()
                            val concentracao = obj.optString("dose").trim()

                            // Itens sem nome são descartados
                            if (nomeProduto.isNotEmpty()) {
                                // Missing fields become empty strings through optString; name "X",
                                // apresentacao "pen", dose "1 mg" gives "X pen (1 mg)".
                                listaTemp.add("$nomeProduto $apresentacao ($concentracao)")
                            }
                        }
                        sugestoesFiltradas = listaTemp
                    }
                } catch (e: Exception) {
                    // Em caso de falha, libera nova tentativa para o mesmo princípio ativo
                    permitirNovaTentativa(principioAtivo)
                    // Returning skips the UI update, so the list stays empty after a failure.
                    return
                }

                runOnUiThread {
                    // Ignora o resultado se a tela fechou ou o usuário já mudou de princípio ativo
                    if (!isFinishing && !isDestroyed && principioAtivoListado == principioAtivo) {
                        // Refills the same backing list and attaches a fresh adapter, so the rows
                        // are redrawn from the new data.
                        listaMedicamentosBanco.clear()
                        listaMedicamentosBanco.addAll(sugestoesFiltradas)
                        listViewApresentacoesDb.adapter = ArrayAdapter(
                            this@CanetaCliquesActivity, R.layout.item_caneta_marca, listaMedicamentosBanco
                        )
                    }
                }
            }

            // Clears the marker only if it still names this ingredient, so a newer request's
            // marker is not wiped; the next calculation then fetches again.
            private fun permitirNovaTentativa(ativo: String) {
                runOnUiThread {
                    if (principioAtivoListado == ativo) {
                        principioAtivoListado = null
                    }
                }
            }
        })
    }

    /**
     * Builds three lines joined by "\n", which gerarPDF splits to draw one text line each.
     * Frequency is daily for Liraglutida and weekly otherwise, e.g. "Aplicar dose de 0.50 mg, SC,
     * 1 vez por semana."
     */
    private fun montarPosologiaClinica(): String {
        val ativo = when {
            cardGrupoA.visibility == View.VISIBLE -> "Semaglutida"
            rbLiraglutida.isChecked -> "Liraglutida"
            else -> "Tirzepatida"
        }

        val nomeComercial = if (apresentacaoSelecionadaComercial.isEmpty()) "Dispositivo de $ativo" else apresentacaoSelecionadaComercial
        val frequencia = if (ativo == "Liraglutida") "1 vez ao dia" else "1 vez por semana"
        // Same two-decimal format as the on-screen dose, so the shared text matches the display.
        val doseFormatada = String.format("%.2f", doseCalculadaFinal)

        val linhaMarca = "• $nomeComercial\n"
        val textoPrincipal = "Posologia Recomendada: Aplicar dose de $doseFormatada mg, SC, $frequencia."

        return "Uso Subcutâneo (SC)\n$linhaMarca${textoPrincipal}"
    }

    private fun gerarTextoWhatsApp(): String {
        // A blank name becomes "Paciente".
        val nomePaciente = editNomePaciente.text.toString().trim().ifEmpty { "Paciente" }
        // The asterisks are WhatsApp bold markup.
        return "*MEDCLIN - RECEITUÁRIO DE ORIENTAÇÃO*\n\n👤 *Paciente:* $nomePaciente\n" +
                "----------------------------------\n\n💊 *RECOMENDAÇÃO FARMACOLÓGICA*\n${montarPosologiaClinica()}"
    }

    private fun enviarWhatsApp() {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, gerarTextoWhatsApp())
            setPackage("com.whatsapp")
        }
        // If starting the WhatsApp-targeted intent throws, the same intent is offered through a
        // chooser.
        try { startActivity(intent) } catch (e: Exception) { startActivity(Intent.createChooser(intent, "Enviar Receita")) }
    }

    private fun gerarPDF() {
        val pdfDocument = PdfDocument()
        // 595 × 842 points is A4 at 72 points per inch; the page numbering starts at 1.
        val pageInfo = PdfDocument.PageInfo.Builder(595, 842, 1).create()
        val page = pdfDocument.startPage(pageInfo)
        val canvas = page.canvas
        val paint = Paint()

        paint.textSize = 16f
        paint.isFakeBoldText = true
        // drawText places the text baseline at the given y coordinate.
        canvas.drawText("RECEITUÁRIO DE ORIENTAÇÃO CLÍNICA - MEDCLIN", 50f, 60f, paint)

        paint.textSize = 11f
        // yPosition steps down by fixed amounts: 35 after the patient line, 22 after the heading
        // and 18 per posology line; text is not wrapped.
        var yPosition = 100f
        val nomePaciente = editNomePaciente.text.toString().trim().ifEmpty { "Paciente" }
        canvas.drawText("PACIENTE: $nomePaciente", 50f, yPosition, paint)
        yPosition += 35f

        paint.isFakeBoldText = true
        // Only the heading uses this color and bold; both are reset before the body lines.
        paint.color = Color.parseColor("#D39400")
        canvas.drawText("PRESCRIÇÃO E CONDUTA TERAPÊUTICA", 50f, yPosition, paint)
        paint.color = Color.BLACK
        paint.isFakeBoldText = false
        yPosition += 22f

        val linhasPosologia = montarPosologiaClinica().split("\n")
        linhasPosologia.forEach { linha ->
            canvas.drawText(linha, 50f, yPosition, paint)
            yPosition += 18f
        }

        // The page must be finished before writeTo is called.
        pdfDocument.finishPage(page)
        // The fixed file name in the app's external files directory means each export overwrites
        // the previous one.
        val file = File(getExternalFilesDir(null), "Prescricao_Canetas_Medclin.pdf")
        try {
            FileOutputStream(file).use { pdfDocument.writeTo(it) }
            pdfDocument.close()
            // The FileProvider authority is built from the package name, and the read-permission
            // flag lets the receiving app open the content URI.
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "application/pdf"
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(intent, "Enviar Receita PDF"))
        } catch (e: IOException) {
            // The document is also closed on failure so its resources are released.
            pdfDocument.close()
            e.printStackTrace()
            Toast.makeText(this, "Não foi possível gerar o PDF", Toast.LENGTH_LONG).show()
        }
    }
}
