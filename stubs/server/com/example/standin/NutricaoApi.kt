// Stand-in server (see StandInServer.kt): the calls of one area of the app.
package com.example.standin

object NutricaoApi : Area {
    override fun rotas(): Map<String, Rota> = mapOf()
}
