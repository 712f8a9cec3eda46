package com.example.myapplication

import android.app.Activity
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Robolectric

/** Test support for the screens: open one, type, tick, tap, read its texts and the rows of its lists. */
inline fun <reified T : Activity> abrir(): T = Robolectric.buildActivity(T::class.java).setup().get()
fun Activity.digita(id: Int, texto: String) = findViewById<EditText>(id).setText(texto)
fun Activity.marca(vararg ids: Int) = ids.forEach { findViewById<CheckBox>(it).isChecked = true }
fun Activity.clica(id: Int) = findViewById<View>(id).performClick()
fun Activity.texto(id: Int) = findViewById<TextView>(id).text.toString()

/** Lays the list out and gives the row at pos (the lists sit in screens the test never draws). */
fun RecyclerView.linha(pos: Int): View {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST))
    layout(0, 0, 1080, measuredHeight)
    return findViewHolderForAdapterPosition(pos)!!.itemView
}
