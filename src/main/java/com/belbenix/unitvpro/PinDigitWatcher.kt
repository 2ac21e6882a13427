/*
 * Moves focus to the next PIN box as soon as a box holds exactly one character.
 */
package com.belbenix.unitvpro

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

class PinDigitWatcher(private val index: Int, private val pins: List<EditText>) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Box index 3 is the last and keeps focus, and clearing a box never moves focus back.
        if (s?.length == 1 && index < 3) pins[index + 1].requestFocus()
    }

    override fun afterTextChanged(s: Editable?) {}
}
