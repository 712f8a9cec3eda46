package com.example.myapplication

import android.content.SharedPreferences
import android.widget.Button
import android.widget.Toast

import com.google.android.material.textfield.TextInputEditText

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONObject

/** Ends the profile save: gives the button back, shows the outcome and keeps NOME_PACIENTE in step. */
class SalvarClinicoCallback(
    private val activity: AtualizarCadPacienteActivity,
    private val btnSalvar: Button,
    private val prefs: SharedPreferences,
    private val editNome: TextInputEditText
) : Callback {

    override fun onFailure(call: Call, e: IOException) {
        activity.runOnUiThread {
            liberarBotao()
            Toast.makeText(activity, "Erro de conexão ao salvar.", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onResponse(call: Call, response: Response) {
        val resposta = try { JSONObject(response.body?.string() ?: "") } catch (e: Exception) { JSONObject() }
        activity.runOnUiThread {
            liberarBotao()
            if (resposta.optString("status") == "sucesso") {
                prefs.edit().putString("NOME_PACIENTE", editNome.text.toString()).apply()
                Toast.makeText(activity, "Perfil atualizado com sucesso!", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(activity, "Erro ao salvar: " + resposta.optString("detalhe", "tente novamente."), Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun liberarBotao() {
        btnSalvar.isEnabled = true
        btnSalvar.text = "SALVAR"
    }
}
