/*
 * Adds one TextWatcher at construction, which forwards the text after every edit to the listener
 * given to setOnTextChangedListener. The listener given to setOnDetachListener is called from
 * onDetachedFromWindow. Each listener is a single slot: a setter replaces the previous listener,
 * and null removes it.
 */
package com.galnotro.maa.ui.widgets

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * Edit text for a personal note: reports each change of the text, and tells when it leaves the
 * window, so the owner can save the note then.
 */
class NoteEditText : AppCompatEditText {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    interface OnTextChangedListener {
        fun onTextChanged(note: String?)
    }

    interface OnDetachListener {
        fun onDetach()
    }

    private var mOnTextChangedListener: OnTextChangedListener? = null
    private var mOnDetachListener: OnDetachListener? = null

    init {
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // afterTextChanged is used so that the listener sees the text once the edit has been
            // applied. A null Editable is reported as null.
            override fun afterTextChanged(s: Editable?) {
                mOnTextChangedListener?.onTextChanged(s?.toString())
            }
        })
    }

    fun setOnTextChangedListener(listener: OnTextChangedListener?) {
        mOnTextChangedListener = listener
    }

    fun setOnDetachListener(listener: OnDetachListener?) {
        mOnDetachListener = listener
    }

    override fun onDetachedFromWindow() {
        // The listener runs before the super call, so it can still read the text while the view is
        // being detached.
        mOnDetachListener?.onDetach()
        super.onDetachedFromWindow()
    }
}
