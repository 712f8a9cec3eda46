/*
 * Binds each Medico to an item_medico row that shows the name and specialty, and passes the doctor
 * of a tapped choose button to the supplied callback. The adapter reads the list by reference, so
 * its owner must call a notify method after changing it.
 */
package com.example.myapplication

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class MedicoAdapter(
    private val lista: List<Medico>,
    private val aoClicarEmAgendar: (Medico) -> Unit
) : RecyclerView.Adapter<MedicoAdapter.MedicoViewHolder>() {

    class MedicoViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val txtNome: TextView = view.findViewById(R.id.txtNomeMedicoItem)
        val txtEspecialidade: TextView = view.findViewById(R.id.txtEspecialidadeItem)
        val btnEscolher: Button = view.findViewById(R.id.btnEscolherMedico)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MedicoViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_medico, parent, false)
        return MedicoViewHolder(view)
    }

    override fun onBindViewHolder(holder: MedicoViewHolder, position: Int) {
        val medico = lista[position]
        holder.txtNome.text = medico.nome
        holder.txtEspecialidade.text = medico.specialty

        // Ao clicar no botão, repassa o médico escolhido ao callback
        holder.btnEscolher.setOnClickListener {
            // The listener is replaced on every bind, so a recycled row reports the doctor at its
            // current position rather than an earlier one.
            aoClicarEmAgendar(medico)
        }
    }

    override fun getItemCount() = lista.size
}
