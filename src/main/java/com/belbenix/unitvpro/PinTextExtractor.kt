/*
 * Returns an EditText's current text as a plain String, typed as CharSequence.
 */
package com.belbenix.unitvpro

import android.widget.EditText

private object PinTextExtractor : (EditText) -> CharSequence {
    override fun invoke(editText: EditText): CharSequence = editText.text.toString()
}
