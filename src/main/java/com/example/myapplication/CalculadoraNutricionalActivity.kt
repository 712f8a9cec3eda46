/*
 * Runs a screen that builds a one-day food diary: typing at least three letters in the search box
 * asks a remote endpoint for matching foods, tapping a result opens a quantity dialog, and the
 * confirmed item goes into the meal picked in the spinner. Each meal keeps its own item list and
 * CHO and kcal subtotals inside diaAtual, while totalCHOGeral and totalKcalGeral cache the day
 * totals that the footer, review dialog, text report and PDF read. Every change to the diary must
 * be followed by recalcularTotaisGerais and, for the visible list, atualizarListaConsumidos. The
 * diary survives recreation as Gson JSON in the saved state, and reports leave the app through
 * share intents.
 */
package com.example.myapplication

import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URLEncoder

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class CalculadoraNutricionalActivity : AppCompatActivity() {

    private lateinit var rvAlimentos: RecyclerView
    private lateinit var rvConsumidos: RecyclerView
    private lateinit var searchAlimento: SearchView
    private lateinit var spinnerRefeicao: Spinner
    private lateinit var txtTituloConsumidos: TextView

    private lateinit var alimentoAdapter: AlimentoAdapter
    private lateinit var consumidosAdapter: ConsumidosAdapter

    private lateinit var diaAtual: DiaAlimentar
    /**
     * One client is reused for every search request; each call runs on OkHttp's own threads.
     */
    private val client = OkHttpClient()
    
    /**
     * Cached sums of all meal subtotals; they are not put in the saved state, so onCreate
     * recomputes them after a restore.
     */
    private var totalCHOGeral = 0.0
    private var totalKcalGeral = 0.0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calculadora_nutricional)

        val prefs = getSharedPreferences("HormetPrefs", MODE_PRIVATE)
        val nomePaciente = prefs.getString("NOME_PACIENTE", "Paciente") ?: "Paciente"
        
        // Starts as day 1, using the saved user name or "Paciente" when none is stored, unless a
        // recreated screen brings back the diary saved in onSaveInstanceState.
        diaAtual = savedInstanceState?.getString("diaAtual")?.let { Gson().fromJson(it, DiaAlimentar::class.java) }
            ?: DiaAlimentar(nomePaciente, 1)
        supportActionBar?.title = "Dia 1 - $nomePaciente"

        findViewById<ImageButton>(R.id.btnAjuda).setOnClickListener { exibirGuiaAjuda() }

        spinnerRefeicao = findViewById(R.id.spinnerTipoRefeicao)
        // The spinner position is later used directly as the index into diaAtual.refeicoes, so
        // this order is expected to match the meal order of that list.
        val opcoes = arrayOf("Uso Individual", "Café da Manhã", "Lanche-Manhã", "Almoço", "Lanche-Tarde", "Jantar", "Ceia")
        spinnerRefeicao.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, opcoes)

        rvAlimentos = findViewById(R.id.rvAlimentos)
        // Tapping a search result opens the quantity dialog rather than adding the food at once.
        alimentoAdapter = AlimentoAdapter { alimento -> mostrarDialogoQuantidade(alimento) }
        rvAlimentos.adapter = alimentoAdapter
        rvAlimentos.layoutManager = LinearLayoutManager(this)

        rvConsumidos = findViewById(R.id.rvConsumidos)
        txtTituloConsumidos = findViewById(R.id.txtTituloConsumidos)
        // The delete callback receives the flattened display item, which carries the meal index
        // needed to find the item again.
        consumidosAdapter = ConsumidosAdapter { item -> deletarItem(item) }
        rvConsumidos.adapter = consumidosAdapter
        rvConsumidos.layoutManager = LinearLayoutManager(this)

        searchAlimento = findViewById(R.id.searchAlimento)
        searchAlimento.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // Submitting searches without switching panels; the switch to the results list
                // happens in onQueryTextChange.
                if (!query.isNullOrEmpty()) buscarAlimentosNoServidor(query)
                return true
            }
            override fun onQueryTextChange(newText: String?): Boolean {
                // Clearing the box returns to the diary list; one or two letters change nothing,
                // and from three letters on every keystroke sends a new request.
                if (newText.isNullOrEmpty()) {
                    alternarParaCarrinho()
                } else if (newText.length >= 3) {
                    alternarParaBusca()
                    buscarAlimentosNoServidor(newText)
                }
                return true
            }
        })

        findViewById<Button>(R.id.btnWhatsApp).setOnClickListener { enviarWhatsApp() }
        findViewById<Button>(R.id.btnPDF).setOnClickListener { exibirRelatorioRevisao() }
        // On a fresh start there is nothing to show yet; after a restore, the cached totals and
        // the list are rebuilt from the restored diary.
        if (savedInstanceState != null) { recalcularTotaisGerais(); atualizarListaConsumidos() }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the whole diary, items and subtotals included, as the JSON that onCreate reads
        // back.
        outState.putString("diaAtual", Gson().toJson(diaAtual))
    }

    /**
     * Only one of the two lists is visible at a time, and the title belongs to the diary list.
     */
    private fun alternarParaBusca() {
        rvAlimentos.visibility = View.VISIBLE
        rvConsumidos.visibility = View.GONE
        txtTituloConsumidos.visibility = View.GONE
    }

    private fun alternarParaCarrinho() {
        rvAlimentos.visibility = View.GONE
        rvConsumidos.visibility = View.VISIBLE
        txtTituloConsumidos.visibility = View.VISIBLE
        // Refreshes the list so items added while the search results were showing appear.
        atualizarListaConsumidos()
    }

    private fun adicionarAoDia(alimento: Alimento, quantidade: Double, posicaoRefeicao: Int) {
        // quantidade é um multiplicador da medida de referência (1.0 = medida original)
        val choCalculado = alimento.cho * quantidade
        val kcalCalculada = alimento.calorias * quantidade

        // An exact 1.0 keeps the reference measure as it is; otherwise the multiplier is prefixed
        // with one decimal, so 1.5 with "1 xícara" becomes "1.5x 1 xícara", with the decimal mark
        // taken from the default locale.
        val descricao = if (quantidade == 1.0) {
            alimento.medida
        } else {
            "${String.format("%.1f", quantidade)}x ${alimento.medida}"
        }

        val novoItem = ItemConsumido(
            nome = alimento.alimento,
            medidaUtilizada = descricao,
            choTotal = choCalculado,
            kcalTotal = kcalCalculada
        )

        // Subtotals grow incrementally here, while deletarItem rebuilds them from the items; both
        // paths keep each subtotal equal to the sum of its meal's items.
        diaAtual.refeicoes[posicaoRefeicao].itens.add(novoItem)
        diaAtual.refeicoes[posicaoRefeicao].totalCHO += choCalculado
        diaAtual.refeicoes[posicaoRefeicao].totalKcal += kcalCalculada
        
        recalcularTotaisGerais()
        Toast.makeText(this, "Adicionado!", Toast.LENGTH_SHORT).show()
    }

    private fun recalcularTotaisGerais() {
        // Day totals are rebuilt from the meal subtotals, so they are only as current as those.
        // runOnUiThread lets this be called from any thread; on the main thread the block runs at
        // once.
        totalCHOGeral = diaAtual.refeicoes.sumOf { it.totalCHO }
        totalKcalGeral = diaAtual.refeicoes.sumOf { it.totalKcal }
        
        runOnUiThread {
            findViewById<TextView>(R.id.txtTotalCHO).text = String.format("%.2f g", totalCHOGeral)
            findViewById<TextView>(R.id.txtTotalCalorias).text = String.format("%.0f kcal", totalKcalGeral)
        }
    }

    /**
     * Flattens the meals into one list in meal order, tagging each item with its meal index and
     * type so the adapter can group it and deletion can find its meal.
     */
    private fun atualizarListaConsumidos() {
        val listaPlana = mutableListOf<ItemExibicao>()
        diaAtual.refeicoes.forEachIndexed { index, refeicao ->
            refeicao.itens.forEach { item ->
                listaPlana.add(ItemExibicao(index, refeicao.tipo, item))
            }
        }
        consumidosAdapter.atualizarLista(listaPlana)
    }

    private fun deletarItem(itemParaDeletar: ItemExibicao) {
        val refeicao = diaAtual.refeicoes[itemParaDeletar.refeicaoIndex]
        // Matches by id, so every item of that meal sharing the id is removed; an id not found
        // leaves the meal unchanged.
        refeicao.itens.removeAll { it.id == itemParaDeletar.item.id }
        // Subtotals are recomputed from the remaining items instead of subtracting, so a meal left
        // empty goes back to exactly zero.
        refeicao.totalCHO = refeicao.itens.sumOf { it.choTotal }
        refeicao.totalKcal = refeicao.itens.sumOf { it.kcalTotal }
        recalcularTotaisGerais()
        atualizarListaConsumidos()
    }

    private fun exibirRelatorioRevisao() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Resumo Nutricional - Nutrivia")
        val sb = StringBuilder()
        // Meals without items are skipped; if no meal has any, the day totals are left out of the
        // message.
        var temItens = false
        diaAtual.refeicoes.forEach { refeicao ->
            if (refeicao.itens.isNotEmpty()) {
                temItens = true
                sb.append("\n--- ${refeicao.tipo.uppercase()} ---\n")
                refeicao.itens.forEach { item ->
                    sb.append("• ${item.nome} (${item.medidaUtilizada})\n")
                    sb.append("  CHO: ${String.format("%.1f", item.choTotal)}g | Kcal: ${String.format("%.0f", item.kcalTotal)}\n")
                }
                sb.append("Subtotal: ${String.format("%.1f", refeicao.totalCHO)}g CHO | ${String.format("%.0f", refeicao.totalKcal)} kcal\n")
            }
        }
        if (!temItens) sb.append("Nenhum item adicionado.")
        else {
            sb.append("\n======================\n")
            sb.append("TOTAL DO DIA:\n")
            sb.append("Carboidratos: ${String.format("%.2f", totalCHOGeral)}g\n")
            sb.append("Calorias: ${String.format("%.0f", totalKcalGeral)} kcal")
        }
        builder.setMessage(sb.toString())
        // The PDF is only produced from this dialog's positive button.
        builder.setPositiveButton("Gerar PDF e Salvar") { _, _ -> gerarPDF() }
        builder.setNegativeButton("Voltar", null)
        builder.show()
    }

    /**
     * Builds the plain-text report for sharing; asterisks mark bold in WhatsApp's formatting, and
     * unlike the review dialog the totals are always appended, even for an empty day.
     */
    private fun gerarTextoRelatorio(): String {
        val sb = StringBuilder()
        sb.append("*DIÁRIO NUTRICIONAL NUTRIVIA*\n")
        sb.append("*Paciente:* ${diaAtual.nomePaciente}\n")
        sb.append("--------------------------------\n\n")
        
        diaAtual.refeicoes.forEach { refeicao ->
            if (refeicao.itens.isNotEmpty()) {
                sb.append("*${refeicao.tipo.uppercase()}*\n")
                refeicao.itens.forEach { item -> 
                    sb.append("• ${item.nome}: ${String.format("%.1f", item.choTotal)}g CHO / ${String.format("%.0f", item.kcalTotal)} kcal\n") 
                }
                sb.append("> Subtotal: ${String.format("%.1f", refeicao.totalCHO)}g CHO / ${String.format("%.0f", refeicao.totalKcal)} kcal\n\n")
            }
        }
        
        sb.append("--------------------------------\n")
        sb.append("*TOTAL: ${String.format("%.2f", totalCHOGeral)}g CHO*\n")
        sb.append("*TOTAL: ${String.format("%.0f", totalKcalGeral)} kcal*")
        return sb.toString()
    }

    private fun gerarPDF() {
        val pdfDocument = PdfDocument(); val paint = Paint()
        // Pages of 595 x 842 points, the A4 size in PDF units.
        var page = pdfDocument.startPage(PdfDocument.PageInfo.Builder(595, 842, 1).create()); var canvas: Canvas = page.canvas
        paint.textSize = 16f; paint.isFakeBoldText = true
        canvas.drawText("NUTRIVIA - RELATÓRIO NUTRICIONAL", 50f, 50f, paint)
        paint.textSize = 12f; paint.isFakeBoldText = false
        // Baseline of the next line; it grows by 20 after a meal title, 15 after each item and 10
        // between meals.
        var yPos = 80f
        // Finishes the full page and continues at the top of the next one.
        fun novaPagina() { pdfDocument.finishPage(page); page = pdfDocument.startPage(PdfDocument.PageInfo.Builder(595, 842, page.info.pageNumber + 1).create()); canvas = page.canvas; yPos = 50f }
        canvas.drawText("Paciente: ${diaAtual.nomePaciente}", 50f, yPos, paint); yPos += 30f
        
        diaAtual.refeicoes.forEach { refeicao ->
            if (refeicao.itens.isNotEmpty()) {
                // Checked before each meal title too, so a title never starts below the 800-point
                // limit.
                if (yPos > 800f) novaPagina()
                paint.isFakeBoldText = true; canvas.drawText(refeicao.tipo, 50f, yPos, paint); yPos += 20f
                paint.isFakeBoldText = false
                for (item in refeicao.itens) {
                    val info = "- ${item.nome}: ${String.format("%.1f", item.choTotal)}g CHO | ${String.format("%.0f", item.kcalTotal)} kcal"
                    canvas.drawText(info, 70f, yPos, paint); yPos += 15f
                    // Near the bottom of the page, the remaining lines go on a new page.
                    if (yPos > 800f) novaPagina()
                }
                yPos += 10f
            }
        }
        
        if (yPos > 780f) novaPagina() // The total is drawn 20 points below yPos.
        paint.isFakeBoldText = true
        canvas.drawText("TOTAL GERAL: ${String.format("%.2f", totalCHOGeral)}g CHO / ${String.format("%.0f", totalKcalGeral)} kcal", 50f, yPos + 20f, paint)
        
        // Each export overwrites the same file in the app's external files directory.
        pdfDocument.finishPage(page); val file = File(getExternalFilesDir(null), "Cardapio_Nutrivia.pdf")
        try {
            // The document is closed in both branches once writing ends, releasing its pages.
            FileOutputStream(file).use { pdfDocument.writeTo(it) }; pdfDocument.close()
            // Sharing starts only after the file was written without an IOException.
            compartilharArquivo(file)
        } catch (e: IOException) {
            pdfDocument.close(); e.printStackTrace()
            Toast.makeText(this, "Não foi possível gerar o PDF", Toast.LENGTH_LONG).show()
        }
    }

    private fun buscarAlimentosNoServidor(filtro: String) {
        // The filter is URL-encoded so spaces and accented letters reach the server as query text.
        val url = "https://nutricao.example/api/buscar_alimentos.php?busca=${URLEncoder.encode(filtro, "UTF-8")}"
        val request = Request.Builder().url(url).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) { runOnUiThread { Toast.makeText(this@CalculadoraNutricionalActivity, "Erro de rede", Toast.LENGTH_SHORT).show() } }
            // Runs on an OkHttp background thread: the body is read and parsed here, and only the
            // adapter update is posted to the UI thread. A body that is not a JSON list of foods
            // is only logged, leaving the previous results shown.
            override fun onResponse(call: Call, response: Response) {
                response.body?.string()?.let { json ->
                    try {
                        val lista: List<Alimento> = Gson().fromJson(json, object : TypeToken<List<Alimento>>() {}.type)
                        runOnUiThread {
                            alimentoAdapter.atualizarLista(lista)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    private fun mostrarDialogoQuantidade(alimento: Alimento) {
        val builder = AlertDialog.Builder(this)
        val view = layoutInflater.inflate(R.layout.dialog_quantidade_alimento, null)
        val radioGroup = view.findViewById<RadioGroup>(R.id.radioGroupMedida)
        val inputQtd = view.findViewById<EditText>(R.id.editQuantidade)
        // Shows the reference measure with its weight in grams, the base both input modes scale
        // from.
        view.findViewById<TextView>(R.id.txtInfoMedida).text = "Referência: ${alimento.medida} (${alimento.peso}g)"

        builder.setView(view); builder.setTitle(alimento.alimento)
        builder.setPositiveButton("Adicionar") { _, _ ->
            val qtd = inputQtd.text.toString().toDoubleOrNull() ?: 1.0
            val pos = spinnerRefeicao.selectedItemPosition
            // Grams become a multiplier of the reference measure: with peso 50 and 75 typed, 75 /
            // 50 = 1.5, so a food with 20 g CHO adds 30 g; any other choice takes the number as
            // the multiplier itself.
            val quantidadeCalculada = when (radioGroup.checkedRadioButtonId) {
                R.id.radioGramas -> (qtd / alimento.peso) 
                else -> qtd 
            }
            adicionarAoDia(alimento, quantidadeCalculada, pos)
            
            // Clearing with submit set to false does not fire a submit search; the explicit switch
            // below then shows the diary with the new item.
            searchAlimento.setQuery("", false)
            searchAlimento.clearFocus()
            alternarParaCarrinho()
        }
        builder.setNegativeButton("Cancelar", null); builder.show()
    }

    private fun compartilharArquivo(file: File) {
        // The authority must match a FileProvider declared for this package, otherwise
        // getUriForFile throws.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        // The read grant lets the receiving app open the content URI without its own storage
        // access.
        val intent = Intent(Intent.ACTION_SEND).apply { type = "application/pdf"; putExtra(Intent.EXTRA_STREAM, uri); addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        startActivity(Intent.createChooser(intent, "Salvar ou Enviar Cardápio"))
    }

    private fun enviarWhatsApp() {
        val texto = gerarTextoRelatorio()
        val intent = Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, texto); setPackage("com.whatsapp") }
        // If WhatsApp is not installed, starting the targeted intent throws and a chooser is shown
        // instead.
        try { startActivity(intent) } catch (e: Exception) { startActivity(Intent.createChooser(intent, "Compartilhar via")) }
    }

    private fun exibirGuiaAjuda() {
        val builder = AlertDialog.Builder(this); builder.setTitle("Como usar a Calculadora")
        val msg = "1. REFEIÇÃO: Escolha o momento no menu superior.\n2. BUSCA: Digite o alimento e toque nele.\n3. DIÁRIO: Veja sua lista na tela e use a lixeira para remover erros.\n4. TOTAIS: CHO e Calorias aparecem no rodapé.\n5. FINALIZAR: Use PDF ou WhatsApp para salvar o dia."
        builder.setMessage(msg).setPositiveButton("Entendi", null).show()
    }
}
