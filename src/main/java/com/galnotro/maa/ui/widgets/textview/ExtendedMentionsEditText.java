/*
 * Wraps the Spyglass library's mention-aware edit text so that any Throwable raised while handling
 * a text context-menu action is logged instead of propagated; the constructors only forward to the
 * parent.
 */
package com.galnotro.maa.ui.widgets.textview;

import android.content.Context;
import android.util.AttributeSet;

import com.linkedin.android.spyglass.ui.MentionsEditText;
import com.galnotro.maa.common.Utils;

public class ExtendedMentionsEditText extends MentionsEditText {
    public ExtendedMentionsEditText(Context context) {
        super(context);
    }

    public ExtendedMentionsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtendedMentionsEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        try {
            return super.onTextContextMenuItem(id);
        } catch (Throwable t) {
            Utils.printStackTrace(t);
            // Returning true reports the menu item as handled even though the action threw.
            return true;
        }
    }
}
