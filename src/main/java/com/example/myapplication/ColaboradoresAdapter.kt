package com.example.myapplication

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * The given list is read on every bind, so whoever changes it must notify this adapter.
 */
class ColaboradoresAdapter(
    private val lista: List<ColaboradorModel>,
    private val aoEscolher: (ColaboradorModel) -> Unit
) : RecyclerView.Adapter<ColaboradoresAdapter.ColaboradorViewHolder>() {

    class ColaboradorViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val txtNome: TextView = view.findViewById(R.id.txtNomeMedico)
        val txtEspecialidade: TextView = view.findViewById(R.id.txtEspecialidade)
        val txtCurriculo: TextView = view.findViewById(R.id.txtCurriculoMedico)
        val btnVerAgenda: Button = view.findViewById(R.id.btnVerAgenda)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColaboradorViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_medico_card, parent, false)
        return ColaboradorViewHolder(view)
    }

    override fun onBindViewHolder(holder: ColaboradorViewHolder, position: Int) {
        val colaborador = lista[position]
        holder.txtNome.text = colaborador.nome
        holder.txtEspecialidade.text = colaborador.especialidade
        holder.txtCurriculo.text = colaborador.curriculo
        holder.btnVerAgenda.setOnClickListener { aoEscolher(colaborador) }
    }

    override fun getItemCount() = lista.size
}
