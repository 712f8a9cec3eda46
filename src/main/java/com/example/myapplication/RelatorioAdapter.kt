package com.example.myapplication

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * There is one item per visit block, in the same age order the activity built them.
 */
class RelatorioAdapter(private val listaItens: List<String>) :
    RecyclerView.Adapter<RelatorioAdapter.RelatorioViewHolder>() {

    // O ViewHolder conecta o código Kotlin com o XML do item_consulta_relatorio
    class RelatorioViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val txtConteudo: TextView = view.findViewById(R.id.txtConteudoConsulta)
    }

    // Cria a "fôrma" visual para 1 consulta
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RelatorioViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_consulta_relatorio, parent, false)
        return RelatorioViewHolder(view)
    }

    // Preenche a fôrma com o texto da consulta atual
    override fun onBindViewHolder(holder: RelatorioViewHolder, position: Int) {
        holder.txtConteudo.text = listaItens[position]
    }

    // Avisa quantas consultas temos
    override fun getItemCount() = listaItens.size
}
