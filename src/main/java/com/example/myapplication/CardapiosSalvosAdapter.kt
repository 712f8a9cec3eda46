/*
 * Shows saved meal-plan summaries as rows in a RecyclerView. atualizar swaps in a whole new list,
 * onCreateViewHolder inflates one row layout per holder, and onBindViewHolder passes the item at
 * that position, with the two constructor callbacks, to Holder.bind. Tapping a row's open or
 * delete button calls the matching callback with that row's plan. The adapter never edits its own
 * list on delete, so the caller has to call atualizar again to change what is shown.
 */
package com.example.myapplication

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.util.Locale

class CardapiosSalvosAdapter(
    private val abrir: (PlanoSalvoResumo) -> Unit,
    private val excluir: (PlanoSalvoResumo) -> Unit
) : RecyclerView.Adapter<CardapiosSalvosAdapter.Holder>() {

    private val itens = mutableListOf<PlanoSalvoResumo>()

    fun atualizar(novos: List<PlanoSalvoResumo>) {
        itens.clear()
        itens.addAll(novos)
        // With no diffing, every visible row is rebound after each update.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = itens.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_cardapio_salvo, parent, false)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(itens[position], abrir, excluir)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        private val titulo: TextView = view.findViewById(R.id.txtPlanoSalvoTitulo)
        private val dias: TextView = view.findViewById(R.id.txtPlanoSalvoDias)
        private val totais: TextView = view.findViewById(R.id.txtPlanoSalvoTotais)
        private val btnAbrir: Button = view.findViewById(R.id.btnAbrirPlanoSalvo)
        private val btnExcluir: ImageButton = view.findViewById(R.id.btnExcluirPlanoSalvo)

        fun bind(
            plano: PlanoSalvoResumo,
            abrir: (PlanoSalvoResumo) -> Unit,
            excluir: (PlanoSalvoResumo) -> Unit
        ) {
            // take(5) keeps the first five characters of hora, so a value like "14:30:00" shows as
            // "14:30".
            titulo.text = "Plano #${plano.id} — ${plano.data} ${plano.hora.take(5)}"
            dias.text = plano.diasSemana
                .replaceFirstChar { it.uppercase() }
            // The pt-BR locale gives comma decimals: kcal 1850.4 and cho 210.26 with no patient
            // name show "Paciente | 1850 kcal | 210,3 g CHO". A null kcal or cho shows as 0.
            totais.text = String.format(
                Locale("pt", "BR"),
                "%s | %.0f kcal | %.1f g CHO",
                plano.nomePaciente ?: "Paciente",
                plano.kcal ?: 0.0,
                plano.cho ?: 0.0
            )
            // Listeners are set again on every bind, so a recycled row always reports the plan it
            // currently shows.
            btnAbrir.setOnClickListener { abrir(plano) }
            btnExcluir.setOnClickListener { excluir(plano) }
        }
    }
}
