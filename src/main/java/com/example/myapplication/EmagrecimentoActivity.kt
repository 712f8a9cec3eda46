/*
 * Records weight-loss treatment entries (date, weight, height, medication, dose or reported
 * clicks, tolerability and screening alerts) and keeps them as a date-sorted list stored as JSON
 * in shared preferences, with charts drawn from that list. onCreate binds the views first, then
 * wires the date, medication, screening and buttons, and only then loads the history and height.
 * Picking a medication refreshes the presentation list and the titration text, and starts an
 * asynchronous brand lookup whose late replies are dropped. Saving validates the input, replaces
 * any entry for the same date, re-sorts, persists and redraws. Sharing builds either a plain-text
 * report or a paged PDF through the inner writer class.
 */
package com.example.myapplication

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CalendarView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.json.JSONArray

class EmagrecimentoActivity : AppCompatActivity() {

    /**
     * PREFS names the one shared-preferences file used for both the height and the history.
     * CHAVE_HISTORICO is the current history key, separate from the older key that only the
     * migration reads.
     */
    companion object {
        private const val PREFS = "HormetPrefs"
        private const val CHAVE_HISTORICO = "historico_emagrecer_v2"
    }

    private val gson = Gson()
    /**
     * These timeouts cap a brand lookup at 20 seconds in total, after which onFailure falls back
     * to the manual-entry option.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .build()
    /**
     * Holds the brand lookup that is in flight, so a new selection or onDestroy can cancel it.
     */
    private var chamadaComercial: Call? = null
    /**
     * Holds the medication that the latest lookup was started for; replies for any other value are
     * discarded on the UI thread.
     */
    private var medicamentoDaConsulta: String = ""

    private lateinit var calendarView: CalendarView
    private lateinit var editPeso: EditText
    private lateinit var editAltura: EditText
    private lateinit var rgMedicacao: RadioGroup
    private lateinit var rbLiraglutida: RadioButton
    private lateinit var rbSemaglutida: RadioButton
    private lateinit var rbTirzepatida: RadioButton
    private lateinit var spinnerMarca: Spinner
    private lateinit var spinnerApresentacao: Spinner
    private lateinit var editDoseMg: EditText
    private lateinit var editCliques: EditText
    private lateinit var spinnerTolerabilidade: Spinner
    private lateinit var txtTitulacao: TextView
    private lateinit var txtAvisoTriagem: TextView
    private lateinit var txtDatasSalvas: TextView
    private lateinit var chartPeso: LineChart
    private lateinit var chartPercentual: LineChart

    private lateinit var cbGravidez: CheckBox
    private lateinit var cbAlergia: CheckBox
    private lateinit var cbPancreatite: CheckBox
    private lateinit var cbVesicula: CheckBox
    private lateinit var cbGastroparesia: CheckBox
    private lateinit var cbNeoplasia: CheckBox
    private lateinit var cbInsulinaSulfonilureia: CheckBox
    private lateinit var cbHipoglicemia: CheckBox
    private lateinit var cbDesidratacao: CheckBox
    private lateinit var cbAlteracaoVisual: CheckBox
    private lateinit var cbProcedimento: CheckBox

    /**
     * Holds the date of the entry being edited as dd/MM/yyyy, starting at today and following the
     * calendar. It also serves as the key that allows one entry per day.
     */
    private var dataSelecionada: String = ""
    /**
     * Kept sorted by parsed date; chart x positions and the delete dialog's indexes are positions
     * in this list.
     */
    private var historico = mutableListOf<RegistroEmagrecimento>()

    /**
     * vincularViews must run first because every later step touches the lateinit views.
     * carregarHistorico also redraws the charts, so the history is visible before the height field
     * is filled.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_emagrecimento)
        vincularViews()
        configurarData()
        configurarMedicamentos()
        configurarTriagem()
        configurarBotoes()
        carregarHistorico()
        carregarAltura()
    }

    /**
     * After cancel, the pending call's onFailure sees isCanceled and does not touch the views of a
     * finishing activity.
     */
    override fun onDestroy() {
        chamadaComercial?.cancel()
        super.onDestroy()
    }

