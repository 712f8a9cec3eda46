/*
 * Builds an auxological report from visits passed in the launching intent, shows one text block
 * per visit in a RecyclerView, and lets the user share or save it. onCreate sorts the visits by
 * age and calls gerarBlocoRelatorio for each one together with the previous visit, so growth
 * velocity can be computed. The joined blocks go into textoCompletoRelatorio, which both the share
 * button and the PDF writer read. Saving takes two steps: solicitarSalvarPdf asks the system for a
 * destination, and the launcher's callback hands the chosen Uri to gerarESalvarPdf.
 */
package com.example.myapplication

import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class RelatorioActivity : AppCompatActivity() {

    /**
     * Set once in onCreate from all blocks joined by blank lines, and empty until then, so the
     * share and PDF paths depend on onCreate having run.
     */
    private var textoCompletoRelatorio = ""

    /**
     * Registered as a property initializer so it exists before the activity starts, as AndroidX
     * requires. Only a RESULT_OK result that carries a Uri writes the PDF; a cancelled picker does
     * nothing.
     */
    private val createPdfLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        if (res.resultCode == Activity.RESULT_OK) res.data?.data?.let { gerarESalvarPdf(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_relatorio)

        // Missing extras fall back to "Paciente", sex 1 (which selects the male table in
        // gerarBlocoRelatorio) and a family target of 0, printed as 0.0 cm.
        val nome = intent.getStringExtra("NOME") ?: "Paciente"
        val sexo = intent.getIntExtra("SEXO", 1)
        val alvoFamiliar = intent.getFloatExtra("ALVO", 0f)

        // Recupera a lista completa de consultas
        @Suppress("DEPRECATION", "UNCHECKED_CAST")
        val listaConsultas = intent.getSerializableExtra("LISTA_CONSULTAS") as ArrayList<Consulta>

        val rv = findViewById<RecyclerView>(R.id.rvRelatorio)
        rv.layoutManager = LinearLayoutManager(this)

        val blocosDeTexto = ArrayList<String>()

        // Ordena para garantir que o VC calcule sobre a consulta anterior corretamente
        if (listaConsultas.size > 1) listaConsultas.sortBy { it.idadeMeses }

        // Loop: Gera um bloco para CADA consulta da lista
        for (i in listaConsultas.indices) {
            val atual = listaConsultas[i]
            // The youngest visit has no previous visit, so its block never has a VC line.
            val anterior = if (i > 0) listaConsultas[i - 1] else null

            // Gera o cálculo isolado para este bloco
            val bloco = gerarBlocoRelatorio(nome, atual, anterior, sexo, alvoFamiliar)
            blocosDeTexto.add(bloco)
        }

        // Guarda tudo separado para o PDF (com quebras de linha duplas)
        textoCompletoRelatorio = blocosDeTexto.joinToString("\n\n")

        // Exibe na tela usando o Adapter genérico
        rv.adapter = RelatorioAdapter(blocosDeTexto)

        findViewById<Button>(R.id.btnSair).setOnClickListener { finish() }

        findViewById<Button>(R.id.btnWhatsApp).setOnClickListener {
            // Envia o texto completo de todas as histórias
            val textoFinal = "*HORMET* - Relatório Auxológico\n\n$textoCompletoRelatorio"
            compartilharViaWhatsApp(textoFinal)
        }

        findViewById<Button>(R.id.btnPdf).setOnClickListener {
            solicitarSalvarPdf(nome)
        }
    }

    private fun compartilharViaWhatsApp(texto: String) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, texto)
            setPackage("com.whatsapp")
        }
        // If no activity accepts the intent restricted to that package, startActivity throws and a
        // short toast is shown instead.
        try { startActivity(intent) } catch (e: Exception) { Toast.makeText(this, "WhatsApp não encontrado", Toast.LENGTH_SHORT).show() }
    }

    private fun solicitarSalvarPdf(nome: String) {
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "application/pdf"
            // Spaces in the name become underscores, so the default name gives
            // Relatorio_Paciente.pdf and "Paciente X" gives Relatorio_Paciente_X.pdf.
            putExtra(Intent.EXTRA_TITLE, "Relatorio_${nome.replace(" ", "_")}.pdf")
        }
        createPdfLauncher.launch(intent)
    }

    private fun gerarESalvarPdf(uri: Uri) {
        val pdf = PdfDocument()
        // 595 x 842 points is one A4 page. Each line goes 12 points below the previous one,
        // starting at y = 80; once y passes 800, the next line starts a new page at y = 50.
        val pageInfo = PdfDocument.PageInfo.Builder(595, 842, 1).create()
        // Lines are drawn as they are, with no wrapping: the first page holds 61 lines (y = 80 to
        // 800) and each later page holds 63 (y = 50 to 794). Every page reuses the same PageInfo,
        // so all pages carry page number 1.
        var page = pdf.startPage(pageInfo)
        var canvas = page.canvas
        val paint = Paint().apply { textSize = 10f }
        val titlePaint = Paint().apply { textSize = 14f; isFakeBoldText = true }

        canvas.drawText("HORMET - RELATÓRIO DE EVOLUÇÃO", 40f, 50f, titlePaint)

        var y = 80f
        // Splitting on single newlines turns each blank separator line into an empty drawn line
        // that still takes 12 points.
        val linhas = textoCompletoRelatorio.split("\n")
        for (linha in linhas) {
            if (y > 800f) { pdf.finishPage(page); page = pdf.startPage(pageInfo); canvas = page.canvas; y = 50f }
            canvas.drawText(linha, 40f, y, paint); y += 12f
        }
        pdf.finishPage(page)
        contentResolver.openOutputStream(uri)?.use { pdf.writeTo(it) }
        pdf.close()
        Toast.makeText(this, "PDF salvo!", Toast.LENGTH_SHORT).show()
    }

    // Função que formata o texto de UMA consulta (usada dentro do loop)
    private fun gerarBlocoRelatorio(nome: String, consulta: Consulta, anterior: Consulta?, sexo: Int, alvoFamiliar: Float): String {
        val sb = StringBuilder()
        // Any sex value other than 1 selects the female table.
        val tabela = if (sexo == 1) CalculadoraAuxologica.tabelaMasc else CalculadoraAuxologica.tabelaFem

        // Interpolação Altura e Peso
        // An age before the first row or at or after the last keeps that end row's values.
        val borda = if (consulta.idadeMeses < tabela.first().meses) tabela.first() else tabela.last()
        var altMedia = borda.altMed
        var altDP = borda.altDP
        var pesoMedia = borda.pesoMed
        var pesoDP = borda.pesoDP
        // Picks the segment where meses[i] <= age < meses[i+1].
        for (i in 0 until tabela.size - 1) {
            // With rows at 24 and 36 months, an age of 30 matches the i where 24 <= 30 < 36, and
            // all four columns are interpolated between those two rows. An age equal to the last
            // row's months matches no pair and keeps the edge row.
            if (consulta.idadeMeses >= tabela[i].meses && consulta.idadeMeses < tabela[i+1].meses) {
                altMedia = CalculadoraAuxologica.interpolar(consulta.idadeMeses, tabela[i].meses, tabela[i+1].meses, tabela[i].altMed, tabela[i+1].altMed)
                altDP = CalculadoraAuxologica.interpolar(consulta.idadeMeses, tabela[i].meses, tabela[i+1].meses, tabela[i].altDP, tabela[i+1].altDP)
                pesoMedia = CalculadoraAuxologica.interpolar(consulta.idadeMeses, tabela[i].meses, tabela[i+1].meses, tabela[i].pesoMed, tabela[i+1].pesoMed)
                pesoDP = CalculadoraAuxologica.interpolar(consulta.idadeMeses, tabela[i].meses, tabela[i+1].meses, tabela[i].pesoDP, tabela[i+1].pesoDP)
                break
            }
        }

        // Each Z is (measured - reference mean) / reference SD; for example, 90 cm against a mean
        // of 87 and an SD of 3 gives Z = 1.00.
        val zAltura = (consulta.altura - altMedia) / altDP
        val zPeso = (consulta.peso - pesoMedia) / pesoDP

        // Peso/Estatura
        val (pEstatMed, pEstatDP) = CalculadoraAuxologica.buscarPesoPorAltura(consulta.altura, sexo)
        val zPesoEst = (consulta.peso - pEstatMed) / pEstatDP

        // Montagem do Texto
        sb.append("====================================\n")
        sb.append("        PRONTUARIO AUXOLOGICO       \n")
        sb.append("====================================\n")
        sb.append("Paciente: ${nome.uppercase()}\n")

        // String.format uses the device's default locale, so decimals may print with a comma.
        sb.append(String.format("ALTURA: %.1f cm (Z: %.2f - %s)\n", consulta.altura, zAltura, CalculadoraAuxologica.classificarAltura(zAltura)))
        sb.append("Percentil Altura: ${CalculadoraAuxologica.zParaPercentil(zAltura)}\n")

        if (anterior != null) {
            val diff = consulta.idadeMeses - anterior.idadeMeses
            // Two visits at the same age give diff 0 and are skipped, which avoids dividing by
            // zero, and no VC line is printed for them.
            if (diff > 0) {
                // Height gain per month is scaled to a year: 80 cm at 12 months and 86 cm at 18
                // months give (6 / 6) * 12 = 12.00 cm/ano.
                val vc = ((consulta.altura - anterior.altura) / diff.toFloat()) * 12
                val (vMed, vDp) = CalculadoraAuxologica.buscarReferenciaVC(consulta.idadeMeses, sexo)
                val zVc = (vc - vMed) / vDp
                sb.append(String.format("VC: %.2f cm/ano (Z: %.2f)\n", vc, zVc))
            }
        }
        sb.append("------------------------------------\n")

        sb.append(String.format("PESO: %.1f kg (Z: %.2f - %s)\n", consulta.peso, zPeso, CalculadoraAuxologica.classificarPeso(zPeso)))
        sb.append(String.format("Z-Score P/E: %.2f (Percentil: %s)\n", zPesoEst, CalculadoraAuxologica.zParaPercentil(zPesoEst)))

        sb.append("------------------------------------\n")
        sb.append(String.format("Alvo Familiar: %.1f cm\n", alvoFamiliar))

        return sb.toString()
    }
}
