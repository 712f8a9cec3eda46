/*
 * Shows one child's growth record. It reads the patient's identity, sex, birth date and parent
 * heights from the launching Intent, loads the stored measurements from a remote API, and lets the
 * user add, delete, chart and export them. Every network call goes through the shared OkHttp
 * client asynchronously, and each callback switches back with runOnUiThread before it touches
 * views or listaMedidasClinicas. Each successful add or delete ends by reloading the full history,
 * which replaces the list, recomputes each measurement's growth-velocity text, rebuilds the
 * adapter and redraws the chart. tipoVinculo picks the endpoint and id key a request uses, while
 * sexoPaciente picks the reference table, the chart range and the PDF label.
 */
package com.example.myapplication

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.ValueFormatter
import com.google.android.material.textfield.TextInputEditText

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

class Menu1v01 : AppCompatActivity() {

    /**
     * One client serves every request on this screen; its callbacks arrive on OkHttp's own
     * threads, not the UI thread.
     */
    private val client = OkHttpClient()
    /**
     * Shared by the date picker: it seeds the dialog and also stores the last picked day, so
     * reopening the picker starts from the previous choice.
     */
    private val calendar = Calendar.getInstance()
    /**
     * Holds the loaded measurements, sorted by dataMysql after each load. It is replaced as a
     * whole on the UI thread and read by the adapter, the chart and the PDF export.
     */
    private val listaMedidasClinicas = mutableListOf<Medida>()

    private lateinit var txtHeaderNome: TextView
    private lateinit var txtHeaderIdade: TextView
    private lateinit var txtHeaderAlvo: TextView
    private lateinit var editAlturaAtual: TextInputEditText
    private lateinit var editPesoAtual: TextInputEditText
    private lateinit var editDataConsulta: EditText
    private lateinit var recyclerHistorico: RecyclerView
    private lateinit var lineChart: LineChart
    private lateinit var txtContadorConsultas: TextView

    private lateinit var adapterMedida: MedidaAdapter

