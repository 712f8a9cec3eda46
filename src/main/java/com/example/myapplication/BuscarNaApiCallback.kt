/*
 * Turns a search response, a JSON array of objects, into display strings and shows them as the
 * dropdown of the autocomplete field that started the search; which keys are read depends on tipo.
 */
package com.example.myapplication

import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONArray

class BuscarNaApiCallback(
    private val tipo: String,
    private val activity: AtualizarCadPacienteActivity,
    private val autoView: AutoCompleteTextView
) : Callback {

    /**
     * Failures are dropped silently and the previous suggestions stay.
     */
    override fun onFailure(call: Call, e: IOException) {
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            // A missing body parses as an empty array, giving an adapter with no suggestions.
            val responseData = response.body?.string() ?: "[]"
            val lista = JSONArray(responseData)
            val sugestoes = mutableListOf<String>()

            for (i in 0 until lista.length()) {
                val obj = lista.getJSONObject(i)
                // Illnesses show as "nome (cid)", anything else as "nome (dose - apresentacao)"; a
                // missing key throws and discards the whole batch.
                if (tipo == "doencas") {
                    sugestoes.add("${obj.getString("nome")} (${obj.getString("cid")})")
                } else {
                    sugestoes.add("${obj.getString("nome")} (${obj.getString("dose")} - ${obj.getString("apresentacao")})")
                }
            }

            activity.runOnUiThread {
                // Atualiza o dropdown com as novas sugestões
                val adapter = ArrayAdapter(activity, android.R.layout.simple_dropdown_item_1line, sugestoes)
                autoView.setAdapter(adapter)
                autoView.showDropDown()
            }
        } catch (e: Exception) {
        }
    }
}
