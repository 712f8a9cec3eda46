/*
 * Shows a list of consumed food items in a RecyclerView. Each row shows the meal name, the food
 * name with its measure, the carbohydrate and calorie totals, and a delete button. The caller
 * replaces the whole list through atualizarLista, which rebinds every row. A row's button hands
 * its ItemExibicao back to the onDeleteClick lambda given at construction, so removing the item
 * and refreshing the list are left to the caller.
 */
package com.example.myapplication

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class ConsumidosAdapter(private val onDeleteClick: (ItemExibicao) -> Unit) :
    RecyclerView.Adapter<ConsumidosAdapter.ConsumidosViewHolder>() {

    private var listaItens: List<ItemExibicao> = emptyList()

    /**
     * Stores the given list reference as is and redraws all rows, since no diff is computed; an
     * empty list simply shows no rows.
     */
    fun atualizarLista(novaLista: List<ItemExibicao>) {
        this.listaItens = novaLista
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConsumidosViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_consumido, parent, false)
        return ConsumidosViewHolder(view)
    }

    override fun onBindViewHolder(holder: ConsumidosViewHolder, position: Int) {
        val itemExibicao = listaItens[position]
        holder.bind(itemExibicao)
        // The listener is reset on every bind because holders are recycled, so it has to capture
        // the item now at this position.
        holder.btnDeletar.setOnClickListener { onDeleteClick(itemExibicao) }
    }

    override fun getItemCount(): Int = listaItens.size

    class ConsumidosViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val txtRefeicaoNome: TextView = view.findViewById(R.id.txtRefeicaoNome)
        private val txtAlimentoNome: TextView = view.findViewById(R.id.txtAlimentoNome)
        private val txtValores: TextView = view.findViewById(R.id.txtValores)
        /**
         * Left public so onBindViewHolder can attach the delete listener.
         */
        val btnDeletar: ImageButton = view.findViewById(R.id.btnDeletar)

        fun bind(itemExibicao: ItemExibicao) {
            txtRefeicaoNome.text = itemExibicao.nomeRefeicao
            txtAlimentoNome.text = "${itemExibicao.item.nome} (${itemExibicao.item.medidaUtilizada})"
            // CHO keeps one decimal and kcal is rounded to a whole number, so 12.34 and 85.6 show
            // as "CHO: 12.3g | 86 kcal"; format uses the default locale, so the decimal separator
            // may be a comma.
            txtValores.text = "CHO: %.1fg | %.0f kcal".format(itemExibicao.item.choTotal, itemExibicao.item.kcalTotal)
        }
    }
}
