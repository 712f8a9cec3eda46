/*
 * Lets a patient pick a day and a time slot from one doctor's calendar and then passes the choice
 * to CheckoutActivity. onCreate reads the doctor from the intent and calls
 * buscarDiasComAgendaDoMedico, which fetches the days with openings for the shown month.
 * renderizarCalendario draws those days; tapping an active day calls buscarHorariosDoBanco for its
 * slots, and tapping a free slot calls buscarValorHonorario for the fee. Each of the three
 * requests is kept in a Call field, and callbacks drop their result unless the stored call still
 * matches, so a newer request makes older ones irrelevant. Views are only touched inside
 * runOnUiThread. A return visit fixes the price at zero and skips the fee request.
 */
package com.example.myapplication

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.GridLayout
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import java.io.IOException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import android.content.Intent

/**
 * Holds the selection state for the screen; selecting a new month or day clears the slot and fee
 * state before any new request starts.
 */
class AgendamentoActivity : AppCompatActivity() {

    /**
     * One client is shared by the days, slots and fee requests.
     */
    private val client = OkHttpClient()
    /**
     * Filled from the intent in onCreate; a value of zero or less sends the user back to the
     * search screen.
     */
    private var idMedico = 0
    private val idPaciente = 1

    private var nomeDoMedico = ""
    private var especialidade = ""
    /**
     * Confirm is blocked until this is true, except on return visits. It is set false when a slot
     * is tapped and true when the fee arrives; clearing the selection sets it back to
     * retornoPrevio.
     */
    private var valorHonorarioCarregado = false
    private var retornoPrevio = false
    private var valorConsultaSelecionada = 0.0
    /**
     * Overwritten by the tipo of the tapped slot and sent to checkout as TIPO_CONSULTA.
     */
    private var tipoConsultaSelecionada = "online"

    private var gridDiasCalendario: GridLayout? = null
    private var gridHorariosDisponiveis: GridLayout? = null
    private var txtMesAtual: TextView? = null
    private var txtTituloHorarios: TextView? = null
    private var txtValorConsultaLayout: TextView? = null
    /**
     * lateinit works here because onCreate assigns it before the first fetch writes to it.
     */
    private lateinit var statusCalendario: TextView

    /**
     * Zero means no slot is chosen, and confirm refuses to continue. A slot that has no id_agenda
     * also gets 0 from optInt, so it cannot be confirmed.
     */
    private var idAgendaSelecionada = 0
    private var dataHoraTextoSelecionado = ""
    /**
     * Kept so the previous highlight can be reverted when another slot is tapped; the grid rebuild
     * clears it to null.
     */
    private var botaoHorarioSelecionado: MaterialButton? = null
    /**
     * Only its month and year matter; renderizarCalendario works on a copy set to day 1.
     */
    private var calendarioAtual = Calendar.getInstance()

    /**
     * Holds "yyyy-MM-dd" strings for the shown month only, because the response is filtered by a
     * month prefix.
     */
    private var listaDiasDisponiveis: Set<String> = emptySet()
    /**
     * Uses the same format as listaDiasDisponiveis so the two can be compared directly; null means
     * no day is picked.
     */
    private var dataSelecionadaBanco: String? = null
    /**
     * The three Call fields act as tokens: a callback checks that its call is still the stored one
     * before it changes the UI.
     */
    private var consultaHorarios: Call? = null
    private var consultaHonorario: Call? = null
    private var consultaDias: Call? = null