    /**
     * Sent to the API as the patient id; stays "0" when the Intent carries no ID_FILHO.
     */
    private var idFilho: String = "0"
    private var nomePaciente: String = ""
    /**
     * A value of 1 selects the male reference table, the 18-year chart range and "Masculino" in
     * the PDF; any other value is treated as female.
     */
    private var sexoPaciente: Int = 1
    private var dataNascimento: String = ""
    /**
     * Family target height in cm; 0 means unknown and hides the target in the header and PDF and
     * leaves the chart's target set empty.
     */
    private var alvoFamiliar: Float = 0f
    /**
     * Chooses the API routes: "ENTEADO" has its own list and save endpoints, "PEDIATRICO" has only
     * its own save endpoint and id key, and any other value uses the default routes.
     */
    private var tipoVinculo: String = "FILHO"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu1_01)

        txtHeaderNome = findViewById(R.id.txtHeaderNomePaciente)
        txtHeaderIdade = findViewById(R.id.txtHeaderIdade)
        txtHeaderAlvo = findViewById(R.id.txtHeaderAlvo)
        editAlturaAtual = findViewById(R.id.editAlturaAtual)
        editPesoAtual = findViewById(R.id.editPesoAtual)
        editDataConsulta = findViewById(R.id.editDataConsulta)
        txtContadorConsultas = findViewById(R.id.txtContadorConsultas)

        recyclerHistorico = findViewById(R.id.recyclerHistoricoMedidas)
        recyclerHistorico.layoutManager = LinearLayoutManager(this)

        lineChart = findViewById(R.id.chartCrescimento)

        // LEITURA SEGURA DOS PARÂMETROS COM FALLBACKS DINÂMICOS PARA ENTEADOS/FILHOS
        idFilho = intent.getStringExtra("ID_FILHO") ?: "0"
        // Accepts either extra name, so callers that send NOME or NOME_FILHO both work.
        nomePaciente = intent.getStringExtra("NOME") ?: intent.getStringExtra("NOME_FILHO") ?: "Paciente"
        dataNascimento = intent.getStringExtra("DATA_NASC") ?: ""
        tipoVinculo = intent.getStringExtra("TIPO_VINCULO") ?: "FILHO"

        // An Int SEXO extra takes priority. Otherwise a String SEXO_FILHO is read, where "M" or
        // "m" gives 1 and anything else gives 2; with neither extra, the default "M" gives 1.
        if (intent.hasExtra("SEXO")) {
            sexoPaciente = intent.getIntExtra("SEXO", 1)
        } else {
            val sexoStr = intent.getStringExtra("SEXO_FILHO") ?: "M"
            sexoPaciente = if (sexoStr.uppercase() == "M") 1 else 2
        }

        // getFloatExtra returns its 0 default when the extra was stored as a Double, so a
        // non-positive float falls through to getDoubleExtra; this accepts parent heights of
        // either type.
        val altPai = intent.getFloatExtra("ALT_PAI", 0f).toDouble().takeIf { it > 0.0 } ?: intent.getDoubleExtra("ALT_PAI", 0.0)
        val altMae = intent.getFloatExtra("ALT_MAE", 0f).toDouble().takeIf { it > 0.0 } ?: intent.getDoubleExtra("ALT_MAE", 0.0)
        alvoFamiliar = intent.getFloatExtra("ALVO", 0f)

        // Computed only when no positive ALVO was passed and both parents exceed 100 cm. For a
        // father of 180 and a mother of 166, a boy gets (180+166+13)/2 = 179.5 and a girl gets
        // (180+166−13)/2 = 166.5; otherwise the target is 0.
        if (alvoFamiliar <= 0f) {
            alvoFamiliar = if (altPai > 100 && altMae > 100) {
                if (sexoPaciente == 1) ((altPai + altMae + 13.0) / 2.0).toFloat()
                else ((altPai + altMae - 13.0) / 2.0).toFloat()
            } else 0f
        }

        // Must run after the extras above are read, because the header text depends on them.
        preencherHeader()

        findViewById<Button>(R.id.btnAdicionarLista).setOnClickListener { adicionarConsulta() }

        // Toggles the chart; it is replotted only when it becomes visible, so the current list is
        // drawn each time it reappears.
        findViewById<Button>(R.id.btnGerarGrafico).setOnClickListener {
            if (lineChart.visibility == View.VISIBLE) lineChart.visibility = View.GONE
            else { lineChart.visibility = View.VISIBLE; plotarCurvaDinamica() }
        }

        findViewById<Button>(R.id.btnCalcular).setOnClickListener { exportarRelatorioAuxologicoPDF() }

        // The picker writes dd/MM/yyyy into the field, which is the format adicionarConsulta
        // parses back into yyyy-MM-dd.
        editDataConsulta.setOnClickListener {
            DatePickerDialog(this, { _, y, m, d ->
                calendar.set(y, m, d)
                val sdf = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
                editDataConsulta.setText(sdf.format(calendar.time))
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
        }

        // Axis setup depends on sexoPaciente, so it has to follow the parsing of the extras.
        configurarGrafico()
    }

    override fun onResume() {
        super.onResume()
        // Loading happens here rather than in onCreate, so the history is fetched on first display
        // and again each time the screen returns to the foreground.
        carregarHistoricoCompleto()
    }

    private fun preencherHeader() {
        txtHeaderNome.text = "PACIENTE: ${nomePaciente.uppercase()}"

        // Locale.US keeps a dot as the decimal separator, e.g. 179.5 cm.
        val alvoTxt = if (alvoFamiliar > 0f) String.format(Locale.US, "%.1f cm", alvoFamiliar) else "---"
        txtHeaderAlvo.text = "ESTATURA-ALVO: $alvoTxt"

        // An empty birth date shows ---, and a date that fails to parse also ends as --- through
        // calcularIdadeExtenso.
        txtHeaderIdade.text = if (dataNascimento.isNotEmpty()) "IDADE ATUAL: ${calcularIdadeExtenso(dataNascimento)}" else "IDADE ATUAL: ---"
    }

    /**
     * Fetches the patient's whole history as a JSON array and replaces the in-memory list;
     * PEDIATRICO uses the same listing route as FILHO.
     */
    private fun carregarHistoricoCompleto() {
        // DESVIA AUTOMATICAMENTE PARA A API DE ENTEADOS SE FOR O CASO
        val urlHistorico = if (tipoVinculo == "ENTEADO") {
            "https://api.auxoapp.example/api/buscar_medidas_enteado.php?id_filho=$idFilho"
        } else {
            "https://api.auxoapp.example/api/listar_medidas.php?id_filho=$idFilho"
        }

        val request = Request.Builder().url(urlHistorico).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                try {
                    // A missing body is treated as an empty array, which clears the list. A
                    // malformed item or a missing field throws and aborts the whole load with a
                    // toast, leaving the previous list in place.
                    val array = JSONArray(response.body?.string() ?: "[]")
                    // Parsed into a local list here, on OkHttp's thread; the screen's list changes only on the UI thread.
                    val novas = mutableListOf<Medida>()

                    for (i in 0 until array.length()) {
                        val obj = array.getJSONObject(i)

                        // Captura o ID correto dependendo da chave devolvida pela API
                        val idM = when {
                            // The id key depends on which endpoint answered and the first key
                            // found wins; with none present, getString throws into the catch.
                            obj.has("id_medida_enteado") -> obj.getString("id_medida_enteado")
                            obj.has("id_medida_ped") -> obj.getString("id_medida_ped")
                            else -> obj.getString("id_medida")
                        }

                        novas.add(Medida(
                            idMedida = idM,
                            dataExibicao = formatarDataParaExibicao(obj.getString("data_consulta")),
                            dataMysql = obj.getString("data_consulta"),
                            altura = obj.getDouble("altura").toFloat(),
                            peso = obj.getDouble("peso").toFloat()
                        ))
                    }
                    // yyyy-MM-dd strings sort lexically in calendar order, so this orders the
                    // consultations chronologically, and atualizarInterface relies on that order
                    // when comparing consecutive visits.
                    if (novas.size > 1) novas.sortBy { it.dataMysql }
                    // The list swap and the UI refresh happen together on the UI thread, so views
                    // never see a half-filled list.
                    runOnUiThread { listaMedidasClinicas.clear(); listaMedidasClinicas.addAll(novas); atualizarInterface() }
                } catch (e: Exception) {
                    runOnUiThread { Toast.makeText(this@Menu1v01, "Erro ao processar resposta do servidor.", Toast.LENGTH_SHORT).show() }
                }
            }
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { Toast.makeText(this@Menu1v01, "Erro ao conectar com o servidor.", Toast.LENGTH_SHORT).show() }
            }
        })
    }

    /**
     * Updates the counter, fills each measurement's velocidadeCrescimento from the previous entry,
     * then rebuilds the adapter and chart; it expects the list in date order.
     */
    private fun atualizarInterface() {
        txtContadorConsultas.text = "Consultas cadastradas: ${listaMedidasClinicas.size}"

        // CÁLCULO DA COLUNA VELOCIDADE DE CRESCIMENTO
        listaMedidasClinicas.forEachIndexed { index, atual ->
            if (index > 0) {
                val anterior = listaMedidasClinicas[index - 1]
                val idadeMAtual = calcularIdadeMeses(dataNascimento, atual.dataMysql)
                val idadeMAnterior = calcularIdadeMeses(dataNascimento, anterior.dataMysql)
                // Velocity is the height gain divided by the age gap in years: 100 cm at 48 months
                // and then 106 cm at 60 months gives 6 / 1 = 6.0 cm/ano.
                val deltaAnos = (idadeMAtual - idadeMAnterior) / 12f

                // A zero or negative gap yields -- instead of a division by zero. This covers two
                // visits on the same day, or an unparseable birth date that makes both ages 0.
                if (deltaAnos > 0f) {
                    val vc = (atual.altura - anterior.altura) / deltaAnos
                    // Guarda o texto formatado no próprio objeto
                    atual.velocidadeCrescimento = String.format(Locale.US, "%.1f cm/ano", vc)
                } else {
                    atual.velocidadeCrescimento = "--"
                }
            } else {
                atual.velocidadeCrescimento = "Inicial"
            }
        }

        // A new adapter is built on every refresh; its callback sends a row's delete action
        // through the confirmation dialog.
        adapterMedida = MedidaAdapter(listaMedidasClinicas) { confirmarExclusao(it) }
        recyclerHistorico.adapter = adapterMedida
        // Chart data is refreshed even while the chart is hidden, so toggling it on shows current
        // values.
        if (listaMedidasClinicas.isNotEmpty()) plotarCurvaDinamica()
    }

    /**
     * Validates the form, converts the date and posts the new measurement. On a success reply it
     * clears the height and weight fields and reloads the history from the server instead of
     * inserting the entry locally.
     */
    private fun adicionarConsulta() {
        val dataStr = editDataConsulta.text.toString()
        // Commas become dots, so a value typed as 102,5 parses as 102.5.
        val alturaStr = editAlturaAtual.text.toString().replace(",", ".")
        val pesoStr = editPesoAtual.text.toString().replace(",", ".")
        // Any invalid input returns silently, with no message.
        if (dataStr.isEmpty() || alturaStr.toDoubleOrNull() == null || pesoStr.toDoubleOrNull() == null) return

        // dd/MM/yyyy input becomes yyyy-MM-dd for the server; if parsing fails, the raw text is
        // sent unchanged.
        val dataMysql = try {
            val d = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).parse(dataStr)
            SimpleDateFormat("yyyy-MM-dd", Locale.US).format(d!!)
        } catch (e: Exception) { dataStr }

        // ROTEAMENTO DA GRAVAÇÃO CONFORME O TIPO DE VÍNCULO
        val urlDestino = when (tipoVinculo) {
            "PEDIATRICO" -> "https://api.auxoapp.example/api/salvar_medida_ped.php"
            "ENTEADO" -> "https://api.auxoapp.example/api/salvar_medida_enteado.php"
            else -> "https://api.auxoapp.example/api/salvar_medida_filho.php"
        }

        val json = JSONObject().apply {
            // The pediatric endpoint expects id_paciente_ped and every other route takes id_filho;
            // both keys carry idFilho.
            val chaveBanco = if (tipoVinculo == "PEDIATRICO") "id_paciente_ped" else "id_filho"
            put(chaveBanco, idFilho)
            put("data_consulta", dataMysql)
            put("altura", alturaStr.toDouble())
            put("peso", pesoStr.toDouble())
        }

        val request = Request.Builder()
            .url(urlDestino)
            .post(json.toString().toRequestBody("application/json".toMediaType()))
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val respostaText = response.body?.string()
                // An empty body produces no feedback at all, and a body that is not JSON falls
                // through to the catch.
                if (!respostaText.isNullOrEmpty()) {
                    try {
                        val jsonResp = JSONObject(respostaText)
                        runOnUiThread {
                            // Only a status equal to "sucesso" counts as saved; otherwise the
                            // server's detalhe text is shown, or a generic message when detalhe is
                            // absent.
                            if (jsonResp.optString("status") == "sucesso") {
                                Toast.makeText(this@Menu1v01, "Consulta Salva com Sucesso!", Toast.LENGTH_SHORT).show()
                                editAlturaAtual.text?.clear()
                                editPesoAtual.text?.clear()
                                carregarHistoricoCompleto()
                            } else {
                                val detalheErro = jsonResp.optString("detalhe", "Erro interno no servidor.")
                                Toast.makeText(this@Menu1v01, "Erro na VPS: $detalheErro", Toast.LENGTH_LONG).show()
                            }
                        }
                    } catch (e: Exception) {
                        runOnUiThread { Toast.makeText(this@Menu1v01, "Erro ao processar resposta do servidor.", Toast.LENGTH_SHORT).show() }
                    }
                }
            }
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { Toast.makeText(this@Menu1v01, "Erro ao conectar com o servidor.", Toast.LENGTH_SHORT).show() }
            }
        })
    }

    /**
     * Asks before deleting; only the Sim button sends the request.
     */
    private fun confirmarExclusao(medida: Medida) {
        AlertDialog.Builder(this).setTitle("Excluir Medida")
            .setMessage("Deseja apagar a consulta de ${medida.dataExibicao}?")
            .setPositiveButton("Sim") { _, _ -> efetuarExclusao(medida.idMedida) }
            .setNegativeButton("Não", null).show()
    }

    /**
     * Posts the id together with tipoVinculo so the server can tell which kind of record it is,
     * then reloads the list on success.
     */
    private fun efetuarExclusao(idMedida: String) {
        val url = "https://api.auxoapp.example/api/excluir_medida.php"

        // INCLUI O TIPO DE VÍNCULO NA REQUISIÇÃO DE EXCLUSÃO
        val json = JSONObject().apply {
            put("id_medida", idMedida)
            put("tipo_vinculo", tipoVinculo)
        }

        val request = Request.Builder()
            .url(url)
            .post(json.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // use closes the response. A non-2xx status is passed to onFailure with the code
                // in the exception, so it shows the same connection-error toast as a network
                // failure.
                if (!response.use { it.isSuccessful }) return onFailure(call, IOException("HTTP ${response.code}"))
                runOnUiThread {
                    carregarHistoricoCompleto()
                    Toast.makeText(this@Menu1v01, "Medida removida com sucesso.", Toast.LENGTH_SHORT).show()
                }
            }
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { Toast.makeText(this@Menu1v01, "Erro ao conectar com o servidor.", Toast.LENGTH_SHORT).show() }
            }
        })
    }

    /**
     * Turns yyyy-MM-dd into dd/MM/yyyy for display. Input that fails to parse comes back
     * unchanged, such as a birth date already in dd/MM/yyyy or an empty string.
     */
    private fun formatarDataParaExibicao(data: String): String {
        return try {
            val d = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(data)
            SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(d!!)
        } catch (e: Exception) { data }
    }

    /**
     * Returns the age in months at a consultation as the millisecond gap divided by the constant.
     * The birth date may be dd/MM/yyyy or yyyy-MM-dd, told apart by the slash. Any parse failure
     * yields 0, and a consultation before birth gives a negative value.
     */
    private fun calcularIdadeMeses(nasc: String, consulta: String): Float {
        return try {
            val padrao = if (nasc.contains("/")) "dd/MM/yyyy" else "yyyy-MM-dd"
            val dN = SimpleDateFormat(padrao, Locale.US).parse(nasc)
            val dC = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(consulta)
            if (dN == null || dC == null) 0f else (dC.time - dN.time).toFloat() / 2.6298E9f
        } catch (e: Exception) { 0f }
    }

    /**
     * Builds the current age as text from calendar fields. For a birth on day 20 of month 8, with
     * today on day 10 of month 3 four years later: anos 4, meses −5, dias −10, so meses becomes
     * −6, then anos 3 and meses 6, giving "3 anos e 6 meses".
     */
    private fun calcularIdadeExtenso(data: String): String {
        return try {
            val padrao = if (data.contains("/")) "dd/MM/yyyy" else "yyyy-MM-dd"
            val nasc = SimpleDateFormat(padrao, Locale.US).parse(data) ?: return "---"
            val hoje = Calendar.getInstance()
            val calNasc = Calendar.getInstance().apply { time = nasc }
            var anos = hoje.get(Calendar.YEAR) - calNasc.get(Calendar.YEAR)
            var meses = hoje.get(Calendar.MONTH) - calNasc.get(Calendar.MONTH)
            val dias = hoje.get(Calendar.DAY_OF_MONTH) - calNasc.get(Calendar.DAY_OF_MONTH)
            if (dias < 0) meses--
            if (meses < 0) { anos--; meses += 12 }
            // Under one year, only the months are shown.
            if (anos == 0) "$meses meses" else "$anos anos e $meses meses"
        } catch (e: Exception) { "---" }
    }

    /**
     * Sets the dark chart style and fixed axes: x is age in years from 0 to 18.5 when sexoPaciente
     * is 1 and to 16.5 otherwise, and y is height from 40 to 200 cm.
     */
    private fun configurarGrafico() {
        lineChart.setBackgroundColor(Color.parseColor("#0A0A0A"))
        lineChart.description.isEnabled = false
        val x = lineChart.xAxis
        x.textColor = Color.WHITE; x.axisMinimum = 0f; x.axisMaximum = if (sexoPaciente == 1) 18.5f else 16.5f
        x.granularity = 1f
        // Labels whole years as "5a" up to 18 or 16 and leaves the extra half-year tick blank.
        x.setValueFormatter(object : ValueFormatter() { override fun getFormattedValue(v: Float): String { val anos = v.toInt(); val lim = if (sexoPaciente == 1) 18 else 16; return if (anos <= lim) "${anos}a" else "" } })
        val y = lineChart.axisLeft
        y.textColor = Color.WHITE; y.axisMinimum = 40f; y.axisMaximum = 200f
        lineChart.axisRight.isEnabled = false
        lineChart.legend.textColor = Color.WHITE
    }

    /**
     * Rebuilds all three data sets from scratch: the reference median, the target point and the
     * patient's measurements.
     */
    private fun plotarCurvaDinamica() {
        val entriesPaciente = ArrayList<Entry>()
        for (m in listaMedidasClinicas) {
            val mesesVida = calcularIdadeMeses(dataNascimento, m.dataMysql)
            val xAnos = mesesVida / 12f
            // The exact month age is kept in the entry's data slot, so the label below can compute
            // the z-score without rebuilding the age from x.
            entriesPaciente.add(Entry(xAnos, m.altura).apply { data = mesesVida })
        }
        val dsP = LineDataSet(entriesPaciente, nomePaciente).apply {
            color = Color.parseColor("#D39400"); setCircleColor(Color.RED); circleRadius = 5f
            valueTextColor = Color.WHITE; valueTextSize = 10f
            valueFormatter = object : ValueFormatter() {
                override fun getPointLabel(entry: Entry?): String? {
                    if (entry == null) return ""
                    // Falls back to x × 12 when the data slot holds no Float.
                    val mesesRecuperados = entry.data as? Float ?: (entry.x * 12f)
                    val z = calcularZScoreReal(entry.y, mesesRecuperados)
                    return String.format("Z: %.2f (%s)", z, CalculadoraAuxologica.zParaPercentil(z))
                }
            }
        }

        // Reference rows beyond the chart's age limit are dropped; each row supplies meses and
        // altMed.
        val tabRef = if (sexoPaciente == 1) CalculadoraAuxologica.tabelaMasc else CalculadoraAuxologica.tabelaFem
        val rangeXLimit = if (sexoPaciente == 1) 18f else 16f
        val entriesNormal = ArrayList<Entry>()
        for (ref in tabRef) {
            val anos = ref.meses / 12f
            if (anos <= rangeXLimit) entriesNormal.add(Entry(anos, ref.altMed))
        }

        val dsN = LineDataSet(entriesNormal, "Mediana OMS (Z-0)").apply {
            color = Color.parseColor("#4CAF50"); setDrawCircles(false); lineWidth = 2f; enableDashedLine(10f, 5f, 0f); setDrawValues(false); mode = LineDataSet.Mode.CUBIC_BEZIER
        }

        val entriesAlvoPonto = ArrayList<Entry>()
        // The target is a single point at the right edge of the age range, e.g. x = 18 for boys;
        // with no target, the set stays empty.
        if (alvoFamiliar > 0f) {
            entriesAlvoPonto.add(Entry(rangeXLimit, alvoFamiliar))
        }

        val dsA = LineDataSet(entriesAlvoPonto, "Estatura-Alvo: ${String.format(Locale.US, "%.1f cm", alvoFamiliar)}").apply {
            // A transparent line of zero width means only the dot and its value are drawn.
            color = Color.TRANSPARENT
            lineWidth = 0f
            setCircleColor(Color.parseColor("#FFEB3B"))
            circleRadius = 6f
            setDrawCircleHole(false)
            valueTextColor = Color.parseColor("#FFEB3B")
            valueTextSize = 11f
            valueFormatter = object : ValueFormatter() {
                override fun getFormattedValue(v: Float): String { return String.format(Locale.US, "%.1f cm", v) }
            }
        }

        // The patient's set is added last, so it is drawn over the reference and the target.
        lineChart.data = LineData().apply { addDataSet(dsN); addDataSet(dsA); addDataSet(dsP) }
        lineChart.invalidate()
    }

    /**
     * Returns (height − median) / DP from the reference table for the patient's sex, which must be
     * non-empty and ordered by meses. Ages at or beyond either end use that end row directly.
     * Inside the table, median and DP come from interpolar over the two bracketing rows; a median
     * of 108 with a DP of 4 makes 110 cm a z of 0.5.
     */
    private fun calcularZScoreReal(alturaAtual: Float, idadeMeses: Float): Float {
        val tab = if (sexoPaciente == 1) CalculadoraAuxologica.tabelaMasc else CalculadoraAuxologica.tabelaFem
        val n = tab.size
        if (idadeMeses <= tab[0].meses) return (alturaAtual - tab[0].altMed) / tab[0].altDP
        if (idadeMeses >= tab[n - 1].meses) return (alturaAtual - tab[n - 1].altMed) / tab[n - 1].altDP
        for (i in 0 until n - 1) { if (idadeMeses >= tab[i].meses && idadeMeses < tab[i+1].meses) {
            val med = CalculadoraAuxologica.interpolar(idadeMeses, tab[i].meses, tab[i+1].meses, tab[i].altMed, tab[i+1].altMed)
            val dp = CalculadoraAuxologica.interpolar(idadeMeses, tab[i].meses, tab[i+1].meses, tab[i].altDP, tab[i+1].altDP)
            return (alturaAtual - med) / dp
        } }
        // Reached only when no pair of rows brackets the age.
        return 0f
    }

    /**
     * Draws the report on a Canvas page by page, saves it in the app's external files directory
     * and opens a share chooser.
     */
    private fun exportarRelatorioAuxologicoPDF() {
        if (listaMedidasClinicas.isEmpty()) {
            Toast.makeText(this, "Nenhuma consulta cadastrada para exportação.", Toast.LENGTH_SHORT).show()
            return
        }

        val pdfDocument = PdfDocument()
        val paint = android.graphics.Paint()

        // Configuração da página inicial em modo paisagem (Landscape) para comportar a tabela completa
        val pageInfo = PdfDocument.PageInfo.Builder(842, 595, 1).create()
        // The 842 × 595 page is wider than it is tall, so it is landscape, and every later page
        // reuses the same pageInfo.
        var page = pdfDocument.startPage(pageInfo)
        var canvas = page.canvas

        // Título Principal
        paint.color = Color.BLACK
        paint.textSize = 16f
        paint.isFakeBoldText = true
        canvas.drawText("AUXOAPP - PLANILHA DE ACOMPANHAMENTO AUXOLÓGICO", 40f, 40f, paint)

        // Subtítulo / Identificação do Paciente
        paint.textSize = 10f
        paint.isFakeBoldText = false
        paint.color = Color.parseColor("#555555")
        canvas.drawText("Acompanhamento longitudinal com escores-Z, alvo genético e idade óssea", 40f, 55f, paint)

        paint.color = Color.BLACK
        paint.textSize = 11f
        var yPos = 85f
        canvas.drawText("Paciente: ${nomePaciente.uppercase()}  |  Sexo: ${if (sexoPaciente == 1) "Masculino" else "Feminino"}  |  Nasc: ${formatarDataParaExibicao(dataNascimento)}", 40f, yPos, paint)
        yPos += 18f
        val alvoTxt = if (alvoFamiliar > 0f) String.format(Locale.US, "%.1f cm", alvoFamiliar) else "---"
        canvas.drawText("Estatura-Alvo Familiar: $alvoTxt", 40f, yPos, paint)

        // Cabeçalho da Tabela
        yPos += 30f
        paint.isFakeBoldText = true
        paint.textSize = 11f
        canvas.drawText("HISTÓRICO DE CONSULTAS", 40f, yPos, paint)

        yPos += 15f
        paint.textSize = 9f
        // Left x of each of the nine columns; this array must stay as long as titulosColunas.
        val eixosX = floatArrayOf(40f, 120f, 200f, 270f, 340f, 410f, 480f, 550f, 620f)
        val titulosColunas = arrayOf("DATA", "IDADE", "ALTURA", "Z ALT", "PERCENTIL", "PESO", "Z PESO", "VC (cm/ano)", "Z VC")

        for (c in titulosColunas.indices) {
            canvas.drawText(titulosColunas[c], eixosX[c], yPos, paint)
        }

        // The header underline lands at 154 and the first row's baseline at 168; each row then
        // advances 20 (6 + 14).
        yPos += 6f
        canvas.drawLine(40f, yPos, 800f, yPos, paint)
        yPos += 14f
        paint.isFakeBoldText = false

        // --- CÁLCULO DO VC DENTRO DO LAÇO DE LINHAS ---
        val medidasOrdenadas = listaMedidasClinicas.sortedBy { it.dataMysql }

        // Iterates a freshly sorted copy, so the VC column always compares each visit with the one
        // before it in time.
        for (i in medidasOrdenadas.indices) {
            val m = medidasOrdenadas[i]
            val mesesVida = calcularIdadeMeses(dataNascimento, m.dataMysql)
            val zAlt = calcularZScoreReal(m.altura, mesesVida)
            val percentil = CalculadoraAuxologica.zParaPercentil(zAlt)

            // Lógica do Delta Velocidade de Crescimento (Compara com a consulta anterior)
            var vcTexto = "--"
            var zVcTexto = "--"

            if (i > 0) {
                val anterior = medidasOrdenadas[i - 1]
                val mesesVidaAnterior = calcularIdadeMeses(dataNascimento, anterior.dataMysql)
                val deltaAnos = (mesesVida - mesesVidaAnterior) / 12f

                // Velocity uses the same formula as the on-screen table. Its z is the distance
                // from refVC.first divided by refVC.second, and it stays -- when that second value
                // is not positive.
                if (deltaAnos > 0f) {
                    val vcValor = (m.altura - anterior.altura) / deltaAnos
                    vcTexto = String.format(Locale.US, "%.1f", vcValor)

                    // Escore-Z do VC pela referência de VC para a idade
                    val refVC = CalculadoraAuxologica.buscarReferenciaVC(mesesVida, sexoPaciente)

                    if (refVC.second > 0f) {
                        val zVcScore = (vcValor - refVC.first) / refVC.second
                        zVcTexto = String.format(Locale.US, "%+.2f", zVcScore)
                    }
                }
            }

            // Escore-Z de Peso (Baseado na tabela de Altura)
            val pesoRef = CalculadoraAuxologica.buscarPesoPorAltura(m.altura, sexoPaciente)
            // A non-positive spread from buscarPesoPorAltura gives a weight z of 0 instead of a
            // division by zero.
            val zPeso = if (pesoRef.second > 0f) (m.peso - pesoRef.first) / pesoRef.second else 0f

            val idadeAnosParte = mesesVida / 12f
            // Under a year, the age shows whole months with the fraction dropped, so 9.7 gives 9m;
            // otherwise it shows years with two decimals, so 30 months gives 2.50 a.
            val textoIdadeTabela = if (idadeAnosParte < 1f) "${mesesVida.toInt()}m" else String.format(Locale.US, "%.2f a", idadeAnosParte)

            canvas.drawText(m.dataExibicao, eixosX[0], yPos, paint)
            canvas.drawText(textoIdadeTabela, eixosX[1], yPos, paint)
            canvas.drawText("${m.altura} cm", eixosX[2], yPos, paint)
            canvas.drawText(String.format(Locale.US, "%+.2f", zAlt), eixosX[3], yPos, paint)
            canvas.drawText(percentil, eixosX[4], yPos, paint)
            canvas.drawText("${m.peso} kg", eixosX[5], yPos, paint)
            canvas.drawText(String.format(Locale.US, "%+.2f", zPeso), eixosX[6], yPos, paint)
            canvas.drawText(vcTexto, eixosX[7], yPos, paint)
            canvas.drawText(zVcTexto, eixosX[8], yPos, paint)

            yPos += 6f
            paint.color = Color.parseColor("#E5E7EB")
            canvas.drawLine(40f, yPos, 800f, yPos, paint)
            paint.color = Color.BLACK
            yPos += 14f

            // Controle de quebra de página se a tabela for muito longa
            if (yPos > 520f) {
                // Once a row leaves yPos above 520, a new page starts at 50 with the headers
                // repeated. With the first row at 168, the 18th row (drawn at 508, leaving 528)
                // triggers the first break.
                pdfDocument.finishPage(page)
                page = pdfDocument.startPage(pageInfo)
                canvas = page.canvas
                yPos = 50f

                // Re-imprime as colunas na nova página
                paint.color = Color.BLACK
                paint.isFakeBoldText = true
                for (col in titulosColunas.indices) {
                    canvas.drawText(titulosColunas[col], eixosX[col], yPos, paint)
                }
                yPos += 6f
                canvas.drawLine(40f, yPos, 800f, yPos, paint)
                paint.isFakeBoldText = false
                yPos += 14f
            }
        }

        // Box de Idades Ósseas (Rodapé da Página)
        yPos += 15f
        // The bone-age box is drawn only when it fits on the current page; otherwise it is omitted
        // rather than moved to a new page.
        if (yPos < 480f) {
            paint.isFakeBoldText = true
            paint.textSize = 11f
            canvas.drawText("REGISTROS DE IDADE ÓSSEA", 40f, yPos, paint)
            yPos += 15f

            paint.textSize = 9f
            val eixosXIdadeOssea = floatArrayOf(40f, 150f, 280f, 380f)
            val colunasIO = arrayOf("DATA DO EXAME", "IDADE CRONOLÓGICA", "IDADE ÓSSEA (ANOS)", "MÉTODO / TÉCNICA")
            for (idx in colunasIO.indices) {
                canvas.drawText(colunasIO[idx], eixosXIdadeOssea[idx], yPos, paint)
            }

            yPos += 5f
            canvas.drawLine(40f, yPos, 800f, yPos, paint)
            yPos += 14f
            paint.isFakeBoldText = false
            // The box contains only column titles and a fixed note; no bone-age records are read
            // here.
            canvas.drawText("Consultar exames complementares ativos no painel principal.", 40f, yPos, paint)
        }

        // The last page must be finished before writeTo is called.
        pdfDocument.finishPage(page)

        // Salvar no armazenamento privado do Android
        val file = java.io.File(getExternalFilesDir(null), "Prontuario_Auxologico_${nomePaciente.replace(" ", "_")}.pdf")

        // The file name comes from nomePaciente with spaces replaced by underscores;
        // FileOutputStream overwrites an earlier export with the same name.
        try {
            java.io.FileOutputStream(file).use { pdfDocument.writeTo(it) }
            pdfDocument.close()

            // FileProvider needs a provider declared under this authority to produce the content
            // URI shared below.
            val uri = androidx.core.content.FileProvider.getUriForFile(
                this,
                "${packageName}.fileprovider",
                file
            )

            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "application/pdf"
                putExtra(Intent.EXTRA_STREAM, uri)
                // Grants the receiving app read access to the URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            startActivity(Intent.createChooser(shareIntent, "Compartilhar Prontuário Auxológico"))
        } catch (e: IOException) {
            e.printStackTrace()
            // The document is closed on both the success and the error path, so its pages are
            // released either way.
            pdfDocument.close()
            Toast.makeText(this, "Erro ao gerar arquivo PDF físico.", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Builds a plain-text summary of the patient and each measurement and shows it in a dialog.
     */
    private fun gerarRelatorio() {
        val relatorio = StringBuilder()
        relatorio.append("================================\n")
        relatorio.append("PRONTUÁRIO AUXOLÓGICO\n")
        relatorio.append("================================\n")
        relatorio.append("Paciente: $nomePaciente\n")
        relatorio.append("Idade: ${calcularIdadeExtenso(dataNascimento)}\n\n")
        for (m in listaMedidasClinicas) {
            relatorio.append("-----------------------------\n")
            relatorio.append("Data: ${m.dataExibicao}\n")
            relatorio.append("Altura: ${m.altura} cm\n")
            relatorio.append("Peso: ${m.peso} kg\n")
        }
        AlertDialog.Builder(this).setTitle("Relatório").setMessage(relatorio.toString()).setPositiveButton("OK", null).show()
    }
}