    private fun vincularViews() {
        calendarView = findViewById(R.id.calendarView)
        editPeso = findViewById(R.id.editPeso)
        editAltura = findViewById(R.id.editAltura)
        rgMedicacao = findViewById(R.id.rgMedicacao)
        rbLiraglutida = findViewById(R.id.rbLiraglutida)
        rbSemaglutida = findViewById(R.id.rbSemaglutida)
        rbTirzepatida = findViewById(R.id.rbTirzepatida)
        spinnerMarca = findViewById(R.id.spinnerMedicacaoComercial)
        spinnerApresentacao = findViewById(R.id.spinnerApresentacao)
        editDoseMg = findViewById(R.id.editDoseMg)
        editCliques = findViewById(R.id.editCliques)
        spinnerTolerabilidade = findViewById(R.id.spinnerTolerabilidade)
        txtTitulacao = findViewById(R.id.txtTitulacao)
        txtAvisoTriagem = findViewById(R.id.txtAvisoTriagem)
        txtDatasSalvas = findViewById(R.id.txtDatasSalvas)
        chartPeso = findViewById(R.id.chartPeso)
        chartPercentual = findViewById(R.id.chartPercentual)
        cbGravidez = findViewById(R.id.cbGravidez)
        cbAlergia = findViewById(R.id.cbAlergia)
        cbPancreatite = findViewById(R.id.cbPancreatite)
        cbVesicula = findViewById(R.id.cbVesicula)
        cbGastroparesia = findViewById(R.id.cbGastroparesia)
        cbNeoplasia = findViewById(R.id.cbNeoplasia)
        cbInsulinaSulfonilureia = findViewById(R.id.cbInsulinaSulfonilureia)
        cbHipoglicemia = findViewById(R.id.cbHipoglicemia)
        cbDesidratacao = findViewById(R.id.cbDesidratacao)
        cbAlteracaoVisual = findViewById(R.id.cbAlteracaoVisual)
        cbProcedimento = findViewById(R.id.cbProcedimento)
    }

    private fun configurarData() {
        val sdf = SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR"))
        dataSelecionada = sdf.format(Date())
        // CalendarView months are zero-based, hence mes + 1: day 5 with month index 0 becomes
        // 05/01/ followed by the four-digit year.
        calendarView.setOnDateChangeListener { _, ano, mes, dia ->
            dataSelecionada = String.format(Locale("pt", "BR"), "%02d/%02d/%04d", dia, mes + 1, ano)
        }
    }

    private fun configurarMedicamentos() {
        // Nothing is preselected, so the first option is what gets saved. It is the same "Não
        // informado" value the legacy migration assigns.
        spinnerTolerabilidade.adapter = ArrayAdapter(
            this, android.R.layout.simple_spinner_dropdown_item,
            listOf("Não informado", "Boa", "Náusea leve", "Sintomas moderados", "Sintomas intensos")
        )
        // Each radio change rebuilds the presentations and restarts the brand lookup; the direct
        // call on the next line does the same for the initial selection.
        rgMedicacao.setOnCheckedChangeListener { _, _ -> atualizarMedicamento() }
        atualizarMedicamento()
    }

