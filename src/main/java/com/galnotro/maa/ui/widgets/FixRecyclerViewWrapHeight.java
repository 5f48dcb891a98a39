package com.galnotro.maa.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView that measures an unspecified, non-zero height as an unbounded one so that it
 * wraps all of its content.
 */
public class FixRecyclerViewWrapHeight extends RecyclerView {
    public FixRecyclerViewWrapHeight(Context context) {
        super(context);
    }

    public FixRecyclerViewWrapHeight(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixRecyclerViewWrapHeight(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {

        // An UNSPECIFIED spec with a non-zero size hint is reset to size 0, dropping the hint so
        // the list measures its full content height. All other specs pass through unchanged.
        if (MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED && MeasureSpec.getSize(heightSpec)!=0) {
            // Infinite size is clearly meant to wrap
            heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            super.onMeasure(widthSpec, heightSpec);
        }
        else {
            super.onMeasure(widthSpec, heightSpec);
        }
    }

}
