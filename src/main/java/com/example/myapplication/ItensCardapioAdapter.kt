/*
 * Flattens a list of planned meals into one scrolling list in which each meal's header row is
 * followed by one row per food in that meal. atualizar rebuilds the flat list from scratch, and
 * the row kind at each position then decides which holder is inflated and bound. Header rows show
 * the meal's carb total against its carb target, plus its kcal. Food rows show measure, carbs and
 * kcal, with a delete button that passes the food to the callback given at construction.
 */
package com.example.myapplication

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale

class ItensCardapioAdapter(
    private val excluir: (ItemCardapio) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Index in this list equals adapter position, so it should change only through atualizar,
     * which notifies the view afterward.
     */
    private val linhas = mutableListOf<LinhaCardapio>()

    fun atualizar(refeicoes: List<RefeicaoPlanejada>) {
        linhas.clear()
        refeicoes.forEach { refeicao ->
            linhas.add(LinhaCardapio.Cabecalho(refeicao))
            refeicao.alimentos.forEach { item ->
                linhas.add(LinhaCardapio.Alimento(refeicao.refeicao, item))
            }
        }
        // A full refresh, because the whole list is rebuilt and no per-row change positions are
        // tracked.
        notifyDataSetChanged()
    }

    override fun getItemCount() = linhas.size

    // 0 = meal header, 1 = food item
    override fun getItemViewType(position: Int) = if (linhas[position] is LinhaCardapio.Cabecalho) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == 0) CabecalhoHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_cabecalho_refeicao, parent, false))
        else ItemHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_cardapio_planejado, parent, false))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The casts hold because getItemViewType and onCreateViewHolder choose the holder from the
        // same row kind.
        when (val item = linhas[position]) {
            is LinhaCardapio.Cabecalho -> (holder as CabecalhoHolder).bind(item.refeicao)
            is LinhaCardapio.Alimento -> (holder as ItemHolder).bind(item.item, excluir)
        }
    }

    class CabecalhoHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val titulo: TextView = view.findViewById(R.id.txtCabecalhoRefeicao)
        private val subtotal: TextView = view.findViewById(R.id.txtSubtotalRefeicao)

        fun bind(refeicao: RefeicaoPlanejada) {
            titulo.text = refeicao.refeicao
            // For example, 42.5 g of a 60 g target with 310 kcal shows "42,5/60,0 g CHO | 310
            // kcal", using the pt-BR decimal comma.
            subtotal.text = String.format(Locale("pt", "BR"), "%.1f/%.1f g CHO | %.0f kcal", refeicao.getTotalChoG(), refeicao.choAlvoG, refeicao.getTotalKcal())
        }
    }

    class ItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val titulo: TextView = view.findViewById(R.id.txtItemCardapioNome)
        private val detalhe: TextView = view.findViewById(R.id.txtItemCardapioDetalhe)
        private val lixeira: ImageButton = view.findViewById(R.id.btnExcluirItemCardapio)

        fun bind(item: ItemCardapio, excluir: (ItemCardapio) -> Unit) {
            titulo.text = item.nome
            detalhe.text = String.format(Locale("pt", "BR"), "%s | %.1f g CHO | %.0f kcal", item.medida, item.choG, item.kcal)
            // The listener is replaced on each bind, so a recycled view deletes the item it
            // currently shows.
            lixeira.setOnClickListener { excluir(item) }
        }
    }
}
