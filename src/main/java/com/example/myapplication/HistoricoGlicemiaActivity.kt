/*
 * Shows a patient's glucose history for a chosen period, fetched from a PHP endpoint with Volley,
 * as a list, summary figures and two charts, and exports it as a PDF grid or a shared text report.
 * onCreate reads the patient id and name from shared preferences, and onResume then triggers the
 * first load; checking a period button or a successful deletion reloads. carregarRegistrosDaVPS is
 * the only place that fills listaRegistros and the three summary TextViews. The review dialog, PDF
 * and WhatsApp text read those back rather than recomputing, so they reflect the last successful
 * load. Edits open RegistroGlicemiaActivity and rely on onResume to refresh on return, and all
 * requests go through one lazily created queue that onDestroy stops.
 */
package com.example.myapplication

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import com.github.mikephil.charting.formatter.ValueFormatter
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale

import org.json.JSONObject

/**
 * Requires the ID_PACIENTE preference from an earlier login; without it the screen closes before
 * any view or request is set up.
 */
class HistoricoGlicemiaActivity : AppCompatActivity() {

    private lateinit var rvGlicemias: RecyclerView
    private lateinit var adapter: GlicemiaAdapter

    /**
     * Filled only by carregarRegistrosDaVPS, in response order. It is the object handed to
     * GlicemiaAdapter in onCreate, and it is cleared and refilled in place, never reassigned,
     * before notifyDataSetChanged.
     */
    private var listaRegistros = mutableListOf<GlicemiaModel>()
    /**
     * Sent as the periodo parameter of every listing; it is one of semana, mes or trimestre,
     * starting at semana to match the button painted as selected in onCreate.
     */
    private var periodoSelecionadoBanco = "semana"

    // Elementos dos Gráficos e Dashboard
    private lateinit var chartEvolucao: LineChart
    private lateinit var chartMomentos: BarChart
    /**
     * These hold the summary figures as text. The dialog, PDF and WhatsApp report read them back,
     * so after an empty load they carry "--".
     */
    private lateinit var txtMediaNativa: TextView
    private lateinit var txtGmiNativo: TextView
    private lateinit var txtAlvoNativo: TextView
    private var nomePacienteSessao = "Paciente"

    /**
     * Single endpoint for both listing and deletion; the acao parameter selects the operation.
     */
    private val URL_API = "https://app.example/api/salvar_glicemia.php"

