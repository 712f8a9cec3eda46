/*
 * Helpers for the scheduling tests, with no shared state. primeiroHorarioLivre asks the agenda
 * endpoint through ServidorTeste for a month's days and then for one day's slots. agendar posts a
 * booking built from a patient, a doctor id and fields the caller adds. escolherComprovante writes
 * a file to the app cache and returns it as the result of the activity's pending start-for-result
 * request, so it must run after the activity has asked to pick a file.
 */
package com.example.myapplication

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import java.io.File
import java.time.LocalDate
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Test support for the scheduling screens: free slots and bookings through the stand-in, and a receipt file. */
object AgendaTeste {
    private const val AGENDA = "https://agenda.example/api/agendamento_api.php"

    /** The first free slot of the doctor's agenda, this month or the next. */
    fun primeiroHorarioLivre(idMedico: String): Int {
        // Two months are tried, the current one (m = 0) and the next (m = 1). A month whose dias
        // array is empty is skipped.
        for (m in 0L..1L) {
            val mes = LocalDate.now().plusMonths(m)
            val dias = JSONObject(ServidorTeste.get("$AGENDA?action=get_dias_disponiveis&medico_id=$idMedico&mes=${mes.monthValue}&ano=${mes.year}"))
                .getJSONArray("dias")
            if (dias.length() == 0) continue
            val slots = JSONObject(ServidorTeste.get("$AGENDA?action=get_horarios&medico_id=$idMedico&data=${dias.getString(0)}")).getJSONArray("slots")
            // Only the first listed day is examined. first throws if that day has no slot with
            // livre true, so the loop does not go on to the next month in that case.
            return (0 until slots.length()).map { slots.getJSONObject(it) }.first { it.getBoolean("livre") }.getInt("id_agenda")
        }
        // Reached only when neither month returns any day.
        error("no free slot")
    }

    /**
     * extra runs on the body after id_paciente and id_medico are set, so it can add fields or
     * replace those two. Both ids must parse as Int, or toInt throws.
     */
    fun agendar(paciente: ServidorTeste.Paciente, idMedico: String, extra: JSONObject.() -> Unit): JSONObject =
        JSONObject(ServidorTeste.postJson("https://clinica.example/api/criar_agendamento.php", JSONObject()
            .put("id_paciente", paciente.id.toInt()).put("id_medico", idMedico.toInt()).apply(extra)))

    /** Answers the activity's file chooser with a small PNG file. */
    fun escolherComprovante(activity: Activity) {
        val arquivo = File(RuntimeEnvironment.getApplication().cacheDir, "comprovante.png")
        arquivo.writeBytes(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10, 1, 2, 3))
        // Runs the main looper's queued work so that the chooser launch is recorded before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        val pedido = shadowOf(activity).nextStartedActivityForResult
        // Takes the plain started-activity entry that the same launch also records, so that a
        // later nextStartedActivity in the test sees the following screen instead.
        shadowOf(activity).nextStartedActivity
        // receiveResult matches the request by its intent and delivers RESULT_OK with the file URI
        // as data.
        shadowOf(activity).receiveResult(pedido.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(arquivo)))
    }
}
