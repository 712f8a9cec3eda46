/*
 * Binds each growth measurement to a row showing date, weight, height and annual growth velocity,
 * with a delete button that hands the row's measurement to onDeleteClick. The list is only read,
 * never changed; removing the item and refreshing the view is left to the caller.
 */
package com.example.myapplication

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale

class MedidaAdapter(
    private val lista: List<Medida>,
    private val onDeleteClick: (Medida) -> Unit
) : RecyclerView.Adapter<MedidaAdapter.MedidaViewHolder>() {

    class MedidaViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val txtData: TextView = view.findViewById(R.id.txtData)
        val txtPeso: TextView = view.findViewById(R.id.txtPeso)
        val txtAltura: TextView = view.findViewById(R.id.txtAltura)
        val txtVC: TextView = view.findViewById(R.id.txtVC)
        val btnExcluir: ImageButton = view.findViewById(R.id.btnExcluir)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MedidaViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_medida, parent, false)
        return MedidaViewHolder(view)
    }

    override fun onBindViewHolder(holder: MedidaViewHolder, position: Int) {
        val atual = lista[position]

        holder.txtData.text = atual.dataExibicao
        // Locale.US keeps a dot as decimal mark with one place, so a weight of 12.36 shows as
        // "12.4 kg".
        holder.txtPeso.text = "${String.format(Locale.US, "%.1f", atual.peso)} kg"
        holder.txtAltura.text = "${String.format(Locale.US, "%.1f", atual.altura)} cm"

        val vcCalculada = atual.velocidadeCrescimento
        holder.txtVC.text = vcCalculada

        // Only text holding the unit is highlighted; the default "--" and any other text stay
        // gray.
        if (vcCalculada.contains("cm/ano")) {
            holder.txtVC.setTextColor(Color.parseColor("#D39400"))
        } else {
            holder.txtVC.setTextColor(Color.GRAY)
        }

        holder.btnExcluir.setOnClickListener {
            // The listener is replaced on each bind, so it reports the measurement the holder
            // currently shows.
            onDeleteClick(atual)
        }
    }

    override fun getItemCount() = lista.size
}
