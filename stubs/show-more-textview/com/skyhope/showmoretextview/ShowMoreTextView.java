// Stands in for ShowMoreTextView's ShowMoreTextView (com.skyhope.showmoretextview), which is not served: a text
// longer than the given number of lines is folded to them, ending in the "more" text; a tap unfolds it, ending in
// the "less" text, and a second tap folds it again.
package com.skyhope.showmoretextview;

import android.content.Context;
import android.graphics.Color;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class ShowMoreTextView extends TextView {
    private CharSequence fullText;
    private int showingLine;
    private String showMoreText = "more";
    private String showLessText = "less";
    private int showMoreColor = Color.BLUE;
    private int showLessColor = Color.BLUE;
    private boolean collapsed = true;
    private int foldEnd = -1;
    private boolean updating;
    private boolean foldPending;

    public ShowMoreTextView(Context context) {
        this(context, null);
    }

    public ShowMoreTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (foldEnd < 0) return;
                collapsed = !collapsed;
                SaveState.isCollapse = collapsed;
                show();
            }
        });
    }

    public void setShowingLine(int lines) {
        showingLine = lines;
    }

    public void addShowMoreText(String text) {
        showMoreText = text;
    }

    public void addShowLessText(String text) {
        showLessText = text;
    }

    public void setShowMoreColor(int color) {
        showMoreColor = color;
    }

    public void setShowLessTextColor(int color) {
        showLessColor = color;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        if (updating) return;
        fullText = text;
        foldEnd = -1;
        collapsed = SaveState.isCollapse;
        // The fold point is known once the full text is laid out.
        foldPending = showingLine > 0 && text != null && text.length() > 0;
        if (foldPending) requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (foldPending && getLayout() != null) {
            foldPending = false;
            post(new Runnable() {
                @Override
                public void run() {
                    measureFold();
                }
            });
        }
    }

    private void measureFold() {
        Layout layout = getLayout();
        if (layout == null || fullText == null) return;
        if (layout.getLineCount() <= showingLine) return;
        // Room is left on the last shown line for "... " and the more text.
        int end = layout.getLineEnd(showingLine - 1) - (showMoreText.length() + 4);
        foldEnd = Math.max(0, Math.min(end, fullText.length()));
        show();
    }

    private void show() {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        String label;
        int color;
        if (collapsed) {
            builder.append(fullText.subSequence(0, foldEnd)).append("... ");
            label = showMoreText;
            color = showMoreColor;
        } else {
            builder.append(fullText).append(" ");
            label = showLessText;
            color = showLessColor;
        }
        int start = builder.length();
        builder.append(label);
        builder.setSpan(new ForegroundColorSpan(color), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        updating = true;
        setText(builder);
        updating = false;
    }
}
