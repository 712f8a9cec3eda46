/*
 * Lists linked doctors, each row with name, specialty, registration and a sharing switch whose
 * taps go to onStatusChanged with the doctor and the new state. While the caller saves, it marks
 * that doctor's id with atualizarPendente, which disables the switch on the next bind. The adapter
 * never edits list items, so after any rebind the switch shows compartilhando again.
 */
package com.example.myapplication

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.switchmaterial.SwitchMaterial

class MedicoConexaoAdapter(
    private val lista: List<MedicoConexao>,
    private val onStatusChanged: (MedicoConexao, Boolean) -> Unit
) : RecyclerView.Adapter<MedicoConexaoAdapter.MedicoViewHolder>() {

    /**
     * Ids of doctors whose change is being saved; adding an id twice keeps one entry, and removing
     * an absent id does nothing.
     */
    private val salvando = mutableSetOf<String>()

    fun atualizarPendente(id: String, pendente: Boolean) {
        if (pendente) salvando.add(id) else salvando.remove(id)
        // An id not in the list gives -1, so the set still changes but no row is redrawn.
        val indice = lista.indexOfFirst { it.idMedico == id }
        if (indice >= 0) notifyItemChanged(indice)
    }

    class MedicoViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val txtNome: TextView = view.findViewById(R.id.txtNomeMed)
        val txtEspecialidade: TextView = view.findViewById(R.id.txtEspecialidadeMed)
        val txtCrm: TextView = view.findViewById(R.id.txtCrmMed)
        val switchCompartilhar: SwitchMaterial = view.findViewById(R.id.switchCompartilhar)
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MedicoViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_medico_conexao, parent, false)
        return MedicoViewHolder(view)
    }

    override fun onBindViewHolder(holder: MedicoViewHolder, position: Int) {
        val medico = lista[position]

        holder.txtNome.text = medico.nome
        holder.txtEspecialidade.text =
            medico.especialidade.uppercase() +
                    if (medico.vinculoClinico) "\nAcesso mantido pelo vínculo de atendimento no site." else ""
        holder.txtCrm.text = "CRM: ${medico.crm} / ${medico.crmEstado.uppercase()}"

        // Cleared before isChecked is set, so setting state on a recycled row fires no leftover
        // checked-change listener.
        holder.switchCompartilhar.setOnCheckedChangeListener(null)
        holder.switchCompartilhar.isChecked = medico.compartilhando
        // Clinic-linked doctors can never be toggled here; others only while no save is pending
        // for their id.
        holder.switchCompartilhar.isEnabled = !medico.vinculoClinico && !salvando.contains(medico.idMedico)
        holder.switchCompartilhar.contentDescription =
            if (medico.vinculoClinico) "Acesso mantido pelo vínculo de atendimento no site"
            else "Compartilhar dados com ${medico.nome}"

        holder.switchCompartilhar.setOnClickListener {
            // Read after the tap has already flipped the switch, so this is the requested state,
            // not the stored one.
            val novoEstado = holder.switchCompartilhar.isChecked
            onStatusChanged(medico, novoEstado)
        }
    }

    override fun getItemCount() = lista.size
}
