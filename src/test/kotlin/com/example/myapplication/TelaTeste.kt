package com.example.myapplication

import android.app.Activity
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Robolectric

/** Test support for the screens that compute alone: open one, type, tick, tap and read its texts. */
inline fun <reified T : Activity> abrir(): T = Robolectric.buildActivity(T::class.java).setup().get()
fun Activity.digita(id: Int, texto: String) = findViewById<EditText>(id).setText(texto)
fun Activity.marca(vararg ids: Int) = ids.forEach { findViewById<CheckBox>(it).isChecked = true }
fun Activity.clica(id: Int) = findViewById<View>(id).performClick()
fun Activity.texto(id: Int) = findViewById<TextView>(id).text.toString()
