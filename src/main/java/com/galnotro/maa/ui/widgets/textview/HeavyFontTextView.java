/*
 * Every constructor runs init after the superclass constructor. The typeface from
 * Utils.TypeFaceFonts.AvenirHeavy() therefore replaces whatever font the XML attributes or the
 * style set.
 */
package com.galnotro.maa.ui.widgets.textview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.galnotro.maa.common.Utils;

/**
 * A text view in the app's heavy font.
 */
public class HeavyFontTextView extends AppCompatTextView {

    public HeavyFontTextView(Context context) {
        super(context);
        init();
    }

    public HeavyFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HeavyFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * A later setTypeface call, in code or in a subclass, overrides this font.
     */
    private void init() {
        setTypeface(Utils.TypeFaceFonts.AvenirHeavy());
    }
}
