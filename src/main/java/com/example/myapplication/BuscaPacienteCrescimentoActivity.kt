/*
 * Shows the children linked to the logged-in user and lets the user open or delete each one. The
 * user id and login type come from shared preferences and go into the list request, so they are
 * read before carregarCriancas runs. The JSON array that comes back is parsed off the main thread
 * and copied into listaDeCriancas. The adapter holds that same list object and draws it, showing a
 * target height worked out from the parents' heights. A tap opens Menu1v01 with the child's data
 * as extras. A confirmed long press posts a deletion and then reloads the list.
 */
package com.example.myapplication

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.io.IOException
import java.util.Locale

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

class BuscaPacienteCrescimentoActivity : AppCompatActivity() {

    private lateinit var recycler: RecyclerView
    private lateinit var adapter: FilhoAdapter
    /**
     * The adapter keeps a reference to this same list, so changes made here appear only after
     * notifyDataSetChanged.
     */
    private val listaDeCriancas = mutableListOf<Filho>()
    /**
     * One client is shared by the list and delete requests.
     */
    private val client = OkHttpClient()

    /**
     * The "0" and "PACIENTE" defaults stay in place only if onCreate finds nothing in the
     * preferences.
     */
    private var idUsuarioLogado: String = "0"
    private var tipoLogin: String = "PACIENTE"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_lista_filhos)

        // Recupera o usuário logado salvo nas preferências
        val sharedPref = getSharedPreferences("HormetPrefs", Context.MODE_PRIVATE)
        tipoLogin = sharedPref.getString("TIPO_LOGIN", "PACIENTE") ?: "PACIENTE"
        // The check ignores case, so "medico" or "Medico" also reads ID_MEDICO. Any other login
        // type reads ID_PACIENTE, and a missing key gives "0".
        idUsuarioLogado = sharedPref.getString(if (tipoLogin.uppercase() == "MEDICO") "ID_MEDICO" else "ID_PACIENTE", "0") ?: "0"
        val nomeIdentificacao = sharedPref.getString(if (tipoLogin.uppercase() == "MEDICO") "NOME_MEDICO" else "NOME_PACIENTE", "Usuário")

        // Mostra o nome do usuário logado no cabeçalho da lista
        findViewById<TextView>(R.id.txtBemVindoGenitor).text = "Olá, $nomeIdentificacao"

        recycler = findViewById(R.id.recyclerFilhos)
        recycler.layoutManager = LinearLayoutManager(this)

        // Inicializa o adaptador mapeando o clique simples e o clique longo
        adapter = FilhoAdapter(
            listaDeCriancas,
            onClick = { filho ->
                // Clique simples abre o menu do paciente
                val intent = Intent(this, Menu1v01::class.java)
                intent.putExtra("ID_FILHO", filho.id)
                intent.putExtra("NOME", filho.nome)
                intent.putExtra("DATA_NASC", filho.dataNasc)
                intent.putExtra("SEXO",  if (filho.sexo.uppercase() == "M") 1 else 2)
                intent.putExtra("ALT_PAI", filho.altPai.toFloat())
                intent.putExtra("ALT_MAE", filho.altMae.toFloat())
                intent.putExtra("TIPO_VINCULO", filho.origem.uppercase())
                startActivity(intent)
            },
            onLongClick = { filho ->
                // Clique longo pede confirmação antes de excluir
                AlertDialog.Builder(this)
                    .setTitle("⚠️ EXCLUIR PRONTUÁRIO")
                    .setMessage("Tem certeza que deseja remover permanentemente o paciente ${filho.nome.uppercase()}?\n\nIsso apagará o cadastro fixo e TODAS as medidas e gráficos históricos guardados. Essa ação não pode ser desfeita.")
                    .setPositiveButton("Excluir Tudo") { _, _ ->
                        excluirPacienteDoBanco(filho.id, filho.origem.uppercase())
                    }
                    .setNegativeButton("Cancelar", null)
                    .show()
            }
        )
        recycler.adapter = adapter

        // O botão "+" abre a tela de cadastro de uma nova criança
        findViewById<FloatingActionButton>(R.id.fabAddFilho).setOnClickListener {
            // A doctor registers with the FILHO_BIOLOGICO link and anyone else with ENTEADO.
            // ID_PACIENTE "0" marks a new record.
            val origemCalculada = if (tipoLogin.uppercase() == "MEDICO") "MEDICO" else "GENITOR"
            val intent = Intent(this, CadastroCrescimentoActivity::class.java)
            intent.putExtra("ORIGEM", origemCalculada)
            intent.putExtra("ID_PACIENTE", "0")
            intent.putExtra("TIPO_VINCULO", if (origemCalculada == "MEDICO") "FILHO_BIOLOGICO" else "ENTEADO")
            startActivity(intent)
        }

        // This runs after the adapter is assigned, because the callback calls
        // adapter.notifyDataSetChanged and a lateinit read before assignment would throw.
        carregarCriancas()
    }

    // Envia o pedido de exclusão do paciente para a API
    private fun excluirPacienteDoBanco(idFilho: String, vinculo: String) {
        val url = "https://clinica.example/api/atualizar_cadastro_filho.php"
        val json = JSONObject()
        json.put("acao", "EXCLUIR")
        json.put("id_filho", idFilho)
        json.put("tipo_vinculo", vinculo)

        // For a child with id "42" the body is
        // {"acao":"EXCLUIR","id_filho":"42","tipo_vinculo":"FILHO"}, with the link type in upper
        // case.
        val body = json.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        val request = Request.Builder().url(url).post(body).build()
        // enqueue calls back on an OkHttp worker thread, so each toast and reload is posted with
        // runOnUiThread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { Toast.makeText(this@BuscaPacienteCrescimentoActivity, "Erro de conexão ao tentar excluir.", Toast.LENGTH_SHORT).show() }
            }
            override fun onResponse(call: Call, response: Response) {
                // use closes the response once isSuccessful is read. A non-2xx status is passed to
                // onFailure, so the user sees the same connection-error toast as a network
                // failure.
                if (!response.use { it.isSuccessful }) return onFailure(call, IOException("HTTP ${response.code}"))
                runOnUiThread {
                    Toast.makeText(this@BuscaPacienteCrescimentoActivity, "Paciente removido com sucesso.", Toast.LENGTH_SHORT).show()
                    // Reloading fetches the whole list again rather than removing the single item
                    // locally.
                    carregarCriancas() // Recarrega a lista para o card sumir da tela
                }
            }
        })
    }

    // Carrega da API as crianças vinculadas ao usuário logado
    private fun carregarCriancas() {
        val url = "https://clinica.example/api/buscar_criancas.php?id_usuario=$idUsuarioLogado&tipo_login=$tipoLogin"
        val request = Request.Builder().url(url).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread { Toast.makeText(this@BuscaPacienteCrescimentoActivity, "Erro de conexão", Toast.LENGTH_SHORT).show() }
            }
            override fun onResponse(call: Call, response: Response) {
                // A null body is treated as an empty array, so the screen is cleared instead of
                // showing an error.
                val jsonData = response.body?.string() ?: "[]"
                try {
                    val jsonArray = JSONArray(jsonData)
                    // Parsed into a local list here, on OkHttp's thread; the adapter's list changes only on the UI thread.
                    val novas = mutableListOf<Filho>()
                    // getString throws if id, nome, nascimento or sexo is missing. That aborts the
                    // whole batch, leaves the shown list unchanged and shows the parse-error
                    // toast.
                    for (i in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray.getJSONObject(i)
                        novas.add(
                            Filho(
                                id = jsonObject.getString("id"),
                                nome = jsonObject.getString("nome"),
                                dataNasc = jsonObject.getString("nascimento"),
                                sexo = jsonObject.getString("sexo"),
                                altPai = jsonObject.optDouble("altura_pai_bio", 0.0),
                                altMae = jsonObject.optDouble("altura_mae_bio", 0.0),
                                origem = jsonObject.optString("origem", "FILHO") // Vínculo informado pela API
                            )
                        )
                    }
                    // Clearing, refilling and notifying in one UI-thread block means the adapter
                    // never binds a half-filled list.
                    runOnUiThread { listaDeCriancas.clear(); listaDeCriancas.addAll(novas); adapter.notifyDataSetChanged() }
                } catch (e: Exception) {
                    // This also catches a body that is valid JSON but not an array, such as an
                    // error object.
                    runOnUiThread { Toast.makeText(this@BuscaPacienteCrescimentoActivity, "Erro ao processar dados", Toast.LENGTH_SHORT).show() }
                }
            }
        })
    }

    // Adaptador com suporte a clique simples e clique longo
    class FilhoAdapter(
        private val lista: List<Filho>,
        private val onClick: (Filho) -> Unit,
        private val onLongClick: (Filho) -> Unit
    ) : RecyclerView.Adapter<FilhoAdapter.FilhoViewHolder>() {

        class FilhoViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val txtNome: TextView = view.findViewById(R.id.txtNomeFilhoItem)
            val txtDetalhes: TextView = view.findViewById(R.id.txtDetalhesFilhoItem)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilhoViewHolder {
            // attachToRoot is false because RecyclerView attaches the item view itself.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_filho, parent, false)
            return FilhoViewHolder(view)
        }

        override fun onBindViewHolder(holder: FilhoViewHolder, position: Int) {
            val item = lista[position]

            // Estatura-alvo calculada a partir das alturas dos pais, exibida no card
            val altPai = item.altPai
            val altMae = item.altMae
            var alvoFormatado = "---"
            // Both heights must be over 100 (cm), so the 0.0 defaults for missing values show
            // "---".
            if (altPai > 100 && altMae > 100) {
                // For a boy with parents of 175 and 162, the target is (175+162+13)/2 = 175.0. For
                // a girl it is (175+162-13)/2 = 162.0.
                val alvoCalc = if (item.sexo.uppercase() == "M") (altPai + altMae + 13) / 2.0 else (altPai + altMae - 13) / 2.0
                // Locale.US forces a dot as the decimal separator, giving "175.0 cm" whatever the
                // device locale.
                alvoFormatado = String.format(Locale.US, "%.1f cm", alvoCalc)
            }

            holder.txtNome.text = item.nome
            holder.txtDetalhes.text = "Nasc: ${item.dataNasc} | Sexo: ${item.sexo} / Alvo: $alvoFormatado"

            // The listeners are set again on every bind so a recycled holder acts on its current
            // item, not the one it showed before.
            holder.itemView.setOnClickListener { onClick(item) }
            holder.itemView.setOnLongClickListener {
                onLongClick(item)
                // Returning true keeps the long press from also firing the normal click.
                true // Indica que o toque longo foi consumido
            }
        }

        /**
         * The count is read from the shared list, so it matches only after the UI-thread refresh
         * has finished.
         */
        override fun getItemCount() = lista.size
    }
}
