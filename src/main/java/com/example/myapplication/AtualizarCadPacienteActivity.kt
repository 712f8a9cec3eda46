/*
 * Lets the logged-in patient view and edit their profile: contact data plus height, weight,
 * illnesses and medications. onCreate reads the patient id from shared preferences and starts two
 * independent GET requests that fill the form asynchronously. It wires two autocomplete fields
 * whose picks become removable cards in two containers. Saving posts the basic data first and
 * sends the clinical data only when the server answers "sucesso". The card containers are the only
 * record of the chosen illnesses and medications, so saving reads their text views back. Callbacks
 * defined here touch views only through runOnUiThread.
 */
package com.example.myapplication

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.textfield.TextInputEditText

import java.io.IOException
import java.net.URLEncoder
import java.util.Calendar

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

/**
 * Screen state lives in the views themselves; the only field is the HTTP client, and everything
 * else is local to onCreate and captured by the listeners.
 */
class AtualizarCadPacienteActivity : AppCompatActivity() {
    /**
     * One client serves every request on the screen, including the searches started through
     * buscarNaApi, so they share its connection pool and dispatcher.
     */
    private val client = OkHttpClient()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_atualizar_cad_paciente)

        val prefs = getSharedPreferences("HormetPrefs", Context.MODE_PRIVATE)
        // Falls back to "0" when no id was stored, and that value is then sent as-is in every URL
        // and request body.
        val idPacienteLogado = prefs.getString("ID_PACIENTE", "0") ?: "0"

        // --- REFERÊNCIAS FIXAS ---
        val editNome = findViewById<TextInputEditText>(R.id.editNomePac)
        val editWhatsapp = findViewById<TextInputEditText>(R.id.editWhatsappPac)
        val editNascimento = findViewById<TextInputEditText>(R.id.editNascimentoPac)
        val txtIdadeCalculada = findViewById<TextView>(R.id.txtIdadeCalculadaPac)
        val editEnd = findViewById<TextInputEditText>(R.id.editEnderecoPac)
        val editCep = findViewById<TextInputEditText>(R.id.editCepPac)
        val editCidade = findViewById<TextInputEditText>(R.id.editCidadePac)
        val editEstado = findViewById<TextInputEditText>(R.id.editEstadoPac)

        val editAltura = findViewById<TextInputEditText>(R.id.editAlturaPac)
        val editPeso = findViewById<TextInputEditText>(R.id.editPesoPac)
        val autoDoencas = findViewById<AutoCompleteTextView>(R.id.autoDoencasPerfil)
        val autoMeds = findViewById<AutoCompleteTextView>(R.id.autoMedsPerfil)
        val containerDoencas = findViewById<LinearLayout>(R.id.containerDoencasPerfil)
        val containerMeds = findViewById<LinearLayout>(R.id.containerMedsPerfil)
        val btnHistorico = findViewById<Button>(R.id.btnHistoricoConsultasPerfil)
        val btnSalvarPac = findViewById<Button>(R.id.btnSalvarPac)

        // --- CARREGAR DADOS BÁSICOS ---
        val timestamp = System.currentTimeMillis()
        // The millisecond timestamp gives each load a distinct URL, so a cached copy of an earlier
        // response cannot be reused for it.
        val urlBasico = "https://clinica.example/api/get_dados_paciente.php?id=$idPacienteLogado&t=$timestamp"
        // The basic fields and the age label go to a separate callback; this load and the clinical
        // one run in parallel and may finish in either order.
        client.newCall(Request.Builder().url(urlBasico).build()).enqueue(PacienteDadosCallback(
            this,
            editNome,
            editWhatsapp,
            editNascimento,
            txtIdadeCalculada,
            editEnd, editCep, editCidade, editEstado
        ))

        // --- CARREGAR DADOS CLÍNICOS ---
        val timestampClinico = System.currentTimeMillis()
        val urlClinico = "https://clinica.example/api/carregar_dados_clinicos.php?id=$idPacienteLogado&t=$timestampClinico"

        client.newCall(Request.Builder().url(urlClinico).build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = avisarFalhaAoCarregar()
            override fun onResponse(call: Call, response: Response) {
                try {
                    // A missing body becomes an empty string, which the JSONObject constructor
                    // rejects, so it reaches the catch like any malformed reply and saving is
                    // disabled.
                    val responseData = response.body?.string() ?: ""
                    val dados = JSONObject(responseData)

                    // Se o servidor retornar erro, a resposta é ignorada.
                    if (!dados.has("erro")) {

                        val alturaStr = dados.optString("altura", "")
                        val pesoStr = dados.optString("peso", "")

                        // Evitar erro ao pegar o Array do JSON se não existir
                        val arrDoencas = dados.optJSONArray("doencas") ?: JSONArray()
                        // Absent arrays become empty ones, so the loops below simply add no cards.
                        val arrMeds = dados.optJSONArray("medicacoes") ?: JSONArray()

                        runOnUiThread {
                            // 1. Preenche TextInputs
                            if (alturaStr.isNotEmpty() && alturaStr != "null") editAltura.setText(alturaStr)
                            if (pesoStr.isNotEmpty() && pesoStr != "null") editPeso.setText(pesoStr)

                            // 2. Limpa e preenche Listas Visuais (Cards)
                            containerDoencas.removeAllViews()
                            for (i in 0 until arrDoencas.length()) {
                                adicionarItemNaLista(arrDoencas.getString(i), containerDoencas, isDoenca = true)
                            }

                            containerMeds.removeAllViews()
                            for (i in 0 until arrMeds.length()) {
                                adicionarItemNaLista(arrMeds.getString(i), containerMeds, isDoenca = false)
                            }
                        }
                    }
                } catch (e: Exception) { avisarFalhaAoCarregar() }
            }
        })

        // --- BOTÃO HISTÓRICO ---
        btnHistorico.setOnClickListener {
            startActivity(Intent(this, HistoricoAtendimentosActivity::class.java))
        }

        // --- MOTORES DE BUSCA ---
        autoDoencas.addTextChangedListener(object : TextWatcher {
            // Searches start at three characters and every further keystroke sends another
            // request; clearing the field after a pick gives length 0, so it starts no search.
            override fun afterTextChanged(s: Editable?) { if (s != null && s.length >= 3) buscarNaApi("doencas", s.toString(), autoDoencas) }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        autoDoencas.setOnItemClickListener { parent, _, position, _ ->
            val itemSelecionado = parent.getItemAtPosition(position) as String
            adicionarItemNaLista(itemSelecionado, containerDoencas, isDoenca = true)
            autoDoencas.setText("")
        }

        autoMeds.addTextChangedListener(object : TextWatcher {
            // Same three-character rule as the illness search, against the medications endpoint.
            override fun afterTextChanged(s: Editable?) { if (s != null && s.length >= 3) buscarNaApi("medicacoes", s.toString(), autoMeds) }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        autoMeds.setOnItemClickListener { parent, _, position, _ ->
            val itemSelecionado = parent.getItemAtPosition(position) as String
            adicionarItemNaLista(itemSelecionado, containerMeds, isDoenca = false)
            autoMeds.setText("")
        }

        // --- SALVAR (BASICO + CLINICO) ---
        btnSalvarPac.setOnClickListener {
            // Disabling the button blocks a second submit while the requests are in flight; the
            // button is handed to SalvarClinicoCallback below.
            btnSalvarPac.isEnabled = false
            btnSalvarPac.text = "SALVANDO..."

            // 1. Dados básicos
            val jsonBasico = JSONObject().apply {
                put("id_paciente", idPacienteLogado)
                put("nome", editNome.text.toString())
                put("whatsapp", editWhatsapp.text.toString())
                put("nascimento", editNascimento.text.toString())
                put("endereco", editEnd.text.toString())
                put("cep", editCep.text.toString())
                put("cidade", editCidade.text.toString())
                // State is upper-cased on save, e.g. "sp" is sent as "SP".
                put("estado", editEstado.text.toString().uppercase())
            }

            // 2. Dados clínicos
            val jsonClinico = JSONObject().apply {
                put("id_paciente", idPacienteLogado)
                // A comma decimal is accepted: "1,75" becomes 1.75; empty or unparseable text is
                // sent as 0.0, never as a string.
                put("altura", editAltura.text.toString().replace(",", ".").toDoubleOrNull() ?: 0.0)
                put("peso", editPeso.text.toString().replace(",", ".").toDoubleOrNull() ?: 0.0)
                put("lgpd", true)

                val listaDoencas = JSONArray()
                // The lists are rebuilt from the cards on screen, so autocomplete picks and
                // deletions are reflected exactly; this relies on each card carrying the text view
                // id set in adicionarItemNaLista.
                for (i in 0 until containerDoencas.childCount) {
                    val card = containerDoencas.getChildAt(i)
                    val txt = card.findViewById<TextView>(R.id.txtNomeDoenca).text.toString()
                    listaDoencas.put(txt)
                }
                val listaMeds = JSONArray()
                for (i in 0 until containerMeds.childCount) {
                    val card = containerMeds.getChildAt(i)
                    val txt = card.findViewById<TextView>(R.id.txtNomeMedicacao).text.toString()
                    listaMeds.put(txt)
                }
                put("doencas", listaDoencas)
                put("medicacoes", listaMeds)
            }

            val mediaType = "application/json; charset=utf-8".toMediaType()
            val reqBasico = Request.Builder()
                .url("https://clinica.example/api/atualizar_perfil_basico.php")
                .post(jsonBasico.toString().toRequestBody(mediaType))
                .build()

            val reqClinico = Request.Builder()
                .url("https://clinica.example/api/salvar_dados_clinicos.php")
                .post(jsonClinico.toString().toRequestBody(mediaType))
                .build()
            // One callback instance reports the outcome of whichever request ends the chain.
            val salvarClinico = SalvarClinicoCallback(this, btnSalvarPac, prefs, editNome)

            // The clinical save goes out once the basic one is stored; a failed basic save ends
            // here, shown by the same callback.
            client.newCall(reqBasico).enqueue(object : Callback {
                // A network failure on the basic save is reported as the final outcome; the
                // clinical request is then never sent.
                override fun onFailure(call: Call, e: IOException) = salvarClinico.onFailure(call, e)
                override fun onResponse(call: Call, response: Response) {
                    // peekBody reads a copy and leaves the body unconsumed, so the else branch can
                    // still pass a readable response on; a body that is not JSON becomes an empty
                    // object and counts as not successful.
                    val basico = try { JSONObject(response.peekBody(Long.MAX_VALUE).string()) } catch (e: Exception) { JSONObject() }
                    if (basico.optString("status") == "sucesso") {
                        // The body was only peeked, so the response is closed explicitly to
                        // release its connection before the next call.
                        response.close()
                        client.newCall(reqClinico).enqueue(salvarClinico)
                    } else {
                        salvarClinico.onResponse(call, response)
                    }
                }
            })
        }
    }

    /**
     * A failed load leaves its fields empty, and saving them would overwrite the stored profile,
     * so saving stays blocked until the screen is opened again.
     */
    fun avisarFalhaAoCarregar() = runOnUiThread {
        // The button is looked up again because this method sits outside onCreate and cannot see
        // its local references; it is called from a background callback, hence runOnUiThread.
        findViewById<Button>(R.id.btnSalvarPac).isEnabled = false
        Toast.makeText(this, "Erro ao carregar os dados do perfil. Reabra a tela para tentar novamente.", Toast.LENGTH_LONG).show()
    }

    private fun adicionarItemNaLista(texto: String, container: LinearLayout, isDoenca: Boolean) {
        val layout = if (isDoenca) R.layout.item_doenca else R.layout.item_medicacao
        val card = layoutInflater.inflate(layout, null)

        val txtId = if (isDoenca) R.id.txtNomeDoenca else R.id.txtNomeMedicacao
        val btnId = if (isDoenca) R.id.btnExcluirDoenca else R.id.btnExcluirMedicacao

        card.findViewById<TextView>(txtId).text = texto
        // Each delete button removes only its own card, and since saving reads the containers,
        // that item is left out of the next save.
        card.findViewById<ImageView>(btnId).setOnClickListener { container.removeView(card) }

        container.addView(card)
    }

    private fun buscarNaApi(tipo: String, query: String, autoView: AutoCompleteTextView) {
        // tipo picks the endpoint, e.g. "doencas" calls buscar_doencas.php; the query is
        // URL-encoded, so "dor de" is sent as "dor+de".
        val url = "https://clinica.example/api/buscar_$tipo.php?q=" + URLEncoder.encode(query, "UTF-8")

        client.newCall(Request.Builder().url(url).build()).enqueue(BuscarNaApiCallback(tipo, this, autoView))
    }

    private fun calcularIdadeDetalhada(dataNascimento: String): String {
        try {
            // Expects year-month-day joined by hyphens, e.g. "2000-05-20"; fewer parts or
            // non-numeric parts throw and yield "-- anos".
            val partes = dataNascimento.split("-")
            val anoNasc = partes[0].toInt()
            val mesNasc = partes[1].toInt()
            val diaNasc = partes[2].toInt()

            val hoje = Calendar.getInstance()
            val anoAtual = hoje.get(Calendar.YEAR)
            val mesAtual = hoje.get(Calendar.MONTH) + 1 // O Java conta meses de 0 a 11
            val diaAtual = hoje.get(Calendar.DAY_OF_MONTH)

            var anos = anoAtual - anoNasc
            var meses = mesAtual - mesNasc

            // For birth 2000-05-20 and today 2024-05-10: anos 24, meses 0, and the day is not yet
            // reached, so anos becomes 23 and meses 12; the next check lowers meses to 11, giving
            // "23 anos e 11 meses".
            if (meses < 0 || (meses == 0 && diaAtual < diaNasc)) {
                anos--
                meses += 12
            }

            // Mês corrente ainda não completo
            if (diaAtual < diaNasc) {
                meses--
            }

            // Under one year only months are shown, e.g. "7 meses".
            return when {
                anos > 0 -> "$anos anos e $meses meses"
                else -> "$meses meses"
            }
        } catch (e: Exception) {
            return "-- anos"
        }
    }

    fun seNascimentoValidoCalcula(dataNascimento: String): String {
        // Empty text or the literal "null" skips the calculation and returns the same "-- anos"
        // placeholder used for unparseable dates.
        return if (dataNascimento.isNotEmpty() && dataNascimento != "null") {
            calcularIdadeDetalhada(dataNascimento)
        } else {
            "-- anos"
        }
    }
}