    private fun atualizarMedicamento() {
        val medicamento = medicamentoSelecionado()
        // Semaglutida is the fallback branch here and in medicamentoSelecionado, so its list also
        // covers the case where no radio is checked.
        val apresentacoes = when (medicamento) {
            "Liraglutida" -> listOf("6 mg/mL — caneta multidose", "Outra apresentação")
            "Tirzepatida" -> listOf("2,5 mg", "5 mg", "7,5 mg", "10 mg", "12,5 mg", "15 mg", "Outra apresentação")
            else -> listOf("0,25 mg", "0,5 mg", "1 mg", "1,7 mg", "2,4 mg", "Outra apresentação")
        }
        // Setting a new adapter resets the presentation selection to its first item.
        spinnerApresentacao.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, apresentacoes)
        txtTitulacao.text = textoTitulacao(medicamento)
        buscarMarcasComerciais(medicamento)
    }

    /**
     * Reads the radio buttons directly instead of the group's checked id; with none checked the
     * result is Semaglutida.
     */
    private fun medicamentoSelecionado(): String = when {
        rbLiraglutida.isChecked -> "Liraglutida"
        rbTirzepatida.isChecked -> "Tirzepatida"
        else -> "Semaglutida"
    }

    private fun textoTitulacao(medicamento: String): String {
        val base = when (medicamento) {
            "Liraglutida" -> "Referência educacional para controle de peso: 0,6 mg/dia na 1ª semana; 1,2 mg/dia na 2ª; 1,8 mg/dia na 3ª; 2,4 mg/dia na 4ª; 3 mg/dia a partir da 5ª, quando tolerado."
            "Tirzepatida" -> "Referência educacional: início usual com 2,5 mg uma vez por semana por 4 semanas; depois 5 mg/semana. Elevações posteriores, quando indicadas, são de 2,5 mg após pelo menos 4 semanas na dose atual."
            else -> "Referência educacional para controle de peso: 0,25 mg/semana nas semanas 1–4; 0,5 mg nas semanas 5–8; 1 mg nas semanas 9–12; 1,7 mg nas semanas 13–16; manutenção conforme a apresentação e orientação profissional."
        }
        // The same self-dosing warning is appended to every medication's text.
        return base + "\n\nNão aumente, reduza ou fracione a dose por conta própria. Confira a bula da marca selecionada."
    }

    private fun buscarMarcasComerciais(medicamento: String) {
        // Cancelling first keeps at most one lookup outstanding; the cancelled call's failure
        // callback then returns early.
        chamadaComercial?.cancel()
        medicamentoDaConsulta = medicamento
        // Placeholder item shown until a reply or a failure replaces the adapter.
        spinnerMarca.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            listOf("Carregando marcas...")
        )
        // The name is lowercased and URL-encoded into the q parameter, so Semaglutida is sent as
        // semaglutida.
        val query = URLEncoder.encode(medicamento.lowercase(), "UTF-8")
        val request = Request.Builder()
            .url("https://medicacoes.example/api/buscar_medicacoes.php?q=$query")
            .get().build()
        val call = client.newCall(request)
        chamadaComercial = call
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Only failures that were not cancelled, such as timeouts or network errors, fall
                // back to the manual option. A cancelled call means a newer lookup has replaced
                // this one.
                if (!call.isCanceled()) runOnUiThread { preencherMarcaManual(medicamento) }
            }
            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every path, including the early return for a
                // non-success status.
                response.use { r ->
                    if (!r.isSuccessful) {
                        // A non-success HTTP status is handled like a network failure.
                        runOnUiThread { preencherMarcaManual(medicamento) }
                        return
                    }
                    // Any parse exception yields an empty list, which is then treated the same as
                    // a reply with no results.
                    val comerciais = try {
                        // Expects a top-level JSON array of objects. optString gives an empty
                        // string for a missing key, and entries whose nome is blank are filtered
                        // out.
                        val array = JSONArray(r.body?.string().orEmpty())
                        (0 until array.length()).map { i ->
                            val o = array.getJSONObject(i)
                            MedicacaoComercial(o.optString("nome"), o.optString("dose"), o.optString("apresentacao"))
                        }.filter { it.nome.isNotBlank() }
                    } catch (e: Exception) { emptyList() }
                    // Ignora respostas que chegam depois de o usuário trocar de medicamento.
                    runOnUiThread {
                        // The first check compares against the latest lookup started, and the
                        // second against the radio state shown now. Either mismatch drops the
                        // reply.
                        if (medicamentoDaConsulta != medicamento || medicamentoSelecionado() != medicamento) return@runOnUiThread
                        // A manual-entry item is always appended after the results, so a brand
                        // missing from the reply can still be chosen.
                        if (comerciais.isEmpty()) preencherMarcaManual(medicamento)
                        else spinnerMarca.adapter = ArrayAdapter(
                            this@EmagrecimentoActivity,
                            android.R.layout.simple_spinner_dropdown_item,
                            comerciais +
                                MedicacaoComercial("Outra / registro manual", "", "")
                        )
                    }
                }
            }
        })
    }

    private fun preencherMarcaManual(medicamento: String) {
        // Runs on the UI thread. It returns without changes if the user has already switched
        // medication, so a stale failure cannot overwrite a newer list.
        if (medicamentoSelecionado() != medicamento) return
        spinnerMarca.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            listOf(
                MedicacaoComercial("Outra / registro manual", "", "")
            )
        )
    }

    private fun configurarTriagem() {
        // Every checkbox change recomputes the warning text, its colour and its visibility.
        listaCheckBoxes().forEach { it.setOnCheckedChangeListener { _, _ -> atualizarAvisoTriagem() } }
        atualizarAvisoTriagem()
    }

    private fun listaCheckBoxes() = listOf(
        cbGravidez, cbAlergia, cbPancreatite, cbVesicula, cbGastroparesia,
        cbNeoplasia, cbInsulinaSulfonilureia, cbHipoglicemia, cbDesidratacao,
        cbAlteracaoVisual, cbProcedimento
    )

    /**
     * Returns the labels of the checked boxes in listaCheckBoxes order; these strings are stored
     * with each entry and printed in the reports.
     */
    private fun alertasSelecionados(): List<String> =
        listaCheckBoxes().filter { it.isChecked }.map { it.text.toString() }

    private fun atualizarAvisoTriagem() {
        // Only these three symptoms count as urgent. For example, with only cbGravidez checked the
        // warning is visible with the milder text, and also checking cbHipoglicemia switches it to
        // the urgent text and colour.
        val urgencia = cbHipoglicemia.isChecked || cbDesidratacao.isChecked || cbAlteracaoVisual.isChecked
        val alertas = alertasSelecionados()
        // The text and colour are still set while hidden, so they are correct as soon as a box is
        // checked.
        txtAvisoTriagem.visibility = if (alertas.isEmpty()) View.GONE else View.VISIBLE
        txtAvisoTriagem.text = if (urgencia)
            "Atenção: sintomas atuais podem exigir avaliação rápida. Não use o aplicativo para adiar atendimento médico."
        else
            "Converse com o profissional responsável antes da próxima aplicação ou mudança de dose."
        txtAvisoTriagem.setTextColor(Color.parseColor(if (urgencia) "#FF5252" else "#FFB74D"))
    }

    private fun configurarBotoes() {
        findViewById<ImageButton>(R.id.btnVoltar).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnSalvarEvolucao).setOnClickListener { salvarRegistro() }
        findViewById<Button>(R.id.btnCompartilhar).setOnClickListener { confirmarCompartilhamento(false) }
        findViewById<Button>(R.id.btnPDFEmagrecimento).setOnClickListener { confirmarCompartilhamento(true) }
        // Tapping the saved-dates text opens the delete dialog; it does nothing when the history
        // is empty.
        txtDatasSalvas.setOnClickListener { abrirGerenciadorHistorico() }
    }

    private fun salvarRegistro() {
        val peso = numero(editPeso.text.toString())
        // A blank or zero height field falls back to the stored height. For example, an empty
        // field with "1,72" saved before gives 1.72.
        val altura = numero(editAltura.text.toString()).takeIf { it > 0.0 } ?: alturaSalva()
        // A zero or unparsable dose becomes null, meaning "not informed" rather than 0 mg.
        val dose = numero(editDoseMg.text.toString()).takeIf { it > 0.0 }
        // Clicks must be a positive whole number; "3,5" does not parse and becomes null.
        val cliques = editCliques.text.toString().toIntOrNull()?.takeIf { it > 0 }
        // numero returns 0.0 for empty text, so a blank weight fails this range check.
        if (peso !in 20.0..400.0) { editPeso.error = "Informe um peso válido entre 20 e 400 kg"; return }
        // Height is in metres, so entering 172 fails the 0.8..2.5 range and the save stops.
        if (altura !in 0.8..2.5) { editAltura.error = "Informe a altura em metros"; return }
        // At least one of dose or clicks must be present, and both may be stored together.
        if (dose == null && cliques == null) {
            editDoseMg.error = "Registre a dose em mg ou os cliques relatados"
            return
        }
        // The height is saved only after all validation has passed, so a rejected save never
        // changes it.
        salvarAltura(altura)
        val registro = RegistroEmagrecimento(
            data = dataSelecionada,
            peso = peso,
            altura = altura,
            medicamento = medicamentoSelecionado(),
            marcaComercial = spinnerMarca.selectedItem?.toString().orEmpty(),
            apresentacao = spinnerApresentacao.selectedItem?.toString().orEmpty(),
            doseInformadaMg = dose,
            cliquesRelatados = cliques,
            tolerabilidade = spinnerTolerabilidade.selectedItem?.toString().orEmpty(),
            alertasTriagem = alertasSelecionados()
        )
        // Removing any entry with the same date first keeps one entry per day; saving twice on a
        // day overwrites the earlier entry.
        historico.removeAll { it.data == dataSelecionada }
        historico.add(registro)
        // The new entry was appended at the end, so it is re-sorted before persisting and drawing.
        ordenarHistorico()
        persistirHistorico()
        atualizarHistoricoNaTela()
        // Only the weight, dose and clicks are cleared; the height, the medication choices and the
        // checkboxes keep their values for the next entry.
        editPeso.text.clear(); editDoseMg.text.clear(); editCliques.text.clear()
        Toast.makeText(this, "Registro salvo", Toast.LENGTH_SHORT).show()
    }

    /**
     * Accepts comma or dot decimals, so " 72,5 " gives 72.5. Anything unparsable, including empty
     * text, gives 0.0, which callers treat as missing or invalid.
     */
    private fun numero(texto: String): Double =
        texto.trim().replace(',', '.').toDoubleOrNull() ?: 0.0

    private fun salvarAltura(altura: Double) {
        // The height is stored as a string with a dot decimal, which alturaSalva parses back.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
            .putString("altura_emagrecer", altura.toString()).apply()
    }

    /**
     * Returns 0.0 when no height is stored or it does not parse; salvarRegistro and carregarAltura
     * both treat that as absent.
     */
    private fun alturaSalva(): Double =
        getSharedPreferences(PREFS, MODE_PRIVATE).getString("altura_emagrecer", null)
            ?.toDoubleOrNull() ?: 0.0

    private fun carregarAltura() {
        val altura = alturaSalva()
        // Only fills an empty field, using comma decimals, so 1.7 is shown as "1,70"; numero reads
        // that back as 1.7.
        if (altura > 0 && editAltura.text.isBlank()) editAltura.setText(altura.formatar(2))
    }

    private fun carregarHistorico() {
        val json = getSharedPreferences(PREFS, MODE_PRIVATE).getString(CHAVE_HISTORICO, null)
        historico = try {
            // An absent or blank new key triggers migration from the old key. A parse exception
            // leaves the history empty but does not erase the stored string.
            if (json.isNullOrBlank()) migrarHistoricoLegado()
            else {
                val tipo = object : TypeToken<List<RegistroEmagrecimento>>() {}.type
                // Gson can return null, for example for the JSON text null, so the fallback keeps
                // the list non-null.
                gson.fromJson<MutableList<RegistroEmagrecimento>>(json, tipo) ?: mutableListOf()
            }
        } catch (e: Exception) { mutableListOf() }
        // The stored order is not trusted, so the history is sorted again after loading.
        ordenarHistorico()
        atualizarHistoricoNaTela()
    }

    // Converte o histórico gravado na chave antiga para o formato atual e o salva na chave nova.
    private fun migrarHistoricoLegado(): MutableList<RegistroEmagrecimento> {
        // With no legacy key stored, the history simply starts empty.
        val json = getSharedPreferences(PREFS, MODE_PRIVATE).getString("historico_emagrecer", null)
            ?: return mutableListOf()
        return try {
            val tipo = object : TypeToken<List<RegistroEmagrecimentoLegado>>() {}.type
            val antigos: List<RegistroEmagrecimentoLegado> =
                gson.fromJson<List<RegistroEmagrecimentoLegado>>(json, tipo) ?: emptyList()
            // Fields that the legacy format lacks get fixed defaults, and a legacy dose of 0 or
            // less becomes null.
            val novos = antigos.map {
                RegistroEmagrecimento(
                    data = it.data, peso = it.peso, altura = it.altura,
                    medicamento = it.medicacao,
                    marcaComercial = "Não registrada",
                    apresentacao = it.apresentacao,
                    doseInformadaMg = it.dose.takeIf { valor -> valor > 0 },
                    cliquesRelatados = null,
                    tolerabilidade = "Não informado",
                    alertasTriagem = emptyList()
                )
            }.toMutableList()
            // Writes only when something was converted and leaves the old key in place. Once the
            // new key holds data, later loads read it and no longer migrate.
            if (novos.isNotEmpty()) {
                getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                    .putString(CHAVE_HISTORICO, gson.toJson(novos)).apply()
            }
            novos
        } catch (e: Exception) { mutableListOf() }
    }

    private fun ordenarHistorico() {
        // Strict parsing rejects out-of-range day or month fields. A date that fails to parse maps
        // to 0 and sorts first.
        val sdf = SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR")).apply { isLenient = false }
        fun data(s: String) = runCatching { sdf.parse(s)?.time }.getOrNull() ?: 0L
        // sortBy is stable, so entries with equal parsed times keep their relative order.
        if (historico.size > 1) historico.sortBy { data(it.data) }
    }

    /**
     * The whole list is rewritten each time; apply commits the change asynchronously.
     */
    private fun persistirHistorico() {
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
            .putString(CHAVE_HISTORICO, gson.toJson(historico)).apply()
    }

    private fun atualizarHistoricoNaTela() {
        txtDatasSalvas.text = if (historico.isEmpty()) "Nenhum registro prévio."
        else "Registros: " + historico.joinToString(", ") { it.data.substring(0, 5) } + "\nToque para gerenciar"
        atualizarGraficos()
    }

    private fun abrirGerenciadorHistorico() {
        if (historico.isEmpty()) return
        // Labels are built in list order, so the tapped index i points to the matching entry in
        // historico.
        val opcoes = historico.map { "${it.data} — ${it.peso.formatar(1)} kg" }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle("Excluir um registro")
            .setItems(opcoes) { _, i ->
                AlertDialog.Builder(this).setMessage("Excluir o registro de ${historico[i].data}?")
                    .setNegativeButton("Cancelar", null)
                    .setPositiveButton("Excluir") { _, _ ->
                        historico.removeAt(i)
                        // No re-sort is needed, because removing an item keeps the remaining
                        // order.
                        persistirHistorico()
                        atualizarHistoricoNaTela()
                    }.show()
            }.setNegativeButton("Fechar", null).show()
    }

    private fun atualizarGraficos() {
        // Clearing both charts avoids showing points for entries that have been deleted.
        if (historico.isEmpty()) { chartPeso.clear(); chartPercentual.clear(); return }
        // Percentages are relative to the earliest entry after sorting, and a loss is positive.
        // For example, a first entry of 100 kg and a later one of 92 kg give (100 − 92) / 100 ×
        // 100 = 8.
        val inicial = historico.first().peso
        // x is the position in the list, not the date, so points are evenly spaced whatever the
        // gaps between dates.
        val pesos = historico.mapIndexed { i, r -> Entry(i.toFloat(), r.peso.toFloat()) }
        val percentuais = historico.mapIndexed { i, r ->
            Entry(i.toFloat(), (((inicial - r.peso) / inicial) * 100.0).toFloat())
        }
        configurarGrafico(chartPeso, pesos, "Peso (kg)", "#D39400")
        configurarGrafico(chartPercentual, percentuais, "Variação acumulada (%)", "#3388C3")
    }

    /**
     * Replaces the chart's data with a single new dataset and styles its axes and legend;
     * invalidate then triggers the redraw.
     */
    private fun configurarGrafico(chart: LineChart, entries: List<Entry>, titulo: String, corHex: String) {
        val cor = Color.parseColor(corHex)
        val set = LineDataSet(entries, titulo).apply {
            color = cor; circleColor = cor; lineWidth = 2f; circleRadius = 4f; valueTextColor = Color.WHITE
        }
        chart.data = LineData(set)
        chart.description.isEnabled = false
        chart.axisRight.isEnabled = false
        chart.xAxis.position = XAxis.XAxisPosition.BOTTOM
        chart.xAxis.textColor = Color.WHITE
        chart.axisLeft.textColor = Color.WHITE
        chart.legend.textColor = Color.WHITE
        chart.invalidate()
    }

    /**
     * Both share routes go through this confirmation. An empty history stops here with a toast.
     */
    private fun confirmarCompartilhamento(pdf: Boolean) {
        if (historico.isEmpty()) { Toast.makeText(this, "Não há registros para compartilhar", Toast.LENGTH_SHORT).show(); return }
        AlertDialog.Builder(this)
            .setTitle("Compartilhar dados de saúde?")
            .setMessage("O arquivo contém peso, medicamentos e informações de tratamento. Compartilhe apenas com pessoas de confiança.")
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Continuar") { _, _ -> if (pdf) gerarPdf() else compartilharTexto() }
            .show()
    }

    private fun relatorioTexto(): String = buildString {
        appendLine("RELATÓRIO DE ACOMPANHAMENTO DO TRATAMENTO — HORMET")
        appendLine("Documento informativo; não é receita médica.\n")
        historico.forEach { r ->
            val imc = r.peso / (r.altura * r.altura)
            appendLine("${r.data} | Peso ${r.peso.formatar(1)} kg | IMC ${imc.formatar(1)}")
            appendLine("${r.medicamento} | ${r.marcaComercial} | ${r.apresentacao}")
            appendLine("Dose registrada: ${r.doseInformadaMg?.let { "${it.formatar(2)} mg" } ?: "não informada"}")
            // The clicks line appears only when clicks were recorded.
            r.cliquesRelatados?.let { appendLine("Cliques relatados: $it (sem conversão para mg)") }
            appendLine("Tolerabilidade: ${r.tolerabilidade}")
            if (r.alertasTriagem.isNotEmpty()) appendLine("Alertas informados: ${r.alertasTriagem.joinToString("; ")}")
            appendLine()
        }
    }

    private fun compartilharTexto() {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, relatorioTexto())
        }
        // The chooser lets the user pick the receiving app; the catch covers the case where no app
        // can handle the intent.
        try { startActivity(Intent.createChooser(intent, "Compartilhar acompanhamento")) }
        catch (e: ActivityNotFoundException) { Toast.makeText(this, "Nenhum aplicativo disponível", Toast.LENGTH_SHORT).show() }
    }

    private fun gerarPdf() {
        val document = PdfDocument()
        // The writer opens the first page in its init, so lines can be drawn right away.
        val pdf = EscritorPdf(document)
        pdf.titulo("RELATÓRIO DE ACOMPANHAMENTO — HORMET")
        pdf.linha("Documento informativo; não é receita médica.", negrito = true)
        pdf.espaco()
        historico.forEach { r ->
            pdf.linha("${r.data} — ${r.peso.formatar(1)} kg — IMC ${(r.peso / (r.altura * r.altura)).formatar(1)}", true)
            pdf.linha("${r.medicamento} | ${r.marcaComercial} | ${r.apresentacao}")
            pdf.linha("Dose: ${r.doseInformadaMg?.let { "${it.formatar(2)} mg" } ?: "não informada"}")
            r.cliquesRelatados?.let { pdf.linha("Cliques relatados: $it (sem conversão para mg)") }
            pdf.linha("Tolerabilidade: ${r.tolerabilidade}")
            if (r.alertasTriagem.isNotEmpty()) pdf.linha("Alertas: ${r.alertasTriagem.joinToString("; ")}")
            pdf.espaco()
        }
        // finalizar must run before writeTo, because the last page is still open until then.
        pdf.finalizar()

        // The file name is fixed, so each export overwrites the previous file in the app-specific
        // external directory.
        val arquivo = File(getExternalFilesDir(null), "Acompanhamento_Hormet.pdf")
        try {
            FileOutputStream(arquivo).use { document.writeTo(it) }
            document.close()
            // FileProvider builds a content URI for the given authority, here
            // packageName.fileprovider.
            val uri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", arquivo)
            startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                type = "application/pdf"
                putExtra(Intent.EXTRA_STREAM, uri)
                // The read grant lets the receiving app open the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }, "Compartilhar PDF"))
        } catch (e: Exception) {
            // The document is also closed on failure, so its pages are released whether or not
            // writing succeeds.
            document.close()
            Toast.makeText(this, "Não foi possível gerar o PDF", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Formats with the pt-BR locale, so decimals use a comma: 72.456.formatar(1) gives "72,5".
     */
    private fun Double.formatar(casas: Int): String =
        String.format(Locale("pt", "BR"), "%.${casas}f", this)

    /**
     * Draws text from top to bottom on fixed-size pages, tracking the baseline y. linha starts a
     * new page when y passes the bottom limit, and each page is numbered when it is finished.
     * finalizar must be called before the document is written.
     */
    private inner class EscritorPdf(private val documento: PdfDocument) {
        // Page width and height are in PostScript points, the unit PdfDocument.PageInfo uses.
        private val largura = 595
        private val altura = 842
        private val margem = 46f
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 11f }
        // Counts pages started; it is used both as the PageInfo page number and in the printed
        // "Página" label.
        private var numeroPagina = 0
        private var pagina: PdfDocument.Page? = null
        // Baseline for the next line of text; it is reset to the top margin on each new page.
        private var y = margem

        init { novaPagina() }

        private fun novaPagina() {
            // Before finishing the previous page, its page number is drawn at 9 pt, then the size
            // and bold of the line being drawn are restored.
            pagina?.let {
                val tamanho = paint.textSize
                val negrito = paint.isFakeBoldText
                paint.textSize = 9f
                paint.isFakeBoldText = false
                it.canvas.drawText("Página $numeroPagina", largura - 90f, altura - 24f, paint)
                documento.finishPage(it)
                paint.textSize = tamanho
                paint.isFakeBoldText = negrito
            }
            // Numbering starts at 1 because the counter is incremented before the first page is
            // created.
            numeroPagina++
            pagina = documento.startPage(
                PdfDocument.PageInfo.Builder(largura, altura, numeroPagina).create()
            )
            y = margem
        }

        // Sets 16 pt bold only for the title line. linha resets bold itself but not the size, so
        // the size is restored here.
        fun titulo(texto: String) { paint.textSize = 16f; paint.isFakeBoldText = true; linha(texto, true); paint.textSize = 11f; paint.isFakeBoldText = false }

        // Quebra o texto em linhas que cabem na largura útil, preferindo cortar em espaços.
        fun linha(texto: String, negrito: Boolean = false) {
            paint.isFakeBoldText = negrito
            // Blank text becomes a single space, so an empty line still takes up one row.
            var restante = texto.ifBlank { " " }
            // Usable width is 595 − 2 × 46 = 503 points.
            val maxima = largura - 2f * margem
            while (restante.isNotEmpty()) {
                // The page breaks before drawing once y passes 842 − 55 = 787, which leaves room
                // for the page number at 818.
                if (y > altura - 55f) novaPagina()
                // breakText returns how many characters fit in the width. It is forced to at least
                // 1, so a single character that is too wide still advances and the loop ends.
                var corte = paint.breakText(restante, true, maxima, null).coerceAtLeast(1)
                if (corte < restante.length) {
                    // Searches back from the last fitting character for a space. A space at
                    // position 0 is ignored, so the cut is never empty; with no space the word is
                    // cut mid-word.
                    val espaco = restante.lastIndexOf(' ', corte - 1)
                    if (espaco > 0) corte = espaco
                }
                val fragmento = restante.substring(0, corte).trim()
                pagina?.canvas?.drawText(fragmento, margem, y, paint)
                // Each row advances the baseline by a fixed 15 points, whatever the text size.
                y += 15f
                // trimStart drops the space at the cut, so the next row does not start with a
                // blank.
                restante = restante.substring(corte).trimStart()
            }
            paint.isFakeBoldText = false
        }

        // Adds a paragraph gap without checking for a page break; the next linha call does that
        // check.
        fun espaco() { y += 8f }

        fun finalizar() {
            paint.textSize = 9f
            // The last page is numbered here, because novaPagina only numbers the page it closes.
            pagina?.canvas?.drawText("Página $numeroPagina", largura - 90f, altura - 24f, paint)
            pagina?.let { documento.finishPage(it) }
            // Clearing pagina makes any later drawing call skip its canvas, and a later novaPagina
            // will not finish this page a second time.
            pagina = null
        }
    }
}
