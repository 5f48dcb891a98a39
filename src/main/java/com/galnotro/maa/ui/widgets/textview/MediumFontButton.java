/*
 * Each constructor calls init once the superclass has applied the XML attributes. The typeface
 * from Utils.TypeFaceFonts.AvenirMedium() therefore takes precedence over any font given in the
 * layout or the style.
 */
package com.galnotro.maa.ui.widgets.textview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.galnotro.maa.common.Utils;

/**
 * A button in the app's medium font.
 */
public class MediumFontButton extends AppCompatButton {

    public MediumFontButton(Context context) {
        super(context);
        init();
    }

    public MediumFontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MediumFontButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Uses the same typeface getter as MediumFontTextView.
     */
    private void init() {
        setTypeface(Utils.TypeFaceFonts.AvenirMedium());
    }
}
