/*
 * Parses the calculator catalog JSON asset with Gson on the first call and returns the same cached
 * list on every later call.
 */
package com.example.myapplication

import android.content.Context

import com.google.gson.Gson

/** Lê assets/calculadoras/catalogo.json uma única vez e mantém a lista em cache. */
object CatalogoCalculadoras {

    @Volatile
    private var cache: List<DefinicaoCalculadora>? = null

    fun listar(context: Context): List<DefinicaoCalculadora> {
        cache?.let { return it }
        synchronized(this) {
            // A second check inside the lock means that when threads race on the first call, only
            // one of them parses the file.
            cache?.let { return it }
            val array: Array<DefinicaoCalculadora> = context.assets.open("calculadoras/catalogo.json")
                .bufferedReader(Charsets.UTF_8).use { reader ->
                    Gson().fromJson(reader, Array<DefinicaoCalculadora>::class.java)
                }
            val lista = array.toList()
            cache = lista
            return lista
        }
    }
}
