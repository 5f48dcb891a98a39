package com.galnotro.maa.common

import android.text.Editable
import android.text.TextWatcher

/**
 * A TextWatcher told only the text after each change: either through onChanged or by overriding
 * onTextChanged(Editable?).
 */
open class OnTextChangedListener(private val onChanged: ((CharSequence) -> Unit)? = null) : TextWatcher {

    open fun onTextChanged(s: Editable?) {
        if (s != null) onChanged?.invoke(s)
    }

    override fun afterTextChanged(s: Editable?) = onTextChanged(s)

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
