/*
 * Lets the doctor edit their name, registration, address and collaborator flag, which are kept in
 * the "HormetPrefs" shared preferences. The fields are filled from stored values when the screen
 * opens, and Save writes them back and closes the screen.
 */
package com.example.myapplication

import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import android.os.Bundle

class AtualizarCadMedicoActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_atualizar_cad_medico)

        val editNome = findViewById<EditText>(R.id.editNomeMed)
        val editRegistro = findViewById<EditText>(R.id.editRegistroMed)
        val editEndereco = findViewById<EditText>(R.id.editEnderecoMed)
        val swColaborador = findViewById<CompoundButton>(R.id.switchColaborador)
        val spinnerEsp = findViewById<Spinner>(R.id.spinnerEspecialidade)

        val especialidades = arrayOf("Endocrinologia", "Metabologia", "Nutrologia", "Pediatria", "Clínica Geral")
        // The chosen specialty is not read or stored, so it resets each time the screen opens.
        spinnerEsp.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, especialidades)

        val prefs = getSharedPreferences("HormetPrefs", MODE_PRIVATE)
        // A missing key loads as an empty field or an unchecked switch.
        editNome.setText(prefs.getString("NOME_MEDICO", ""))
        editRegistro.setText(prefs.getString("CRM_MEDICO", ""))
        editEndereco.setText(prefs.getString("ENDERECO_MEDICO", ""))
        swColaborador.isChecked = prefs.getBoolean("EH_COLABORADOR", false)

        findViewById<Button>(R.id.btnSalvarMed).setOnClickListener {
            // The text is trimmed before saving. apply() writes in the background, so finish()
            // does not wait for the disk write.
            prefs.edit()
                .putString("NOME_MEDICO", editNome.text.toString().trim())
                .putString("CRM_MEDICO", editRegistro.text.toString().trim())
                .putString("ENDERECO_MEDICO", editEndereco.text.toString().trim())
                .putBoolean("EH_COLABORADOR", swColaborador.isChecked)
                .apply()
            Toast.makeText(this, "Cadastro atualizado com sucesso!", Toast.LENGTH_SHORT).show()
            finish()
        }
    }
}
