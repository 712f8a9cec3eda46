/*
 * Lists calculators from CatalogoCalculadoras, grouped into three fixed areas in a collapsible
 * accordion and filtered live by a search box. Every keystroke calls atualizarLista, which empties
 * the group container and rebuilds all headers and rows from catalogo, so the views keep no state
 * of their own. The set abertas is the only accordion state; it is written in onSaveInstanceState
 * and read back in onCreate. A fixed shortcut row to CanetaCliquesActivity sits outside the
 * catalog and is shown or hidden by matching the query against a fixed keyword string.
 */
package com.example.myapplication

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.text.Normalizer

// Calculadoras agrupadas por área, com busca
class Menu5Activity : AppCompatActivity() {
    /**
     * These lateinit fields are read by atualizarLista, so all four must be assigned before its
     * first call; onCreate does that by calling it last.
     */
    private lateinit var catalogo: List<DefinicaoCalculadora>
    private lateinit var grupos: LinearLayout
    private lateinit var busca: EditText
    private lateinit var canetas: View

    // Áreas expandidas do acordeão; o estado fica na Activity.
    private val abertas = mutableSetOf("Gerais")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu5)

        catalogo = CatalogoCalculadoras.listar(this)

        // Rotação não pode recolher o acordeão do usuário.
        savedInstanceState?.getStringArrayList("areasAbertas")?.let {
            // The set is replaced, not merged, which drops the default "Gerais". A user who
            // collapsed it before rotation therefore finds it still collapsed.
            abertas.clear(); abertas.addAll(it)
        }

        busca = findViewById(R.id.buscaCalculadoras)
        grupos = findViewById(R.id.gruposCalculadoras)

        // Atalho fixo para as canetas antiobesidade, fora do catálogo.
        val container = findViewById<FrameLayout>(R.id.containerCanetasCalculadoras)
        // attachToRoot is false, so canetas is the inflated row itself, which atualizarLista later
        // hides or shows; the row is attached explicitly by addView below.
        canetas = layoutInflater.inflate(R.layout.item_calculadora, container, false).apply {
            findViewById<TextView>(R.id.tituloItemCalculadora).text = "Endocrinologia: antiobesidade"
            findViewById<TextView>(R.id.notaItemCalculadora).apply {
                text = "Titulação, cliques de canetas e receituários"
                visibility = View.VISIBLE
            }
            // this@Menu5Activity is required because inside apply the receiver this is the row
            // View, not a Context for the Intent.
            setOnClickListener { startActivity(Intent(this@Menu5Activity, CanetaCliquesActivity::class.java)) }
        }
        container.addView(canetas)

        busca.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun afterTextChanged(s: Editable?) = Unit
            // Only this callback rebuilds; the other two are no-ops, so each text change causes
            // exactly one rebuild.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) =
                atualizarLista()
        })
        findViewById<View>(R.id.btnVoltar).setOnClickListener { finish() }
        // This first call fills the list before any typing. An empty query matches everything, so
        // all non-empty areas appear.
        atualizarLista()
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks, and the regex removes
     * the marks. For example, "Emergência" becomes "emergencia", so accent-free queries still
     * match.
     */
    private fun normalizar(texto: String) = Normalizer.normalize(texto, Normalizer.Form.NFD)
        .replace("\\p{M}+".toRegex(), "").lowercase()

    private fun atualizarLista() {
        // The query goes through the same normalization as the catalog text. An empty query is an
        // empty string, and contains("") is true for every entry.
        val consulta = normalizar(busca.text.toString().trim())
        grupos.removeAllViews()
        var quantidade = 0
        // Areas render in this fixed order. Catalog entries whose category is none of these three
        // never appear, whatever the query.
        listOf("Gerais", "Endocrinologia", "Emergência").forEach { area ->
            val itens = catalogo.filter {
                it.category == area &&
                    normalizar("${it.title} ${it.category} ${it.id}").contains(consulta)
            }.sortedBy { if (it.id == "imc") "0" else normalizar(it.title) }

            // An area with no matches gets no header at all, rather than an empty group.
            if (itens.isNotEmpty()) {
                quantidade += itens.size
                val grupo = layoutInflater.inflate(R.layout.item_grupo_calculadoras, grupos, false)
                val titulo = grupo.findViewById<TextView>(R.id.tituloGrupoCalculadoras)
                val lista = grupo.findViewById<LinearLayout>(R.id.listaGrupoCalculadoras)
                // Busca ativa expande tudo que casou, sem gravar esse estado
                // de volta no acordeão (fica como o usuário deixou ao digitar).
                val expandido = consulta.isNotEmpty() || area in abertas
                // For example, three items in an expanded "Gerais" render as "Gerais (3)  ▾";
                // collapsed, the arrow is ▸.
                titulo.text = "$area (${itens.size})  ${if (expandido) "▾" else "▸"}"
                titulo.contentDescription = "$area, ${itens.size} calculadoras, " +
                    if (expandido) "expandido" else "recolhido"
                titulo.setOnClickListener {
                    // A tap changes only abertas and then rebuilds. While a query is active the
                    // group stays expanded anyway, and the toggled state shows once the search is
                    // cleared.
                    if (area in abertas) abertas.remove(area) else abertas.add(area)
                    atualizarLista()
                }
                lista.visibility = if (expandido) View.VISIBLE else View.GONE
                itens.forEach { def ->
                    lista.addView(layoutInflater.inflate(R.layout.item_calculadora, lista, false).apply {
                        findViewById<TextView>(R.id.tituloItemCalculadora).text = def.title
                        // Rows are freshly inflated on each rebuild, so a blank notice leaves the
                        // note at its layout visibility and no stale text can carry over.
                        if (def.notice.isNotBlank()) findViewById<TextView>(R.id.notaItemCalculadora)
                            .apply { text = def.notice; visibility = View.VISIBLE }
                        setOnClickListener {
                            // Every catalog entry opens the same CalculadoraActivity; only the id
                            // sent under "TIPO_CALCULO" tells them apart.
                            startActivity(Intent(this@Menu5Activity, CalculadoraActivity::class.java)
                                .putExtra("TIPO_CALCULO", def.id))
                        }
                    })
                }
                grupos.addView(grupo)
            }
        }
        // The shortcut matches against this fixed keyword string, not its displayed title. An
        // empty query matches, so the shortcut shows whenever the search box is empty.
        val mostrarCanetas = normalizar("endocrinologia antiobesidade canetas cliques receituarios").contains(consulta)
        canetas.visibility = if (mostrarCanetas) View.VISIBLE else View.GONE
        // The empty-state view appears only when neither a catalog item nor the shortcut matched.
        findViewById<View>(R.id.semCalculadoras).visibility =
            if (quantidade == 0 && !mostrarCanetas) View.VISIBLE else View.GONE
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The set is copied into an ArrayList because putStringArrayList takes an ArrayList and
        // abertas is a MutableSet.
        outState.putStringArrayList("areasAbertas", ArrayList(abertas))
        super.onSaveInstanceState(outState)
    }
}
