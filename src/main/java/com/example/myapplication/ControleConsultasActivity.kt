/*
 * Runs a growth-tracking screen for one patient. It shows a header with name, age and family
 * target height, a list of past height and weight visits fetched from a web API, a form that posts
 * a new visit, and a chart. onCreate fills the patient fields from Intent extras; then each server
 * call runs asynchronously through OkHttp and returns to the main thread with runOnUiThread before
 * it touches views. listaMedidasClinicas is the shared state: each load replaces it, and the
 * adapter, the chart and the report handoff all read it. A successful save, or any reply to a
 * delete, triggers a fresh load instead of a local edit.
 */
package com.example.myapplication

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineDataSet
import java.io.IOException
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.Period
import java.time.format.DateTimeFormatter
import java.util.Calendar
import java.util.Locale
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class ControleConsultasActivity : AppCompatActivity() {

    /**
     * One client is shared by the load, save and delete calls made from this screen.
     */
    private val client = OkHttpClient()
    private lateinit var recyclerHistorico: RecyclerView
    private lateinit var lineChart: LineChart

    // Variáveis de Dados
    private var idFilho: String = "0"
    /**
     * These fields are set once in onCreate and are read later by the header, the requests, the
     * chart and the report.
     */
    private var nomePaciente: String = ""
    /**
     * 1 means male and 2 means female; the chart, the Z lookup and the report all use this code.
     */
    private var sexoPaciente: Int = 1
    /**
     * Expected as an ISO yyyy-MM-dd string, because every age calculation here parses it with
     * LocalDate.parse.
     */
    private var dataNascimento: String = ""
    /**
     * The value "ENTEADO" switches the list and save calls to the stepchild endpoints and is also
     * sent with deletes; any other value uses the child endpoints.
     */
    private var tipoVinculo: String = "FILHO"
    /**
     * Stays 0 when a parent height is missing. Zero hides the target point on the chart.
     */
    private var alvoFamiliar: Float = 0f

    private lateinit var txtContadorConsultas: TextView
    /**
     * Visits in the order the server returned them; the chart sorts its own copy.
     */
    private var listaMedidasClinicas = mutableListOf<Medida>()
    private lateinit var adapterMedida: MedidaAdapter

    /**
     * Captured once when the activity is created, so the date picker always opens on that day
     * rather than on the last date chosen.
     */
    private val calendar = Calendar.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_controle_consulta)

        // Captura de Dados do Intent
        idFilho = intent.getStringExtra("ID_FILHO") ?: "0"
        nomePaciente = intent.getStringExtra("NOME_FILHO") ?: "Paciente"
        dataNascimento = intent.getStringExtra("DATA_NASC") ?: ""
        tipoVinculo = intent.getStringExtra("ORIGEM") ?: "FILHO"

        val sexoStr = intent.getStringExtra("SEXO_FILHO") ?: "M"
        // Any value other than "M" (case-insensitive), including a missing extra that defaults to
        // "M" only when absent, maps to 2.
        sexoPaciente = if (sexoStr.uppercase() == "M") 1 else 2

        val altPai = intent.getDoubleExtra("ALT_PAI", 0.0)
        val altMae = intent.getDoubleExtra("ALT_MAE", 0.0)
        // Worked example: parents of 175 and 162 cm give (175+162+13)/2 = 175.0 for a boy and
        // (175+162-13)/2 = 162.0 for a girl.
        alvoFamiliar = calcularAlvo(altPai, altMae, sexoPaciente)

        // vincularComponentes must run before anything below, because those steps use the lateinit
        // views it assigns.
        vincularComponentes()
        preencherCabeçalho()
        recyclerHistorico.layoutManager = LinearLayoutManager(this)
        configurarGrafico()

        // Inicialização de Botões
        findViewById<Button>(R.id.btnAdicionarLista).setOnClickListener { adicionarConsulta() }
        findViewById<Button>(R.id.btnGerarGrafico).setOnClickListener {
            lineChart.visibility = LineChart.VISIBLE
            plotarCurvaDinamica()
        }

        // BOTÃO CALCULAR: navega para o RelatorioActivity
        findViewById<Button>(R.id.btnCalcular).setOnClickListener {
            irParaRelatorio()
        }

        editDataConsulta.setOnClickListener { mostrarDatePicker() }

        // The history is fetched on every creation of the activity, so a rotation triggers a new
        // request.
        carregarHistoricoDoBanco()
    }

    private lateinit var editAlturaAtual: com.google.android.material.textfield.TextInputEditText
    private lateinit var editPesoAtual: com.google.android.material.textfield.TextInputEditText
    private lateinit var editDataConsulta: com.google.android.material.textfield.TextInputEditText

    private fun vincularComponentes() {
        txtHeaderNome = findViewById(R.id.txtHeaderNomePaciente)
        txtHeaderIdade = findViewById(R.id.txtHeaderIdade)
        txtHeaderAlvo = findViewById(R.id.txtHeaderAlvo)
        txtContadorConsultas = findViewById(R.id.txtContadorConsultas)
        editAlturaAtual = findViewById(R.id.editAlturaAtual)
        editPesoAtual = findViewById(R.id.editPesoAtual)
        editDataConsulta = findViewById(R.id.editDataConsulta)
        recyclerHistorico = findViewById(R.id.recyclerHistoricoMedidas)
        lineChart = findViewById(R.id.chartCrescimento)
    }

    private lateinit var txtHeaderNome: TextView
    private lateinit var txtHeaderIdade: TextView
    private lateinit var txtHeaderAlvo: TextView

    private fun preencherCabeçalho() {
        txtHeaderNome.text = "PACIENTE: ${nomePaciente.uppercase()}"
        // Shows 0.0 when no target could be computed. The decimal separator follows the default
        // locale.
        txtHeaderAlvo.text = "ESTATURA-ALVO: ${String.format("%.1f", alvoFamiliar)} cm"
        // With no birth date the age line keeps its layout text.
        if (dataNascimento.isNotEmpty()) {
            val idadeTexto = calcularIdadeExtenso(dataNascimento)
            txtHeaderIdade.text = "IDADE ATUAL: $idadeTexto"
        }
    }

    private fun calcularAlvo(pai: Double, mae: Double, sexo: Int): Float {
        // Any parent height below 100 cm, including the 0.0 default of a missing extra, is treated
        // as unknown and yields 0.
        if (pai < 100.0 || mae < 100.0) return 0f
        val alvo = if (sexo == 1) (pai + mae + 13.0) / 2 else (pai + mae - 13.0) / 2
        return alvo.toFloat()
    }

    private fun calcularIdadeExtenso(data: String): String {
        return try {
            // Only yyyy-MM-dd parses; anything else falls to the catch and shows "---".
            val nasc = LocalDate.parse(data)
            // Days are dropped: a period of 7 years, 4 months and 20 days reads "7 anos e 4
            // meses".
            val periodo = Period.between(nasc, LocalDate.now())
            "${periodo.years} anos e ${periodo.months} meses"
        } catch (e: Exception) { "---" }
    }

    fun carregarHistoricoDoBanco() {
        val url = if (tipoVinculo == "ENTEADO")
            "https://clinica.example/api/buscar_medidas_enteado.php?id_filho=$idFilho"
        else
            "https://clinica.example/api/listar_medidas.php?id_filho=$idFilho"

        client.newCall(Request.Builder().url(url).build()).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // This runs on an OkHttp background thread, so the rows are parsed into a local list
                // first. A null body is read as an empty array, which leaves the list empty.
                val novas = mutableListOf<Medida>()
                try {
                    // A non-success status is thrown so it takes the same error path as malformed
                    // JSON.
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                    val jsonArray = org.json.JSONArray(response.body?.string() ?: "[]")
                    for (i in 0 until jsonArray.length()) {
                        val obj = jsonArray.getJSONObject(i)
                        // Stepchild rows carry their key under id_medida_enteado and child rows
                        // under id_medida; this key is what a later delete sends.
                        val idMed = if (obj.has("id_medida_enteado")) obj.getString("id_medida_enteado") else obj.getString("id_medida")
                        // The date is stored twice: as dd/MM/yyyy for display and as the raw
                        // server value, which age math and sorting use.
                        novas.add(Medida(idMed, formatarDataParaExibicao(obj.getString("data_consulta")), obj.getString("data_consulta"), obj.getDouble("altura").toFloat(), obj.getDouble("peso").toFloat()))
                    }
                } catch (e: Exception) {
                    // The error path closes the response itself and leaves the current list
                    // untouched.
                    response.close()
                    runOnUiThread { Toast.makeText(this@ControleConsultasActivity, "Erro ao processar resposta do servidor.", Toast.LENGTH_SHORT).show() }
                    return
                }
                // Views and the list they show may only be touched on the main thread, so the list,
                // adapter and counter are set here.
                runOnUiThread {
                    listaMedidasClinicas.clear(); listaMedidasClinicas.addAll(novas)
                    // A new adapter is built on each load and given the delete confirmation as its
                    // item callback.
                    adapterMedida = MedidaAdapter(listaMedidasClinicas) { confirmarExclusao(it) }
                    recyclerHistorico.adapter = adapterMedida
                    txtContadorConsultas.text = "Consultas cadastradas: ${listaMedidasClinicas.size}"
                }
            }
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { Toast.makeText(this@ControleConsultasActivity, "Erro ao conectar com o servidor.", Toast.LENGTH_SHORT).show() }
            }
        })
    }

    private fun adicionarConsulta() {
        val data = editDataConsulta.text.toString()
        // A decimal comma is accepted: "1,5" becomes 1.5.
        val altura = editAlturaAtual.text.toString().replace(",", ".").toDoubleOrNull()
        val peso = editPesoAtual.text.toString().replace(",", ".").toDoubleOrNull()
        // Empty or non-numeric input returns silently, with no request and no message.
        if (data.isEmpty() || altura == null || peso == null) return
        val json = org.json.JSONObject().apply {
            // The picker shows dd/MM/yyyy, while the server and this screen read visit dates as yyyy-MM-dd.
            put("id_filho", idFilho); put("data_consulta", runCatching { LocalDate.parse(data, DateTimeFormatter.ofPattern("dd/MM/yyyy")).toString() }.getOrDefault(data)); put("altura", altura); put("peso", peso)
        }
        val url = if (tipoVinculo == "ENTEADO") "https://clinica.example/api/salvar_medida_enteado.php" else "https://clinica.example/api/salvar_medida_filho.php"
        client.newCall(Request.Builder().url(url).post(json.toString().toRequestBody("application/json".toMediaType())).build()).enqueue(object : Callback {
            // After a save, the inputs are cleared and the history is reloaded from the server
            // instead of being added locally. An error status keeps the inputs, as a failed call does.
            override fun onResponse(call: Call, response: Response) {
                // use closes the body. An error status is routed into onFailure, so it shows the
                // same toast and keeps the inputs.
                if (!response.use { it.isSuccessful }) return onFailure(call, IOException("HTTP ${response.code}"))
                runOnUiThread { editAlturaAtual.text?.clear(); editPesoAtual.text?.clear(); carregarHistoricoDoBanco() }
            }
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { Toast.makeText(this@ControleConsultasActivity, "Erro ao conectar com o servidor.", Toast.LENGTH_SHORT).show() }
            }
        })
    }

    private fun confirmarExclusao(medida: Medida) {
        // Runs only after the user taps "Sim"; "Não" just dismisses the dialog.
        AlertDialog.Builder(this).setTitle("Excluir").setMessage("Apagar medida de ${medida.dataExibicao}?").setPositiveButton("Sim") { _, _ ->
            val url = "https://clinica.example/api/excluir_medida.php"
            // tipo_vinculo names the stepchild table, as the listing and saving calls choose it.
            val json = org.json.JSONObject().apply { put("id_medida", medida.idMedida); put("tipo_vinculo", tipoVinculo) }
            client.newCall(Request.Builder().url(url).post(json.toString().toRequestBody("application/json".toMediaType())).build()).enqueue(object : Callback {
                // The list is reloaded on any server reply, including error statuses; only a
                // transport failure shows the toast.
                override fun onResponse(call: Call, response: Response) { response.close(); runOnUiThread { carregarHistoricoDoBanco() } }
                override fun onFailure(call: Call, e: IOException) {
                    runOnUiThread { Toast.makeText(this@ControleConsultasActivity, "Erro ao conectar com o servidor.", Toast.LENGTH_SHORT).show() }
                }
            })
        }.setNegativeButton("Não", null).show()
    }

    // Navegação para o relatório com as consultas convertidas
    private fun irParaRelatorio() {
        val listaEnvio = ArrayList<Consulta>()
        // Each visit keeps the list's order and gets its age in months at that visit.
        for (medida in listaMedidasClinicas) {
            // A missing or unparseable birth date gives age 0 for every visit.
            val idadeMeses = calcularIdadeMeses(dataNascimento, medida.dataMysql)
            listaEnvio.add(Consulta(medida.dataExibicao, idadeMeses, medida.altura, medida.peso))
        }
        val intent = Intent(this, RelatorioActivity::class.java).apply {
            putExtra("NOME", nomePaciente)
            putExtra("SEXO", sexoPaciente)
            // Sent as a Float and may be 0 when the target is unknown.
            putExtra("ALVO", alvoFamiliar)
            putExtra("LISTA_CONSULTAS", listaEnvio)
        }
        startActivity(intent)
    }

    private fun calcularIdadeMeses(nasc: String, consulta: String): Float {
        return try {
            val dN = LocalDate.parse(nasc); val dC = LocalDate.parse(consulta)
            // Whole months only: 5 years, 7 months and 20 days give 67f.
            val p = Period.between(dN, dC); (p.years * 12 + p.months).toFloat()
        } catch (e: Exception) { 0f }
    }

    /**
     * Styled once for a dark background with white labels; the right axis is hidden so only the
     * left axis shows heights.
     */
    private fun configurarGrafico() {
        lineChart.setBackgroundColor(Color.parseColor("#0A0A0A"))
        lineChart.description.isEnabled = false
        lineChart.xAxis.textColor = Color.WHITE
        lineChart.axisLeft.textColor = Color.WHITE
        lineChart.axisRight.isEnabled = false
        lineChart.legend.textColor = Color.WHITE
    }

    /**
     * The x axis is age in years (months / 12) for every series, so the reference, the patient and
     * the target line up.
     */
    private fun plotarCurvaDinamica() {
        val ref = if (sexoPaciente == 1) CalculadoraAuxologica.tabelaMasc else CalculadoraAuxologica.tabelaFem
        val dataSets = mutableListOf<com.github.mikephil.charting.interfaces.datasets.ILineDataSet>()

        // Curva OMS (Z=0)
        val pontosOMS = mutableListOf<Entry>()
        // The median from the reference table is drawn as the dashed grey curve.
        for (item in ref) { pontosOMS.add(Entry(item.meses / 12f, item.altMed)) }
        val setOMS = LineDataSet(pontosOMS, "Média OMS (Z=0)").apply {
            color = Color.GRAY
            setDrawCircles(false)
            enableDashedLine(10f, 10f, 0f)
            lineWidth = 1f
        }
        dataSets.add(setOMS)

        // Curva do Paciente com interpolação Z-Score
        val pontosPac = mutableListOf<Entry>()

        // dataMysql is yyyy-MM-dd, so sorting the strings orders the visits by date, which the
        // line needs.
        val listaOrdenada = listaMedidasClinicas.sortedBy { it.dataMysql }

        for (med in listaOrdenada) {
            val m = calcularIdadeMeses(dataNascimento, med.dataMysql)
            pontosPac.add(Entry(m / 12f, med.altura))
        }

        val setPac = LineDataSet(pontosPac, nomePaciente).apply {
            color = Color.parseColor("#D39400")
            setCircleColor(Color.RED)
            circleRadius = 5f
            lineWidth = 3f
            valueTextColor = Color.WHITE

            valueFormatter = object : com.github.mikephil.charting.formatter.ValueFormatter() {
                override fun getPointLabel(entry: Entry?): String? {
                    // Converts the point's x back from years to months for the lookup.
                    val mesesAtuais = entry!!.x * 12f
                    val infoRef = buscarReferenciaAltura(mesesAtuais, sexoPaciente)
                    // Worked example: if the reference gave median 110 and SD 4.5, a height of
                    // 114.5 is labelled "Z: 1.00".
                    val z = (entry.y - infoRef.first) / infoRef.second
                    return "Z: ${String.format("%.2f", z)}"
                }
            }
        }
        dataSets.add(setPac)

        // Alvo Familiar (ponto único aos 18 anos)
        if (alvoFamiliar > 0) {
            // The target is a single point at 18 years, drawn only when it is positive.
            val setAlvo = LineDataSet(mutableListOf<Entry>().apply { add(Entry(18f, alvoFamiliar)) }, "Alvo (${alvoFamiliar}cm)").apply {
                setCircleColor(Color.parseColor("#FFA500")); circleRadius = 7f; setDrawCircleHole(false); setDrawValues(false)
            }
            dataSets.add(setAlvo)
        }

        lineChart.data = com.github.mikephil.charting.data.LineData(dataSets)
        // invalidate forces a redraw with the new data.
        lineChart.invalidate()
    }

    /**
     * Returns (median, SD) for an age in months, taken from the sex's table.
     */
    private fun buscarReferenciaAltura(meses: Float, sexo: Int): Pair<Float, Float> {
        val tabela = if (sexo == 1) CalculadoraAuxologica.tabelaMasc else CalculadoraAuxologica.tabelaFem
        // Scans adjacent rows for the pair whose ages bracket meses, lower bound inclusive and
        // upper bound exclusive. This relies on rows ascending by meses.
        for (i in 0 until tabela.size - 1) {
            if (meses >= tabela[i].meses && meses < tabela[i+1].meses) {
                // The age, both bracket ages and both medians are passed to interpolar. The next
                // line does the same for the SD values.
                val med = CalculadoraAuxologica.interpolar(meses, tabela[i].meses, tabela[i+1].meses, tabela[i].altMed, tabela[i+1].altMed)
                val dp = CalculadoraAuxologica.interpolar(meses, tabela[i].meses, tabela[i+1].meses, tabela[i].altDP, tabela[i+1].altDP)
                return Pair(med, dp)
            }
        }
        // An age that falls in no bracket, such as one equal to or past the last row, uses the
        // last row's values.
        return Pair(tabela.last().altMed, tabela.last().altDP)
    }

    private fun mostrarDatePicker() {
        DatePickerDialog(this, { _, y, m, d ->
            val selectedDate = Calendar.getInstance()
            // The month from the picker is zero-based, the same as Calendar.set expects, so it is
            // passed through unchanged.
            selectedDate.set(y, m, d)
            val formatData = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
            // The field gets dd/MM/yyyy, which adicionarConsulta converts back to ISO before
            // sending.
            editDataConsulta.setText(formatData.format(selectedDate.time))
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
    }

    private fun formatarDataParaExibicao(data: String): String {
        return try {
            val dataP = LocalDate.parse(data)
            val formatSaida = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
            // The ISO text is turned into a java.sql.Date so SimpleDateFormat can print it as
            // dd/MM/yyyy.
            formatSaida.format(java.sql.Date.valueOf(dataP.toString()))
        } catch (e: Exception) { data }
    }
}
