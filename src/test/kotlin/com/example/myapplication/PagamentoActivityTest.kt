/*
 * Checks the pay-later path of PagamentoActivity. The screen is started with an appointment id and
 * a PIX deadline, and the pay-later button opens a dialog whose positive button is pressed. The
 * PIX flow must then be hidden and the success layout shown with the pending-payment title.
 */
package com.example.myapplication

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PagamentoActivityTest {

    @Test
    fun pagarMaisTardeMostraReservaPendente() {
        val intent = Intent(RuntimeEnvironment.getApplication(), PagamentoActivity::class.java)
            .putExtra("ID_AGENDAMENTO", 7).putExtra("DATA_LIMIT_PIX", "20/01/2027 10:00")
        val pagamento = Robolectric.buildActivity(PagamentoActivity::class.java, intent).setup().get()
        // The dialog is cast to the androidx AlertDialog, so the screen must show that class; an
        // android.app dialog would fail the cast.
        pagamento.findViewById<Button>(R.id.btnPagarMaisTarde).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling the main looper lets the work posted by the button click run before the
        // visibilities are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, pagamento.findViewById<View>(R.id.layoutFluxoPix).visibility)
        assertEquals(View.VISIBLE, pagamento.findViewById<View>(R.id.layoutSucessoPix).visibility)
        assertEquals("Horário reservado · pagamento pendente", pagamento.findViewById<TextView>(R.id.txtStatusTituloSucesso).text.toString())
    }
}
