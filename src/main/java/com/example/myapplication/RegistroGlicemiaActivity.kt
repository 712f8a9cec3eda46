/*
 * Lets a logged-in patient record a blood glucose reading and post it to a PHP endpoint with
 * Volley. onCreate checks the stored patient id, links the date and time pickers to one shared
 * Calendar, and fills a spinner of meal moments. On save, the date, time and moment are turned
 * into SQL-style strings and the form is sent as POST fields. A JSON reply with ok set to true
 * closes the screen. The request queue is made on the first save and is stopped in onDestroy only
 * if it was made.
 */
package com.example.myapplication

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import org.json.JSONObject

class RegistroGlicemiaActivity : AppCompatActivity() {

    /**
     * Shared by both pickers and the save handler; it starts at the moment the screen opens, so an
     * unpicked date or time means now.
     */
    private val calendarRegistro = Calendar.getInstance()
    private val URL_API = "https://api.example/api/salvar_glicemia.php"
    private var idPacienteLogado = ""
    // One queue for this screen, reused by every tap on save, and stopped with the screen.
    private val fila = lazy { Volley.newRequestQueue(this) }
    private val queue by fila

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registro_glicemia)

        val sharedPreferences = getSharedPreferences("HormetPrefs", MODE_PRIVATE)
        // A missing key and a stored null both become an empty string, which the check below
        // rejects.
        idPacienteLogado = sharedPreferences.getString("ID_PACIENTE", "") ?: ""

        // An id of "0" counts as no session too; return is needed because finish does not stop the
        // rest of onCreate from running.
        if (idPacienteLogado.isEmpty() || idPacienteLogado == "0") {
            Toast.makeText(this, "Sessão expirada. Faça login novamente.", Toast.LENGTH_LONG).show()
            finish()
            return
        }
        // In MODO "EDICAO" the save carries the reading's id, so that reading is replaced.
        val idRegistroEditar = if (intent.getStringExtra("MODO") == "EDICAO") intent.getIntExtra("ID_REGISTRO_EDITAR", 0) else 0

        val etDataRegistro = findViewById<EditText>(R.id.etDataRegistro)
        val etHoraRegistro = findViewById<EditText>(R.id.etHoraRegistro)
        val etGlicemia = findViewById<EditText>(R.id.etGlicemia)
        val spMomento = findViewById<Spinner>(R.id.spMomento)
        val etInsulinaBasal = findViewById<EditText>(R.id.etInsulinaBasal)
        val etInsulinaBolus = findViewById<EditText>(R.id.etInsulinaBolus)
        val etCarboidrato = findViewById<EditText>(R.id.etCarboidrato)
        val etObservacoes = findViewById<EditText>(R.id.etObservacoes)
        val btnSalvarGlicemia = findViewById<Button>(R.id.btnSalvarGlicemia)

        val formatadorDataBr = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        val formatadorHoraBr = SimpleDateFormat("HH:mm", Locale.getDefault())

        etDataRegistro.setText(formatadorDataBr.format(calendarRegistro.time))
        etHoraRegistro.setText(formatadorHoraBr.format(calendarRegistro.time))

        etDataRegistro.setOnClickListener {
            // The dialog opens on the Calendar's current values, so reopening it shows the last
            // choice; the month it returns is zero-based, like Calendar.MONTH, so it is stored
            // unchanged.
            DatePickerDialog(this, { _, ano, mes, dia ->
                calendarRegistro.set(Calendar.YEAR, ano)
                calendarRegistro.set(Calendar.MONTH, mes)
                calendarRegistro.set(Calendar.DAY_OF_MONTH, dia)
                etDataRegistro.setText(formatadorDataBr.format(calendarRegistro.time))
            }, calendarRegistro.get(Calendar.YEAR), calendarRegistro.get(Calendar.MONTH), calendarRegistro.get(Calendar.DAY_OF_MONTH)).show()
        }

        etHoraRegistro.setOnClickListener {
            // Opens in 24-hour mode; only hour and minute are set, so the seconds keep the value
            // from when the screen opened.
            TimePickerDialog(this, { _, hora, minuto ->
                calendarRegistro.set(Calendar.HOUR_OF_DAY, hora)
                calendarRegistro.set(Calendar.MINUTE, minuto)
                etHoraRegistro.setText(formatadorHoraBr.format(calendarRegistro.time))
            }, calendarRegistro.get(Calendar.HOUR_OF_DAY), calendarRegistro.get(Calendar.MINUTE), true).show()
        }

        // Mapeamento rigoroso dos ENUMs do banco
        val momentosEnum = arrayOf("jejum", "pre_cafe", "pos_cafe", "pre_almoco", "pos_almoco", "pre_lanche_tarde", "pos_lanche_tarde", "pre_jantar", "pos_jantar", "ceia", "madrugada")
        // Must keep the same length and order as momentosEnum, because the spinner position picked
        // here indexes that array: position 3 shows Pré-Almoço and sends pre_almoco.
        val momentosExibicao = arrayOf("Jejum", "Pré-Café", "Pós-Café", "Pré-Almoço", "Pós-Almoço", "Pré-Lanche da Tarde", "Pós-Lanche da Tarde", "Pré-Jantar", "Pós-Jantar", "Ceia", "Madrugada")

        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, momentosExibicao)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spMomento.adapter = adapter

        btnSalvarGlicemia.setOnClickListener {
            val glicemiaTexto = etGlicemia.text.toString().trim()

            // Only the glucose value is required; it is not checked for being numeric.
            if (glicemiaTexto.isEmpty()) {
                etGlicemia.error = "Insira o valor da glicemia"
                return@setOnClickListener
            }

            // Formatted when the save is tapped, so the latest picker choices are used; a time
            // picked as 14:30 yields 14:30 plus the kept seconds.
            val dataSql = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(calendarRegistro.time)
            val horaSql = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(calendarRegistro.time)
            val momentoEnumBanco = momentosEnum[spMomento.selectedItemPosition]

            val stringRequest = object : StringRequest(Request.Method.POST, URL_API, Response.Listener { response ->
                try {
                    val jsonObject = JSONObject(response)
                    // getBoolean throws if ok is missing or not a boolean, and getString throws if
                    // erro is missing; both cases land in the catch below.
                    if (jsonObject.getBoolean("ok")) {
                        Toast.makeText(this, "Glicemia salva com sucesso!", Toast.LENGTH_SHORT).show()
                        // The screen closes only on success, so the form stays filled for another
                        // try after any failure.
                        finish()
                    } else {
                        Toast.makeText(this, "Erro: " + jsonObject.getString("erro"), Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) { Toast.makeText(this, "Erro de processamento", Toast.LENGTH_SHORT).show() }

            }, Response.ErrorListener {
                // Any Volley failure, such as no connection, a timeout or an error HTTP status,
                // ends here with the same message.
                Toast.makeText(this, "Erro de rede VPS", Toast.LENGTH_SHORT).show()
            }) {
                override fun getParams(): MutableMap<String, String> {
                    val params = HashMap<String, String>()
                    params["acao"] = "salvar"
                    // Without id_glicemia the request carries no reading id, so no existing
                    // reading is named for replacement.
                    if (idRegistroEditar > 0) params["id_glicemia"] = idRegistroEditar.toString()
                    params["id_paciente"] = idPacienteLogado
                    params["data_registro"] = dataSql
                    params["hora_registro"] = horaSql
                    params["momento"] = momentoEnumBanco
                    params["glicemia_mg_dl"] = glicemiaTexto
                    // Optional fields are sent even when empty.
                    params["insulina_basal_ui"] = etInsulinaBasal.text.toString().trim()
                    params["insulina_ui"] = etInsulinaBolus.text.toString().trim()
                    params["carboidrato_g"] = etCarboidrato.text.toString().trim()
                    params["observacoes"] = etObservacoes.text.toString().trim()
                    return params
                }
            }
            queue.add(stringRequest)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The check avoids creating a queue only to stop it when no save was tapped, including
        // when onCreate ended early for a missing session.
        if (fila.isInitialized()) queue.stop()
    }
}
