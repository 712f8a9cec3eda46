/*
 * Lists Alimento items in a RecyclerView using the platform two-line row, with the name on top and
 * measure plus weight below. The data is swapped wholesale through atualizarLista, and tapping a
 * row passes that row's Alimento to the onClick given at construction.
 */
package com.example.myapplication

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

// Adaptador para exibir a lista de alimentos em um RecyclerView
class AlimentoAdapter(
    private val onClick: (Alimento) -> Unit
) : RecyclerView.Adapter<AlimentoAdapter.AlimentoViewHolder>() {

    private var listaAlimentos: List<Alimento> = emptyList()

    /**
     * Keeps the given list reference and redraws every row, because no diff is computed; an empty
     * list clears the view.
     */
    fun atualizarLista(novaLista: List<Alimento>) {
        listaAlimentos = novaLista
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlimentoViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(android.R.layout.simple_list_item_2, parent, false)
        return AlimentoViewHolder(view)
    }

    override fun onBindViewHolder(holder: AlimentoViewHolder, position: Int) {
        val alimento = listaAlimentos[position]
        holder.bind(alimento)
        // The listener is reset on each bind, so a recycled row always reports the item it now
        // shows.
        holder.itemView.setOnClickListener { onClick(alimento) }
    }

    override fun getItemCount(): Int = listaAlimentos.size

    class AlimentoViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val txtNome: TextView = view.findViewById(android.R.id.text1)
        private val txtMedida: TextView = view.findViewById(android.R.id.text2)

        fun bind(alimento: Alimento) {
            txtNome.text = alimento.alimento
            txtMedida.text = "Medida: ${alimento.medida} | Peso: ${alimento.peso}g"
        }
    }
}
