/*
 * Shows glucose readings as RecyclerView rows, one per GlicemiaModel in the list given at
 * construction. onCreateViewHolder inflates the row layout, and the holder looks up its four views
 * once. onBindViewHolder fills those views, picks the value's text color from thresholds that
 * depend on whether the moment is before a meal, and wires the row to the caller's edit callback
 * and the icon to its delete callback.
 */
package com.example.myapplication

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class GlicemiaAdapter(
    private val lista: List<GlicemiaModel>,
    private val onEditarClick: (GlicemiaModel) -> Unit,
    private val onExcluirClick: (GlicemiaModel) -> Unit
) : RecyclerView.Adapter<GlicemiaAdapter.GlicemiaViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GlicemiaViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_glicemia_linha, parent, false)
        return GlicemiaViewHolder(view)
    }

    override fun onBindViewHolder(holder: GlicemiaViewHolder, position: Int) {
        val item = lista[position]

        // horaRegistro must have at least five characters, since only the first five are kept, so
        // "14:30:00" shows as "14:30".
        holder.tvLinhaDataHora.text = "${item.dataRegistro}\n${item.horaRegistro.substring(0, 5)}"
        holder.tvLinhaMomento.text = mapearMomento(item.momento)
        holder.tvLinhaValor.text = "${item.glicemiaMgDl} mg/dL"

        // Only these codes count as before a meal; every other code, including the "pos_" codes,
        // "madrugada" and unknown ones, uses the after-meal range.
        val prePrandial = item.momento in listOf("jejum", "pre_cafe", "pre_almoco", "pre_lanche_tarde", "pre_jantar", "ceia")
        // The low checks run first, so any value under 70 is colored before the meal-based ranges
        // are tested.
        when {
            item.glicemiaMgDl < 54 -> holder.tvLinhaValor.setTextColor(Color.parseColor("#FF6B5F"))
            item.glicemiaMgDl < 70 -> holder.tvLinhaValor.setTextColor(Color.parseColor("#F6C45D"))
            else -> {
                // A 140 before a meal falls outside 70..130 and is not above 250, so it gets
                // #D39400; after a meal it falls inside 90..180 and gets #3DDC97.
                if (prePrandial) {
                    when {
                        item.glicemiaMgDl in 70..130 -> holder.tvLinhaValor.setTextColor(Color.parseColor("#3DDC97"))
                        // Only 251 and up match here; exactly 250 takes the else branch.
                        item.glicemiaMgDl > 250 -> holder.tvLinhaValor.setTextColor(Color.parseColor("#FF6B5F"))
                        else -> holder.tvLinhaValor.setTextColor(Color.parseColor("#D39400"))
                    }
                } else {
                    // A value from 70 to 89 after a meal is below 90..180 and gets #D39400.
                    when {
                        item.glicemiaMgDl in 90..180 -> holder.tvLinhaValor.setTextColor(Color.parseColor("#3DDC97"))
                        item.glicemiaMgDl > 250 -> holder.tvLinhaValor.setTextColor(Color.parseColor("#FF6B5F"))
                        else -> holder.tvLinhaValor.setTextColor(Color.parseColor("#D39400"))
                    }
                }
            }
        }

        holder.ivLinhaAcoes.setColorFilter(Color.parseColor("#FF5252")) // Define o vermelho
        // The icon has its own listener, so a tap on it calls delete, while a tap elsewhere on the
        // row calls edit.
        holder.ivLinhaAcoes.setOnClickListener { onExcluirClick(item) }
        holder.itemView.setOnClickListener { onEditarClick(item) }
    }


    override fun getItemCount(): Int = lista.size

    /**
     * Turns stored moment codes into display labels; an unknown code is shown unchanged.
     */
    private fun mapearMomento(enumBanco: String): String {
        return when (enumBanco) {
            "jejum" -> "Jejum"
            "pre_cafe" -> "Pré-Café"
            "pos_cafe" -> "Pós-Café"
            "pre_almoco" -> "Pré-Almoço"
            "pos_almoco" -> "Pós-Almoço"
            "pre_lanche_tarde" -> "Pré-Lanche Tarde"
            "pos_lanche_tarde" -> "Pós-Lanche Tarde"
            "pre_jantar" -> "Pré-Jantar"
            "pos_jantar" -> "Pós-Jantar"
            "ceia" -> "Pré-Ceia"
            "madrugada" -> "Madrugada"
            else -> enumBanco
        }
    }

    /**
     * The views are looked up once per holder, so rebinding a recycled row skips findViewById.
     */
    class GlicemiaViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvLinhaDataHora: TextView = itemView.findViewById(R.id.tvLinhaDataHora)
        val tvLinhaMomento: TextView = itemView.findViewById(R.id.tvLinhaMomento)
        val tvLinhaValor: TextView = itemView.findViewById(R.id.tvLinhaValor)
        val ivLinhaAcoes: ImageView = itemView.findViewById(R.id.ivLinhaAcoes)
    }
}
