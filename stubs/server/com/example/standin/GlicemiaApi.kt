// Stand-in server (see StandInServer.kt): the calls of one area of the app.
package com.example.standin

object GlicemiaApi : Area {
    override fun rotas(): Map<String, Rota> = mapOf()
}
