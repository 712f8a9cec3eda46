/*
 * Collects a consultation date and forwards the patient's data plus a consultation list to
 * RelatorioActivity. The patient fields arrive as intent extras and are passed on unchanged under
 * the same keys. The date is kept in a shared Calendar: the picker writes to it, and updateLabel
 * renders it into the text field. The calculate button sends the list sorted by age in months.
 */
package com.example.myapplication

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale

class NovaConsultaActivity : AppCompatActivity() {

    private lateinit var editDataConsulta: EditText
    private lateinit var txtContador: TextView
    /**
     * Starts at the current date and time, which the first updateLabel call displays.
     */
    private val calendar = Calendar.getInstance()
    private val listaConsultas = ArrayList<Consulta>()
    private lateinit var btnCalcular: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu1_01)
        editDataConsulta = findViewById(R.id.editDataConsulta)
        btnCalcular = findViewById(R.id.btnCalcular)

        // Recebe dados da tela anterior
        val nome = intent.getStringExtra("NOME") ?: ""
        // If an extra is missing, sex falls back to 1 and the target value falls back to 0.
        val sexo = intent.getIntExtra("SEXO", 1)
        val dataNascStr = intent.getStringExtra("DATA_NASC") ?: ""
        val alvo = intent.getFloatExtra("ALVO", 0f)

        updateLabel()

        // Calendário
        val dateSetListener = DatePickerDialog.OnDateSetListener { _, year, month, day ->
            calendar.set(year, month, day)
            updateLabel()
        }

        // The picker opens on the calendar's current day. Its month is zero-based like
        // Calendar.MONTH, so values pass between them unchanged.
        editDataConsulta.setOnClickListener {
            DatePickerDialog(
                this,
                dateSetListener,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
            ).show()
        }

        // Botão CALCULAR
        btnCalcular.setOnClickListener {
            // With no consultations the click does nothing.
            if (listaConsultas.isEmpty()) return@setOnClickListener

            if (listaConsultas.size > 1) {
                listaConsultas.sortBy { it.idadeMeses }
            }

            val intent = Intent(this, RelatorioActivity::class.java).apply {
                putExtra("NOME", nome)
                putExtra("SEXO", sexo)
                putExtra("DATA_NASC", dataNascStr)
                putExtra("ALVO", alvo)
                putExtra("LISTA_CONSULTAS", listaConsultas)
            }
            startActivity(intent)
        }
    }

    private fun calcularIdadeDecimal(nasc: String, cons: String): Float {
        val sdf = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        val dataN = sdf.parse(nasc) ?: Date()
        val dataC = sdf.parse(cons) ?: Date()
        // The millisecond difference is divided by one day and truncated to whole days. For
        // example, 01/01/2020 to 01/01/2021 gives 366 days, and 366 / 30.44 is about 12.02 months.
        val dias = (dataC.time - dataN.time) / (1000 * 60 * 60 * 24)
        return dias / 30.44f
    }

    private fun updateLabel() {
        val sdf = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        editDataConsulta.setText(sdf.format(calendar.time))
    }
}