    // One queue for this screen, reused by every listing and deletion, and stopped with the screen.
    private val fila = lazy { Volley.newRequestQueue(this) }
    private val queue by fila

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_historico_glicemia)

        val prefs = getSharedPreferences("HormetPrefs", MODE_PRIVATE)
        // The id ends up in the field that both getParams overrides send with every request.
        idPacienteLogado = prefs.getString("ID_PACIENTE", "") ?: ""
        nomePacienteSessao = prefs.getString("NOME_PACIENTE", "Paciente") ?: "Paciente"

        // Calling finish inside onCreate means onResume does not run, so no request is made and
        // the lazy queue is never created.
        if (idPacienteLogado.isEmpty() || idPacienteLogado == "0") {
            Toast.makeText(this, "Erro de sessão: Faça login novamente.", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        rvGlicemias = findViewById(R.id.rvGlicemias)
        val btnNovo = findViewById<Button>(R.id.btnNovoRegistroGlicemia)
        val btnExportarPDF = findViewById<Button>(R.id.btnExportarPDF)
        val btnPartilharWhats = findViewById<Button>(R.id.btnPartilharWhats)

        // Inicializa Visuais Nativos
        txtMediaNativa = findViewById(R.id.txtMediaNativa)
        txtGmiNativo = findViewById(R.id.txtGmiNativo)
        txtAlvoNativo = findViewById(R.id.txtAlvoNativo)
        chartEvolucao = findViewById(R.id.chartEvolucao)
        chartMomentos = findViewById(R.id.chartMomentos)

        val toggleGroup = findViewById<MaterialButtonToggleGroup>(R.id.toggleGroupPeriodo)

        // Pinta o botão padrão ao iniciar a tela
        val btnPadrao = findViewById<MaterialButton>(R.id.btnFiltroSemana)
        // Painted by hand because the toggle listener only recolours on check changes, not for the
        // initial state.
        btnPadrao.setBackgroundColor(Color.parseColor("#D39400"))
        btnPadrao.setTextColor(Color.BLACK)

        // Each call reports one button. When it is checked, the button is highlighted and the
        // period reloads; when it is unchecked, it goes back to transparent with white text.
        toggleGroup.addOnButtonCheckedListener { _, checkedId, isChecked ->
            val btnAlterado = findViewById<MaterialButton>(checkedId)

            if (isChecked) {
                btnAlterado.setBackgroundColor(Color.parseColor("#D39400"))
                btnAlterado.setTextColor(Color.BLACK)

                // Unknown ids fall back to semana, so a checked button always yields a valid
                // period.
                periodoSelecionadoBanco = when (checkedId) {
                    R.id.btnFiltroSemana -> "semana"
                    R.id.btnFiltroMes -> "mes"
                    R.id.btnFiltroTrimestre -> "trimestre"
                    else -> "semana"
                }
                carregarRegistrosDaVPS()
            } else {
                btnAlterado.setBackgroundColor(Color.TRANSPARENT)
                btnAlterado.setTextColor(Color.WHITE)
            }
        }

        rvGlicemias.layoutManager = LinearLayoutManager(this)

        // The first lambda is the row's edit action and the second asks for confirmation before
        // deleting.
        adapter = GlicemiaAdapter(
            listaRegistros,
            { registro -> abrirRotinaDeCorrecao(registro) },
            { registro -> confirmarDelecao(registro) }
        )
        rvGlicemias.adapter = adapter

        btnNovo.setOnClickListener {
            startActivity(Intent(this, RegistroGlicemiaActivity::class.java))
        }

        btnExportarPDF.setOnClickListener {
            exibirRelatorioRevisaoPDF()
        }

        btnPartilharWhats.setOnClickListener {
            enviarWhatsAppClinico()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Checking fila first avoids creating a queue only to stop it, as happens when onCreate
        // finished early.
        if (fila.isInitialized()) queue.stop()
    }

    override fun onResume() {
        super.onResume()
        // Loading here rather than in onCreate also refreshes the list after returning from
        // RegistroGlicemiaActivity, whether a record was added or edited.
        carregarRegistrosDaVPS()
    }

    /**
     * Turns a year-month-day string into day/month/year in the device locale. On a parse failure
     * or a null parse result the raw string comes back unchanged, so the date cell is never blank
     * because of formatting.
     */
    private fun formatarDataBR(dataBruta: String): String {
        // Entrada no formato "yyyy-MM-dd"
        return try {
            // Locale.US on the input side keeps digit parsing independent of the device locale.
            val formatoEntrada = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            val formatoSaida = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
            val dataObjeto = formatoEntrada.parse(dataBruta)
            if (dataObjeto != null) formatoSaida.format(dataObjeto) else dataBruta
        } catch (e: Exception) {
            dataBruta // Se der qualquer erro, mostra a data original como fallback
        }
    }

    /**
     * Posts acao=listar for the logged patient and the current period, then rebuilds
     * listaRegistros, the three summary figures and both charts from the JSON. The array is walked
     * twice: from the end for statistics and chart data, then from the start to build the list in
     * response order. A response with ok false changes nothing on screen, and a network failure
     * only shows a toast.
     */
    private fun carregarRegistrosDaVPS() {
        val request = object : StringRequest(Method.POST, URL_API,
            Response.Listener { response ->
                try {
                    val json = JSONObject(response)
                    if (json.getBoolean("ok")) {
                        listaRegistros.clear()
                        val registrosArray = json.getJSONArray("registros")

                        // Integer sum of every mg/dL value; it is divided by totalExames further
                        // down for the mean.
                        var somaGeral = 0
                        var contagemNoAlvo = 0
                        val totalExames = registrosArray.length()

                        // Variáveis para alimentar os Gráficos locais
                        val pontosLinha = ArrayList<Entry>()

                        // Somas por momento para o Gráfico de Barras (Índices 0 a 6 fixos)
                        val somasPorMomento = FloatArray(7) // Caf(Pre), Caf(Pos), Alm(Pre), Alm(Pos), Lan(Pre), Lan(Pos), Jan/Cei
                        val countsPorMomento = IntArray(7)

                        // Loop reverso: do último ao primeiro registro da resposta
                        for (i in totalExames - 1 downTo 0) {
                            val obj = registrosArray.getJSONObject(i)
                            val glic = obj.getInt("glicemia_mg_dl")
                            val hora = obj.getString("hora_registro") // "08:00:00"
                            val momento = obj.getString("momento")

                            somaGeral += glic
                            // Readings from 70 to 180 mg/dL inclusive count as in target; 69 and
                            // 181 do not.
                            if (glic in 70..180) contagemNoAlvo++

                            // 1. Montagem do Ponto X-Y da Linha (Eixo X = Minutos do Dia)
                            val horaInt = hora.substring(0, 2).toIntOrNull() ?: 0
                            val minInt = hora.substring(3, 5).toIntOrNull() ?: 0

                            // Transformar em um número contínuo de eixo X para ser perfeito em um Line Graph:
                            // Ex: 8:00 vira 480, 8:30 vira 510, 20:00 vira 1200
                            if (horaInt in 6..24) { // Ignora registros antes das 6h
                                val valorEixoX = (horaInt * 60) + minInt
                                pontosLinha.add(Entry(valorEixoX.toFloat(), glic.toFloat()))
                            }

                            // 2. Cálculo das Médias por Slot do Gráfico de Barras
                            val momentoLimpo = momento.lowercase(Locale.ROOT).trim().replace(" ", "_")
                            // Names not listed here add to no slot but still count toward the
                            // overall mean and target share. Slot 6 merges both dinner moments
                            // with ceia and madrugada, unlike the PDF grid.
                            when (momentoLimpo) {
                                "pre_cafe", "jejum" -> { somasPorMomento[0] += glic; countsPorMomento[0]++ }
                                "pos_cafe" -> { somasPorMomento[1] += glic; countsPorMomento[1]++ }
                                "pre_almoco", "pre_almoço" -> { somasPorMomento[2] += glic; countsPorMomento[2]++ }
                                "pos_almoco", "pos_almoço" -> { somasPorMomento[3] += glic; countsPorMomento[3]++ }
                                "pre_lanche", "pre_lanche_tarde" -> { somasPorMomento[4] += glic; countsPorMomento[4]++ }
                                "pos_lanche", "pos_lanche_tarde" -> { somasPorMomento[5] += glic; countsPorMomento[5]++ }
                                "pre_jantar", "pos_jantar", "ceia", "madrugada" -> { somasPorMomento[6] += glic; countsPorMomento[6]++ }
                            }
                        }

                        // Preenchimento da Lista do Adapter Padrão
                        for (i in 0 until totalExames) {
                            // This pass keeps the response order. The adapter, the review dialog
                            // and the WhatsApp text show that order, and the PDF reverses it.
                            val obj = registrosArray.getJSONObject(i)

                            // Recupera os campos do registro retornados pela API
                            val idGlic = obj.getInt("id_glicemia")
                            val dataBruta = obj.getString("data_registro")
                            // The date is stored already as dd/MM/yyyy, and the PDF groups rows on
                            // this exact string.
                            val dataBr = formatarDataBR(dataBruta)
                            val hora = obj.getString("hora_registro")
                            val momento = obj.getString("momento")
                            val glicValor = obj.getInt("glicemia_mg_dl")

                            // Opcionais com verificação de segurança
                            val basal = if (obj.isNull("insulina_basal_ui")) null else obj.getDouble("insulina_basal_ui")
                            val insulina = if (obj.isNull("insulina_ui")) null else obj.getDouble("insulina_ui")
                            val carbo = if (obj.isNull("carboidrato_g")) null else obj.getDouble("carboidrato_g")
                            val observacoes = if (obj.isNull("observacoes")) null else obj.getString("observacoes")

                            listaRegistros.add(
                                GlicemiaModel(
                                    idGlic,
                                    dataBr,
                                    hora,
                                    momento,
                                    glicValor,
                                    basal,
                                    insulina,
                                    carbo,
                                    observacoes
                                )
                            )
                        }

                        // A full refresh is used because the list was cleared and rebuilt rather
                        // than edited.
                        adapter.notifyDataSetChanged()

                        // ATUALIZA CONTADORES NUMÉRICOS E GRÁFICOS
                        if (totalExames > 0) {
                            // Mean rounded to an integer, for example a sum of 1541 over 10
                            // readings gives 154.1, shown as 154.
                            val mediaFinal = Math.round(somaGeral.toDouble() / totalExames).toInt()
                            txtMediaNativa.text = "$mediaFinal"

                            // Computed from the rounded mean: 154 gives 3.31 + 3.68368 = 6.99368,
                            // shown as 7.0 with one decimal and a dot separator from Locale.US.
                            val gmi = 3.31 + (0.02392 * mediaFinal)
                            txtGmiNativo.text = String.format(Locale.US, "%.1f", gmi)

                            // Share of readings in 70..180, for example 7 of 10 gives 70.0,
                            // rounded to 70 and shown as 70%.
                            val percentualNoAlvo = Math.round((contagemNoAlvo.toDouble() / totalExames.toDouble()) * 100.0)
                            txtAlvoNativo.text = "$percentualNoAlvo%"

                            // RENDERIZA OS GRÁFICOS!
                            renderizarGraficoEvolucao(pontosLinha)

                            // Calcula médias para o gráfico de barras
                            val mediasFinais = FloatArray(7)
                            // Slots without readings get 0, so their bar is drawn at zero height
                            // rather than left out; a slot summing 300 over 2 readings gets 150.
                            for (i in 0..6) {
                                mediasFinais[i] = if (countsPorMomento[i] > 0) somasPorMomento[i] / countsPorMomento[i] else 0f
                            }
                            renderizarGrafico7Momentos(mediasFinais)

                        } else {
                            txtMediaNativa.text = "--"
                            txtGmiNativo.text = "--"
                            txtAlvoNativo.text = "--"
                            chartEvolucao.clear()
                            chartMomentos.clear()
                        }
                    }
                } catch (e: Exception) {
                    // Malformed JSON or a missing field is only logged, with no message to the
                    // user.
                    e.printStackTrace()
                }
            },
            Response.ErrorListener {
                Toast.makeText(this, "Erro de comunicação com a VPS", Toast.LENGTH_SHORT).show()
            }
        ) {
            // Volley calls this while building the request body, so idPacienteLogado and
            // periodoSelecionadoBanco are read at send time, not when the request object is
            // created.
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["acao"] = "listar"
                params["id_paciente"] = idPacienteLogado
                params["periodo"] = periodoSelecionadoBanco
                return params
            }
        }

        queue.add(request)
    }

    /**
     * Plots each reading as a point at minute of day against mg/dL, on an x-axis fixed from 6h to
     * 24h whatever the data spans.
     */
    private fun renderizarGraficoEvolucao(entradas: ArrayList<Entry>) {
        // If every reading fell before 6h, the chart is cleared so it does not keep the previous
        // period's points.
        if (entradas.isEmpty()) { chartEvolucao.clear(); return }

        val dataSet = LineDataSet(entradas, "Glicemias")
        dataSet.color = Color.TRANSPARENT // Deixa a linha invisível para parecer uma nuvem de pontos de dispersão (Scatter)
        dataSet.setCircleColor(Color.parseColor("#D39400"))
        dataSet.circleRadius = 4f
        dataSet.setDrawCircles(true)
        dataSet.setDrawCircleHole(false)
        dataSet.setDrawValues(false)
        dataSet.lineWidth = 0f

        chartEvolucao.data = LineData(dataSet)
        chartEvolucao.description.isEnabled = false
        chartEvolucao.legend.textColor = Color.WHITE

        // Ajusta Eixo X para mostrar as horas de forma limpa
        val xAxis = chartEvolucao.xAxis
        xAxis.textColor = Color.WHITE
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        xAxis.gridColor = Color.parseColor("#444444")
        xAxis.setDrawGridLines(true)
        // 360 and 1440 correspond to the 6..24 hour filter applied when the points are built.
        xAxis.axisMinimum = 360f // Comece as 6h da manhã (360 minutos)
        xAxis.axisMaximum = 1440f // Fim do dia as 24h
        xAxis.granularity = 60f // Marca uma linha de grade a cada 1 hora inteira
        xAxis.isGranularityEnabled = true
        // Labels show whole hours by integer division, so 510 (8:30) shows as 8h.
        xAxis.valueFormatter = object : ValueFormatter() {
            override fun getFormattedValue(value: Float): String {
                val horas = value.toInt() / 60
                return "${horas}h"
            }
        }

        chartEvolucao.axisLeft.textColor = Color.WHITE
        chartEvolucao.axisRight.isEnabled = false
        chartEvolucao.invalidate() // Redesenha a tela!
    }

    /**
     * Expects exactly seven averages indexed like somasPorMomento. Index i becomes bar x = i,
     * which IndexAxisValueFormatter maps back to the i-th label.
     */
    private fun renderizarGrafico7Momentos(medias: FloatArray) {
        val entradas = ArrayList<BarEntry>()
        for (i in 0..6) {
            entradas.add(BarEntry(i.toFloat(), medias[i]))
        }

        val dataSet = BarDataSet(entradas, "Média dos Momentos")
        // Gold marks the pre-meal slots and green the post-meal ones, with the merged dinner slot
        // in gold: seven colours for seven bars.
        dataSet.colors = listOf(
            Color.parseColor("#D39400"), Color.parseColor("#3DDC97"),
            Color.parseColor("#D39400"), Color.parseColor("#3DDC97"),
            Color.parseColor("#D39400"), Color.parseColor("#3DDC97"),
            Color.parseColor("#D39400")
        )
        dataSet.valueTextColor = Color.WHITE
        dataSet.valueTextSize = 9f

        val barData = BarData(dataSet)
        barData.barWidth = 0.5f // Barras elegantes e finas

        chartMomentos.data = barData
        chartMomentos.description.isEnabled = false
        chartMomentos.legend.isEnabled = false
        
        // Reserva espaço extra na parte inferior para as labels rotacionadas
        chartMomentos.setExtraOffsets(0f, 0f, 0f, 15f)

        val xAxis = chartMomentos.xAxis
        xAxis.textColor = Color.WHITE
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        // Label order must follow the somasPorMomento slot indices 0..6. Adding a slot means
        // changing both arrays and the colour list.
        xAxis.valueFormatter = IndexAxisValueFormatter(
            arrayOf("Café(Pré)", "Café(Pós)", "Almoço(Pré)", "Almoço(Pós)", "Lanche(Pré)", "Lanche(Pós)", "Jantar/Ceia")
        )
        // Rotaciona o texto das colunas para -25 graus para caber nas barras
        xAxis.labelRotationAngle = -25f
        // Granularity 1 keeps one label per bar, so no label repeats at a fractional x.
        xAxis.granularity = 1f
        xAxis.setAvoidFirstLastClipping(true)

        chartMomentos.axisLeft.textColor = Color.WHITE
        chartMomentos.axisRight.isEnabled = false
        chartMomentos.invalidate() // Redesenha a tela!
    }

    // ============================================================================
    // REVISÃO E EXPORTAÇÃO PDF
    // ============================================================================

    private fun exibirRelatorioRevisaoPDF() {
        // Shows a text preview of the current summary and up to ten records before the PDF is
        // built. Nothing is fetched here, so it reflects the last load.
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Resumo Periódico - Hormet")

        val msgBuilder = StringBuilder()
        if (listaRegistros.isEmpty()) {
            msgBuilder.append("Nenhum registro encontrado para o período: ${periodoSelecionadoBanco.uppercase()}")
        } else {
            msgBuilder.append("Paciente: $nomePacienteSessao\n")
            msgBuilder.append("Período Ativo: ${periodoSelecionadoBanco.uppercase()}\n")
            msgBuilder.append("Média Geral: ${txtMediaNativa.text} mg/dL\n")
            msgBuilder.append("Estimativa GMI: ${txtGmiNativo.text}%\n")
            msgBuilder.append("Tempo no Alvo: ${txtAlvoNativo.text}\n")
            msgBuilder.append("---------------------------------------\n\n")
            msgBuilder.append("Visualização das medições estruturadas:\n")

            // Only the first ten in response order; horaRegistro.substring(0, 5) keeps the HH:mm
            // part of an HH:mm:ss value.
            val amostras = listaRegistros.take(10)
            for (reg in amostras) {
                msgBuilder.append("• ${reg.dataRegistro} às ${reg.horaRegistro.substring(0, 5)} - ${reg.glicemiaMgDl} mg/dL\n")
            }
            // For example, 25 records show ten lines followed by "... e mais 15".
            if (listaRegistros.size > 10) {
                msgBuilder.append("\n... e mais ${listaRegistros.size - 10} registros salvos no PDF.")
            }
        }

        builder.setMessage(msgBuilder.toString())
        builder.setPositiveButton("Gerar PDF Completo") { _, _ ->
            gerarPDFCompleto()
        }
        builder.setNegativeButton("Voltar", null)
        builder.show()
    }

    /**
     * Draws one grid row per date with one column per meal moment, starting new pages as rows fill
     * up. It writes the document to app-specific external storage and hands it to the share sheet,
     * returning silently when there is nothing to print.
     */
    private fun gerarPDFCompleto() {
        if (listaRegistros.isEmpty()) return

        val pdfDocument = PdfDocument()
        val paint = Paint()

        // PAISAGEM A4: 842 x 595 pontos
        val pageWidth = 842
        val pageHeight = 595
        val pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 1).create()
        var page = pdfDocument.startPage(pageInfo)
        // Declared as vars because the pagination check below replaces both with a fresh page.
        var canvas = page.canvas

        // Título do Relatório
        paint.color = Color.BLACK
        paint.textSize = 16f
        paint.isFakeBoldText = true
        canvas.drawText("HORMET - PLANILHA DE MONITORIZAÇÃO GLICÊMICA EM GRADE", 40f, 40f, paint)

        paint.textSize = 11f
        paint.isFakeBoldText = false
        // y is the baseline of the next line of text, in points from the top of the page.
        var y = 65f
        canvas.drawText("Paciente: $nomePacienteSessao  |  Período de Análise: ${periodoSelecionadoBanco.uppercase()}", 40f, y, paint)

        y += 15f
        val mediaDash = txtMediaNativa.text
        val gmiDash = txtGmiNativo.text
        val alvoDash = txtAlvoNativo.text
        canvas.drawText("Médias Globais: Média $mediaDash mg/dL | Est. HbA1c: $gmiDash% | No Alvo: $alvoDash", 40f, y, paint)

        // The column header sits at y 110 (65 + 15 + 30), its rule at 118 and the first data row
        // at 133.
        y += 30f

        // Cabeçalho da Tabela de Grade
        paint.isFakeBoldText = true
        paint.textSize = 9f

        // Colunas da grade
        val colunasNomes = arrayOf("DATA", "HORA", "PRÉ-CAFÉ", "PÓS-CAFÉ", "PRÉ-ALM.", "PÓS-ALM.", "PRÉ-LAN.", "PÓS-LAN.", "PRÉ-JANT.", "PÓS-JANT.", "CEIA")
        // Eleven x positions, one per column name; linhaGrade uses the same indices.
        val posicoesX = arrayOf(40f, 110f, 160f, 220f, 290f, 360f, 430f, 500f, 570f, 640f, 710f)

        for (i in colunasNomes.indices) {
            canvas.drawText(colunasNomes[i], posicoesX[i], y, paint)
        }

        y += 8f
        canvas.drawLine(40f, y, 800f, y, paint)
        y += 15f
        paint.isFakeBoldText = false

        // ORDENAÇÃO CRONOLÓGICA
        val registrosOrdenados = listaRegistros.reversed()

        // AGRUPAMENTO POR DATA EXATA
        val agrupamentoPorData = LinkedHashMap<String, MutableList<GlicemiaModel>>()
        for (reg in registrosOrdenados) {
            val dataRegistro = reg.dataRegistro
            if (!agrupamentoPorData.containsKey(dataRegistro)) {
                agrupamentoPorData[dataRegistro] = mutableListOf()
            }
            agrupamentoPorData[dataRegistro]?.add(reg)
        }

        // Percorre as datas de forma cronológica ordenada
        for ((dataAtual, registrosDoDia) in agrupamentoPorData) {
            // Each row advances y by 18 points, so the first page holds 23 rows (y 133 to 529).
            // When y reaches 547 a new page starts at y 50, and continuation pages carry no title
            // or column header.
            if (y > 540f) { // Controle de Paginação do PDF
                pdfDocument.finishPage(page)
                page = pdfDocument.startPage(pageInfo)
                canvas = page.canvas
                y = 50f
            }

            // Array fixo vazio para preenchimento das 11 colunas (uma linha única por dia)
            val linhaGrade = Array(11) { "" }
            linhaGrade[0] = dataAtual

            // Puxa a hora do primeiro registro do dia como referência visual da linha
            linhaGrade[1] = registrosDoDia.firstOrNull()?.horaRegistro?.substring(0, 5) ?: ""

            // Aloca os valores de todos os momentos de glicemia que ocorreram neste mesmo dia
            for (reg in registrosDoDia) {
                val valorGlic = reg.glicemiaMgDl.toString()
                val momLimpo = reg.momento.lowercase(Locale.ROOT).trim().replace(" ", "_")

                // Unlike the bar chart, pre_jantar, pos_jantar and ceia get separate columns,
                // while ceia and madrugada share column 10. A record with an unknown moment fills
                // no cell.
                when (momLimpo) {
                    "pre_cafe", "jejum" -> linhaGrade[2] = valorGlic
                    "pos_cafe" -> linhaGrade[3] = valorGlic
                    "pre_almoco", "pre_almoço" -> linhaGrade[4] = valorGlic
                    "pos_almoco", "pos_almoço" -> linhaGrade[5] = valorGlic
                    "pre_lanche_tarde", "pre_lanche" -> linhaGrade[6] = valorGlic
                    "pos_lanche_tarde", "pos_lanche" -> linhaGrade[7] = valorGlic
                    "pre_jantar" -> linhaGrade[8] = valorGlic
                    "pos_jantar" -> linhaGrade[9] = valorGlic
                    "ceia", "madrugada" -> linhaGrade[10] = valorGlic
                }
            }

            // Imprime a linha única completa
            paint.color = Color.BLACK
            // The colour is reset to black for every row because the separator drawn after it
            // leaves the paint grey.
            for (j in linhaGrade.indices) {
                canvas.drawText(linhaGrade[j], posicoesX[j], y, paint)
            }

            y += 12f
            paint.color = Color.parseColor("#CCCCCC")
            canvas.drawLine(40f, y - 2f, 800f, y - 2f, paint)
            y += 6f
        }

        // The last page is still open here, since each new page is started right after the
        // previous one is finished.
        pdfDocument.finishPage(page)

        // A fixed name, so each export replaces the previous file.
        val arquivoPdf = File(getExternalFilesDir(null), "Relatorio_Glicemias_Hormet.pdf")
        try {
            // use closes the stream whether or not writeTo throws, and the PdfDocument is closed
            // on both the success and the IOException path.
            FileOutputStream(arquivoPdf).use { pdfDocument.writeTo(it) }
            pdfDocument.close()
            compartilharDocumentoFisico(arquivoPdf)
        } catch (e: IOException) {
            pdfDocument.close()
            e.printStackTrace()
            Toast.makeText(this, "Não foi possível gerar o PDF", Toast.LENGTH_LONG).show()
        }
    }

    private fun compartilharDocumentoFisico(arquivoPdf: File) {
        // The authority must match a FileProvider declared for this package whose paths include
        // the external files directory, or getUriForFile throws IllegalArgumentException. The
        // read-permission flag lets the receiving app open the URI.
        val uriParaCompartilhar = FileProvider.getUriForFile(this, "${packageName}.fileprovider", arquivoPdf)

        val intentShare = Intent(Intent.ACTION_SEND)
        intentShare.type = "application/pdf"
        intentShare.putExtra(Intent.EXTRA_STREAM, uriParaCompartilhar)
        intentShare.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(intentShare, "Compartilhar Relatório"))
    }

    // ============================================================================
    // COMPARTILHAMENTO DINÂMICO NO WHATSAPP (Texto WhatsApp *Bold*)
    // ============================================================================

    private fun enviarWhatsAppClinico() {
        // Builds a plain-text report with WhatsApp's *bold* markers from the summary TextViews and
        // up to eight records in response order.
        val mensagem = StringBuilder()
        mensagem.append("*RELATÓRIO CLÍNICO DE GLICEMIAS - HORMET*\n")
        mensagem.append("*Paciente:* $nomePacienteSessao\n")
        mensagem.append("*Período de Análise:* ${periodoSelecionadoBanco.uppercase()}\n")
        mensagem.append("----------------------------------------\n\n")
        mensagem.append("*MÉTRICAS DO PERÍODO:*\n")
        mensagem.append("• Média Glicêmica Geral: *${txtMediaNativa.text} mg/dL*\n")
        mensagem.append("• GMI (Estimativa de A1c): *${txtGmiNativo.text}%*\n")
        mensagem.append("• Tempo no Alvo (70-180 mg/dL): *${txtAlvoNativo.text}*\n\n")

        if (listaRegistros.isNotEmpty()) {
            mensagem.append("*ÚLTIMAS MEDIÇÕES DO PERÍODO FILTRADO:*\n")
            val top8Registros = listaRegistros.take(8)
            for (reg in top8Registros) {
                mensagem.append("• ${reg.dataRegistro} - ${reg.horaRegistro.substring(0, 5)}: *${reg.glicemiaMgDl} mg/dL* (${reg.momento})\n")
            }
        }

        mensagem.append("\n----------------------------------------\n")
        mensagem.append("> _Relatório gerado dinamicamente com dados do Hormet_db baseados no período selecionado._")

        val intentWhats = Intent(Intent.ACTION_SEND)
        intentWhats.type = "text/plain"
        intentWhats.putExtra(Intent.EXTRA_TEXT, mensagem.toString())
        // setPackage restricts the intent to WhatsApp. If it is not installed, startActivity
        // throws ActivityNotFoundException and the catch opens a generic chooser with the same
        // text.
        intentWhats.setPackage("com.whatsapp")

        try {
            startActivity(intentWhats)
        } catch (e: Exception) {
            // Sem o WhatsApp, oferece qualquer app capaz de compartilhar texto
            val intentLivre = Intent(Intent.ACTION_SEND)
            intentLivre.type = "text/plain"
            intentLivre.putExtra(Intent.EXTRA_TEXT, mensagem.toString())
            startActivity(Intent.createChooser(intentLivre, "Compartilhar via"))
        }
    }

    // ============================================================================
    // AÇÕES DO BANCO DE DADOS
    // ============================================================================

    private fun abrirRotinaDeCorrecao(registro: GlicemiaModel) {
        val intent = Intent(this, RegistroGlicemiaActivity::class.java)
        // Edit mode is signalled by ID_REGISTRO_EDITAR together with MODO=EDICAO, and the list
        // refreshes through onResume on return.
        intent.putExtra("ID_REGISTRO_EDITAR", registro.idGlicemia)
        intent.putExtra("MODO", "EDICAO")
        startActivity(intent)
    }

    private fun confirmarDelecao(registro: GlicemiaModel) {
        // Nothing is sent until the user confirms. On an ok response the whole period is reloaded
        // instead of removing the row locally, so the list, figures and charts stay consistent.
        AlertDialog.Builder(this)
            .setTitle("Excluir Registro")
            .setMessage("Deseja realmente apagar a glicemia de ${registro.glicemiaMgDl} mg/dL de forma permanente?")
            .setPositiveButton("Sim, Excluir") { _, _ ->
                val request = object : StringRequest(Method.POST, URL_API,
                    Response.Listener { response ->
                        try {
                            val json = JSONObject(response)
                            if (json.getBoolean("ok")) {
                                Toast.makeText(this, "Medição removida com sucesso.", Toast.LENGTH_SHORT).show()
                                carregarRegistrosDaVPS()
                            } else {
                                Toast.makeText(this, "Erro ao excluir: ${json.optString("erro")}", Toast.LENGTH_LONG).show()
                            }
                        } catch (e: Exception) { e.printStackTrace() }
                    },
                    Response.ErrorListener { Toast.makeText(this, "Erro de comunicação com a VPS", Toast.LENGTH_SHORT).show() }
                ) {
                    override fun getParams(): Map<String, String> {
                        val params = HashMap<String, String>()
                        params["acao"] = "excluir"
                        params["id_paciente"] = idPacienteLogado
                        // The record id travels with the patient id, both read when Volley builds
                        // the body.
                        params["id_glicemia"] = registro.idGlicemia.toString()
                        return params
                    }
                }
                queue.add(request)
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * Set once in onCreate from preferences and read by both getParams overrides at send time. If
     * it is empty or "0", the screen has already finished before any request.
     */
    var idPacienteLogado: String = ""

}
