/*
 * Adapts a position-only lambda to AdapterView's selection listener, passing each selected
 * position on and doing nothing when the selection clears.
 */
package com.example.myapplication

import android.view.View
import android.widget.AdapterView

class SimpleItemSelectedListener(
    private val selected: (Int) -> Unit
) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        selected(position)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