    // Cores dos tipos de consulta e cor principal
    private val colorOnline = Color.parseColor("#2F80ED")
    private val colorPresencial = Color.parseColor("#27AE60")
    private val colorPrimaryWeb = Color.parseColor("#D39400")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agendamento)

        gridDiasCalendario = findViewById(R.id.gridDiasCalendario)
        gridHorariosDisponiveis = findViewById(R.id.gridHorariosDisponiveis)
        txtMesAtual = findViewById(R.id.txtMesAtual)
        statusCalendario = findViewById(R.id.statusCalendario)
        txtTituloHorarios = findViewById(R.id.txtTituloHorarios)
        txtValorConsultaLayout = findViewById(R.id.txtValorConsulta)

        val btnVoltar = findViewById<ImageButton>(R.id.btnVoltarAgendamento)
        btnVoltar.setOnClickListener { finish() }

        // Without a doctor id none of the requests can be built, so the screen redirects to the
        // search screen and returns early.
        idMedico = intent.getIntExtra("ID_MEDICO", 0)
        if (idMedico <= 0) {
            startActivity(Intent(this, BuscarColaboradoresActivity::class.java))
            finish()
            return
        }

        // Fallback labels are used when the caller sends no name or specialty.
        nomeDoMedico = intent.getStringExtra("NOME_MEDICO") ?: "O Especialista"
        especialidade = intent.getStringExtra("ESPECIALIDADE_MEDICO") ?: "Medicina"
        retornoPrevio = intent.getBooleanExtra("RETORNO_PREVIO", false)

        findViewById<TextView>(R.id.txtNomeMedicoResumo).text = nomeDoMedico
        findViewById<TextView>(R.id.txtEspecialidadeResumo).text = especialidade

        val txtResumoRetorno = findViewById<TextView>(R.id.txtResumoRetorno)
        val btnMesAnterior = findViewById<ImageButton>(R.id.btnMesAnterior)
        val btnMesPosterior = findViewById<ImageButton>(R.id.btnMesPosterior)

        // On a return visit the price is set to zero here, and the fee is marked as loaded so
        // confirm only needs a slot.
        if (retornoPrevio) {
            txtResumoRetorno.visibility = View.VISIBLE
            txtResumoRetorno.text = "Retorno de consulta prévia: agendamento sem cobrança até 30 dias após a consulta anterior."
            txtValorConsultaLayout?.text = "R$ 0,00"
            findViewById<Button>(R.id.btnConfirmarAgendamento).text = "CONFIRMAR RETORNO"
            valorConsultaSelecionada = 0.0
            valorHonorarioCarregado = true
        }

        gridHorariosDisponiveis?.removeAllViews()

        // Calendar.add rolls the year, so stepping back from January gives December of the year
        // before. Each step refetches the days.
        btnMesAnterior.setOnClickListener {
            calendarioAtual.add(Calendar.MONTH, -1)
            buscarDiasComAgendaDoMedico()
        }

        btnMesPosterior.setOnClickListener {
            calendarioAtual.add(Calendar.MONTH, 1)
            buscarDiasComAgendaDoMedico()
        }

        // Starts the first load for the current month.
        buscarDiasComAgendaDoMedico()

        val btnConfirmar = findViewById<Button>(R.id.btnConfirmarAgendamento)
        btnConfirmar.setOnClickListener {
            if (idAgendaSelecionada == 0) {
                Toast.makeText(this, "Por favor, escolha um horário disponível.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Stops checkout while a paid fee is still loading or failed to load.
            if (!retornoPrevio && !valorHonorarioCarregado) {
                Toast.makeText(this, "Aguarde carregar o valor da consulta.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // ID_MEDICO goes out as a String, although this screen reads it as an Int. The same
            // value is put in VALOR_CONSULTA, VALOR_FINAL and VALOR_HONORARIO.
            val intentCheckout = Intent(this, CheckoutActivity::class.java).apply {
                putExtra("ID_MEDICO", idMedico.toString())
                putExtra("NOME_MEDICO", nomeDoMedico)
                putExtra("ESPECIALIDADE_MEDICO", especialidade)
                putExtra("VALOR_CONSULTA", valorConsultaSelecionada)
                putExtra("VALOR_FINAL", valorConsultaSelecionada)
                putExtra("VALOR_HONORARIO", valorConsultaSelecionada)
                putExtra("TIPO_CONSULTA", tipoConsultaSelecionada)
                putExtra("ID_AGENDA", idAgendaSelecionada)
                putExtra("DATA_HORA_TEXTO", dataHoraTextoSelecionado)
                putExtra("RETORNO_PREVIO", retornoPrevio)
            }
            startActivity(intentCheckout)
        }
    }

    /**
     * Cancels any pending slot and fee requests and nulls their tokens, so late callbacks fail the
     * identity check. It then empties the slot grid and the selection.
     */
    private fun limparHorarioSelecionado() {
        consultaHorarios?.cancel()
        consultaHorarios = null
        consultaHonorario?.cancel()
        consultaHonorario = null
        gridHorariosDisponiveis?.removeAllViews()
        botaoHorarioSelecionado = null
        idAgendaSelecionada = 0
        valorHonorarioCarregado = retornoPrevio
    }

    /**
     * Cancels the previous days request and clears the day and slot selection. It redraws an empty
     * calendar before loading, so stale highlights from the last month disappear. The retry
     * listener is removed while the request runs.
     */
    private fun buscarDiasComAgendaDoMedico() {
        consultaDias?.cancel()
        limparHorarioSelecionado()
        dataSelecionadaBanco = null
        txtTituloHorarios?.setText(R.string.agenda_selecione_data)
        listaDiasDisponiveis = emptySet()
        renderizarCalendario()
        statusCalendario.setText(R.string.agenda_carregando_datas)
        statusCalendario.setOnClickListener(null)
        statusCalendario.isClickable = false

        // Calendar.MONTH is zero-based, so March is 2 and is sent as mes=3.
        val mes = calendarioAtual.get(Calendar.MONTH) + 1
        val ano = calendarioAtual.get(Calendar.YEAR)
        val url = "https://agenda.example/api/agendamento_api.php" +
                "?action=get_dias_disponiveis&medico_id=$idMedico&mes=$mes&ano=$ano"

        val request = Request.Builder().url(url).build()
        val chamada = client.newCall(request)
        consultaDias = chamada
        // OkHttp runs these callbacks off the main thread, so UI changes go through runOnUiThread.
        chamada.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                mostrarErroDatas(call, e)
            }

            override fun onResponse(call: Call, response: Response) {
                val dias = try {
                    response.use { r ->
                        if (!r.isSuccessful) throw IOException("HTTP ${r.code}")
                        val texto = r.body?.string().orEmpty()
                        val diasArray = JSONObject(texto).getJSONArray("dias")
                        // Zero-padding makes month 3 read as 03, so only entries of the shown year
                        // and month pass the filter.
                        val prefixo = String.format(Locale.US, "%04d-%02d-", ano, mes)
                        (0 until diasArray.length())
                            .map { diasArray.getString(it) }
                            .filter { it.startsWith(prefixo) }
                            .toSet()
                    }
                } catch (e: Exception) {
                    // The return skips the UI update; mostrarErroDatas shows the failure unless
                    // the call was cancelled.
                    mostrarErroDatas(call, e)
                    return
                }

                runOnUiThread {
                    // Drops the result if the user has moved to another month meanwhile or the
                    // activity is closing.
                    if (consultaDias != call || isFinishing || isDestroyed) return@runOnUiThread
                    listaDiasDisponiveis = dias
                    renderizarCalendario()
                    statusCalendario.setText(
                        if (dias.isEmpty()) R.string.agenda_mes_sem_datas
                        else R.string.agenda_datas_em_destaque,
                    )
                }
            }
        })
    }

    /**
     * A cancelled call means a newer fetch replaced it, so it returns silently. Otherwise the
     * error is logged and the status text becomes tappable to retry the same month.
     */
    private fun mostrarErroDatas(call: Call, erro: Exception) {
        if (call.isCanceled()) return
        Log.e("Agendamento", "Falha ao carregar datas", erro)
        runOnUiThread {
            if (consultaDias != call || isFinishing || isDestroyed) return@runOnUiThread
            statusCalendario.setText(R.string.agenda_erro_datas)
            statusCalendario.setOnClickListener { buscarDiasComAgendaDoMedico() }
        }
    }

    private fun buscarHorariosDoBanco(dataBanco: String, dataExibicao: String) {
        // Does nothing if the layout has no slot grid.
        val grid = gridHorariosDisponiveis ?: return
        grid.removeAllViews()

        val url = "https://agenda.example/api/agendamento_api.php?action=get_horarios&medico_id=$idMedico&data=$dataBanco"
        val request = Request.Builder().url(url).get().build()
        val chamada = client.newCall(request)
        // Stored before enqueue so the callbacks can compare their call against it.
        consultaHorarios = chamada

        chamada.enqueue(object : Callback {
            // Cancelled calls also arrive here, but the token check hides them because
            // limparHorarioSelecionado has nulled or replaced the field.
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    if (consultaHorarios == call && !isFinishing && !isDestroyed) {
                        Toast.makeText(this@AgendamentoActivity, "Erro de conexão com o servidor.", Toast.LENGTH_SHORT).show()
                    }
                }
            }

            override fun onResponse(call: Call, response: Response) {
                val slots = try {
                    response.use { r ->
                        if (!r.isSuccessful) {
                            throw IOException("HTTP ${r.code}")
                        }
                        val jsonResposta = JSONObject(r.body?.string().orEmpty())
                        // Returning the array from use lets the body close before the UI work.
                        jsonResposta.getJSONArray("slots")
                    }
                } catch (e: Exception) {
                    Log.e("Agendamento", "Erro ao carregar horários", e)
                    runOnUiThread {
                        if (consultaHorarios == call && !isFinishing && !isDestroyed) {
                            Toast.makeText(
                                this@AgendamentoActivity,
                                "Não foi possível carregar os horários. Toque no dia para tentar novamente.",
                                Toast.LENGTH_SHORT,
                            ).show()
                        }
                    }
                    return
                }

                runOnUiThread {
                    if (consultaHorarios != call || isFinishing || isDestroyed) return@runOnUiThread
                    // An empty slot list shows a message and leaves the grid empty.
                    if (slots.length() == 0) {
                        Toast.makeText(this@AgendamentoActivity, "Nenhum horário disponível para este dia.", Toast.LENGTH_SHORT).show()
                        return@runOnUiThread
                    }

                    for (i in 0 until slots.length()) {
                        val slot = slots.getJSONObject(i)
                        val hora = slot.optString("hora", "00:00")
                        val livre = slot.optBoolean("livre", false)
                        val idAgenda = slot.optInt("id_agenda", 0)
                        // The value is normalised; anything other than "presencial" gets the
                        // online colour and label.
                        val tipo = slot.optString("tipo_consulta", "online").lowercase().trim()
                        val corDoTipo = if (tipo == "presencial") colorPresencial else colorOnline
                        val labelTipo = if (tipo == "presencial") "Presencial" else "Online"

                        // Turns 2 dp into pixels for the margins.
                        val margemHorario = (2 * resources.displayMetrics.density).toInt()
                        val btnHora = MaterialButton(this@AgendamentoActivity).apply {
                            text = "$hora\n$labelTipo"
                            textSize = 13f
                            setLineSpacing(1f, 1.1f)
                            // The tag stores the tipo so this button's colours can be rebuilt when
                            // another slot takes the highlight.
                            tag = tipo
                            cornerRadius = 12
                            insetBottom = 0
                            insetTop = 0
                            layoutParams = GridLayout.LayoutParams().apply {
                                // Width 0 with a column weight of 1 makes the buttons share the
                                // row width equally.
                                width = 0
                                height = GridLayout.LayoutParams.WRAP_CONTENT
                                columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                                setMargins(margemHorario, margemHorario, margemHorario, margemHorario)
                            }

                            if (livre) {
                                setTextColor(corDoTipo)
                                setBackgroundColor(
                                    Color.argb(30, Color.red(corDoTipo), Color.green(corDoTipo), Color.blue(corDoTipo)),
                                )
                                strokeColor = ColorStateList.valueOf(corDoTipo)
                                strokeWidth = 2
                            } else {
                                setTextColor(Color.parseColor("#444444"))
                                setBackgroundColor(Color.parseColor("#161616"))
                                strokeWidth = 0
                                // Occupied slots are shown but cannot be tapped, and no listener
                                // is attached below.
                                isEnabled = false
                            }
                        }

                        if (livre) {
                            btnHora.setOnClickListener {
                                // Puts the previous button back to its unselected tinted look,
                                // using the type stored in its tag.
                                botaoHorarioSelecionado?.let {
                                    val tipoAnterior = it.tag as? String ?: "online"
                                    val corAnterior = if (tipoAnterior == "presencial") colorPresencial else colorOnline
                                    it.setBackgroundColor(Color.argb(30, Color.red(corAnterior), Color.green(corAnterior), Color.blue(corAnterior)))
                                    it.setTextColor(corAnterior)
                                    it.strokeColor = ColorStateList.valueOf(corAnterior)
                                }
                                btnHora.setBackgroundColor(corDoTipo)
                                btnHora.setTextColor(Color.parseColor("#FFFFFF"))
                                btnHora.strokeColor = ColorStateList.valueOf(corDoTipo)

                                botaoHorarioSelecionado = btnHora
                                idAgendaSelecionada = idAgenda
                                tipoConsultaSelecionada = tipo
                                dataHoraTextoSelecionado = "$dataExibicao às $hora"
                                // Marks the fee as pending so confirm waits for
                                // buscarValorHonorario.
                                valorHonorarioCarregado = false
                                txtValorConsultaLayout?.text = "Carregando..."
                                buscarValorHonorario(tipo)
                            }
                        }
                        grid.addView(btnHora)
                    }
                }
            }
        })
    }

    /**
     * Rebuilds every day button from scratch, so a change in availability or selection only needs
     * a call to this method.
     */
    private fun renderizarCalendario() {
        val grid = gridDiasCalendario ?: return
        val txtMes = txtMesAtual ?: return
        grid.removeAllViews()

        // Works on a copy set to day 1 at midnight, so calendarioAtual itself is never changed
        // here.
        val calendario = Calendar.getInstance().apply {
            timeInMillis = calendarioAtual.timeInMillis
            set(Calendar.DAY_OF_MONTH, 1)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

        val mes = calendario.get(Calendar.MONTH)
        val ano = calendario.get(Calendar.YEAR)

        var nomeMes = SimpleDateFormat("MMMM 'de' yyyy", Locale("pt", "BR")).format(calendario.time)
        if (nomeMes.isNotEmpty()) {
            // pt-BR month names come out in lowercase, so the first letter is made uppercase.
            nomeMes = nomeMes[0].toString().uppercase() + nomeMes.substring(1)
        }
        txtMes.text = nomeMes

        // DAY_OF_WEEK is 1 for Sunday, so this gives a Sunday-first column from 0 to 6. A month
        // that starts on Wednesday gives 3.
        val primeiroDiaSemana = calendario.get(Calendar.DAY_OF_WEEK) - 1
        val diasNoMes = calendario.getActualMaximum(Calendar.DAY_OF_MONTH)

        val densidade = resources.displayMetrics.density
        val alturaDia = (38f * densidade).toInt()
        val margemDia = (1f * densidade).toInt()
        // Today is set to midnight so the current day does not count as past.
        val hoje = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

        for (dia in 1..diasNoMes) {
            val dataCalendario = Calendar.getInstance().apply {
                set(ano, mes, dia, 0, 0, 0)
                set(Calendar.MILLISECOND, 0)
            }
            val dataFormatadaBanco = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(dataCalendario.time)
            val isDisponivel = listaDiasDisponiveis.contains(dataFormatadaBanco)
            val isSelecionado = dataSelecionadaBanco == dataFormatadaBanco
            // Past days stay disabled even when the server lists them as available.
            val isPassado = dataCalendario.timeInMillis < hoje.timeInMillis
            val isAtivo = isDisponivel && !isPassado

            val btnDia = MaterialButton(this).apply {
                text = dia.toString()
                textSize = 16f
                setTypeface(typeface, Typeface.BOLD)
                cornerRadius = 8
                setPadding(0, 0, 0, 0)
                minHeight = 0
                minWidth = 0
                insetTop = 0
                insetBottom = 0
                isSingleLine = true
                maxLines = 1
                layoutParams = GridLayout.LayoutParams().apply {
                    width = 0
                    height = alturaDia
                    // Days are placed by cell index. With primeiroDiaSemana 3, day 5 gives 7,
                    // which is row 1, column 0.
                    val posicaoCelula = primeiroDiaSemana + dia - 1
                    rowSpec = GridLayout.spec(posicaoCelula / 7)
                    columnSpec = GridLayout.spec(posicaoCelula % 7, 1f)
                    setMargins(margemDia, margemDia, margemDia, margemDia)
                }

                // The selected style wins over the available style.
                if (isSelecionado) {
                    setBackgroundColor(Color.parseColor("#FFF1C4"))
                    setTextColor(Color.parseColor("#261900"))
                    strokeColor = ColorStateList.valueOf(Color.WHITE)
                    strokeWidth = 3
                } else if (isAtivo) {
                    setBackgroundColor(Color.parseColor("#FFD166"))
                    setTextColor(Color.parseColor("#261900"))
                } else {
                    backgroundTintList = ColorStateList.valueOf(Color.parseColor("#414650"))
                    setTextColor(ColorStateList.valueOf(Color.parseColor("#E0E4EA")))
                    strokeWidth = 0
                }

                isEnabled = isAtivo
                // The string resource is filled with the day number for accessibility.
                contentDescription = getString(
                    when {
                        isSelecionado -> R.string.agenda_dia_selecionado
                        isAtivo -> R.string.agenda_dia_disponivel
                        else -> R.string.agenda_dia_indisponivel
                    },
                    dia,
                )
                if (isAtivo) {
                    setOnClickListener {
                        // Clears the old slot first. It then stores the day and redraws, because
                        // colours are fixed when the buttons are built, and finally loads that
                        // day's slots.
                        limparHorarioSelecionado()
                        val formatadorExibicao = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
                        val dataExibicao = formatadorExibicao.format(dataCalendario.time)
                        val formatadorTitulo = SimpleDateFormat("EEEE, d 'de' MMMM", Locale("pt", "BR"))
                        txtTituloHorarios?.text = formatadorTitulo.format(dataCalendario.time)

                        dataSelecionadaBanco = dataFormatadaBanco
                        renderizarCalendario()
                        buscarHorariosDoBanco(dataFormatadaBanco, dataExibicao)
                    }
                }
            }
            grid.addView(btnDia)
        }
    }

    /**
     * Fetches the fee for the chosen consultation type; on a return visit it sets zero directly
     * without a request.
     */
    private fun buscarValorHonorario(tipo: String) {
        if (retornoPrevio) {
            valorConsultaSelecionada = 0.0
            valorHonorarioCarregado = true
            txtValorConsultaLayout?.text = "R$ 0,00"
            return
        }
        val url = "https://agenda.example/api/agendamento_api.php?action=get_honorario" +
                "&medico_id=$idMedico" +
                "&tipo_consulta=${URLEncoder.encode(tipo, "UTF-8")}"

        val request = Request.Builder().url(url).get().build()
        // Cancelling the earlier fee request and replacing the token means only the latest tapped
        // slot can set the price.
        consultaHonorario?.cancel()
        val chamada = client.newCall(request)
        consultaHonorario = chamada

        chamada.enqueue(object : Callback {
            // Only logs the error, so the fee stays unloaded and the label keeps its loading text
            // until another slot is tapped.
            override fun onFailure(call: Call, e: IOException) {
                Log.e("Agendamento", "Erro honorário: ${e.message}")
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read without a status check; a non-JSON body falls into the catch
                // below.
                val respostaString = response.body?.string() ?: ""
                try {
                    val jsonObject = JSONObject(respostaString)
                    // Nothing changes unless ok is true, so confirm stays blocked in that case.
                    if (jsonObject.optBoolean("ok", false)) {
                        val valor = jsonObject.optDouble("valor", 0.0)
                        val valorFmt = jsonObject.optString("valor_formatado", "R$ 0,00")

                        runOnUiThread {
                            // Ignores fees for a slot that is no longer selected.
                            if (consultaHonorario != call || isFinishing || isDestroyed) return@runOnUiThread
                            valorConsultaSelecionada = valor
                            valorHonorarioCarregado = true
                            txtValorConsultaLayout?.text = valorFmt
                        }
                    }
                } catch (e: Exception) {
                    Log.e("Agendamento", "Erro JSON honorário: ${e.message}")
                }
            }
        })
    }
}
