package com.example.myapplication

import android.widget.TextView

import com.google.android.material.textfield.TextInputEditText

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONObject

/** Fills the profile's basic fields from get_dados_paciente; the age comes from the birth date. */
class PacienteDadosCallback(
    private val activity: AtualizarCadPacienteActivity,
    private val editNome: TextInputEditText,
    private val editWhatsapp: TextInputEditText,
    private val editNascimento: TextInputEditText,
    private val txtIdadeCalculada: TextView,
    private val editEnd: TextInputEditText,
    private val editCep: TextInputEditText,
    private val editCidade: TextInputEditText,
    private val editEstado: TextInputEditText
) : Callback {

    override fun onFailure(call: Call, e: IOException) = activity.avisarFalhaAoCarregar()

    override fun onResponse(call: Call, response: Response) {
        try {
            val dados = JSONObject(response.body?.string() ?: "")
            val nascimento = dados.optString("nascimento", "")
            activity.runOnUiThread {
                editNome.setText(dados.optString("nome", ""))
                editWhatsapp.setText(dados.optString("whatsapp", ""))
                editNascimento.setText(nascimento)
                txtIdadeCalculada.text = activity.seNascimentoValidoCalcula(nascimento)
                editEnd.setText(dados.optString("endereco", ""))
                editCep.setText(dados.optString("cep", ""))
                editCidade.setText(dados.optString("cidade", ""))
                editEstado.setText(dados.optString("estado", ""))
            }
        } catch (e: Exception) {
            activity.avisarFalhaAoCarregar()
        }
    }
}
