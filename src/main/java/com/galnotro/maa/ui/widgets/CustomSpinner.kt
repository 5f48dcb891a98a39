/*
 * Extends the support spinner with a lambda overload of setOnItemSelectedListener, which wraps the
 * lambda in the nested OnItemSelectedListener whose onNothingSelected does nothing. It also adds
 * reset, which returns the selection to the first entry.
 */
package com.galnotro.maa.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.AdapterView
import androidx.appcompat.widget.AppCompatSpinner

/**
 * Spinner whose selection listener can be given as a lambda or as [OnItemSelectedListener], which
 * needs only onItemSelected.
 */
class CustomSpinner : AppCompatSpinner {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Replaces any listener set before. A cleared selection is not passed on to the lambda.
     */
    fun setOnItemSelectedListener(listener: (parent: AdapterView<*>?, view: View?, position: Int, id: Long) -> Unit) {
        onItemSelectedListener = object : OnItemSelectedListener() {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                listener(parent, view, position, id)
            }
        }
    }

    /**
     * Goes back to the first entry.
     */
    fun reset() {
        // An absent or empty adapter has no entry 0, so nothing is selected then.
        if (adapter != null && adapter.count > 0) {
            setSelection(0)
        }
    }

    abstract class OnItemSelectedListener : AdapterView.OnItemSelectedListener {
        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }
}
