/*
 * A text view that shrinks its compound drawables to fit an optional maximum width and height
 * while keeping their aspect ratio, and tints the left and right drawables. Limits and tint colors
 * come either from XML attributes through init or from constructor arguments through
 * initWithParameters. Both paths store them in the fields, then call initCompoundDrawableSize,
 * which rescales whatever drawables are currently set. The setters only change the stored limits.
 * Toggling the enabled state replaces the text color.
 */
package com.galnotro.maa.ui.widgets.textview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;

import com.galnotro.maa.R;

public class ScaledDrawableTextView extends AppCompatTextView {

    /**
     * The tint colors for the left and right drawables. A value of 0 means no tint, so fully
     * transparent black can never be used as a tint.
     */
    private int mColorLeftDrawable;
    private int mColorRightDrawable;
    /**
     * The maximum drawable size in pixels. Any value of 0 or less, including the -1 XML default,
     * disables that limit.
     */
    private int mDrawableHeight;
    private int mDrawableWidth;

    @Override
    public void setEnabled(boolean isEnabled) {
        super.setEnabled(isEnabled);
        // This overwrites any text color set earlier, including one from XML or the constructors.
        if (isEnabled) {
            setTextColor(getResources().getColor(R.color.gray_list_section_header));
        } else {
            setTextColor(getResources().getColor(R.color.gray_navigation_arrow));
        }
    }

    public ScaledDrawableTextView(Context context, ViewGroup.LayoutParams layoutParams, int drawableWidth, int drawableHeight, Drawable leftDrawable, Drawable rightDrawable, int colorLeft, int colorRight) {
        super(context);
        setLayoutParams(layoutParams);
        initWithParameters(context, drawableWidth, drawableHeight, leftDrawable, rightDrawable, colorLeft, colorRight);
    }

    /**
     * A convenience form with a navigation arrow on the right. Both drawables are limited to a
     * square of small_image_size and tinted with the section-header gray.
     */
    public ScaledDrawableTextView(Context context, ViewGroup.LayoutParams layoutParams, Drawable leftDrawable) {
        super(context);
        setLayoutParams(layoutParams);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.text_size_subdetails_navigation));
        setTextColor(getResources().getColor(R.color.gray_list_section_header));
        int size = (int) getResources().getDimension(R.dimen.small_image_size);
        // The size is truncated from a float dimension to whole pixels.
        initWithParameters(context, size, size, leftDrawable, context.getResources().getDrawable(R.drawable.icon_navigation_arrow), getResources().getColor(R.color.gray_list_section_header), getResources().getColor(R.color.gray_list_section_header));
    }

    public ScaledDrawableTextView(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    public ScaledDrawableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public ScaledDrawableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle, 0);
    }

    /**
     * The drawables resized here are the ones the superclass constructor already set from the XML
     * drawable attributes.
     */
    private void init(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScaledDrawableTextView, defStyle, defStyleRes);
        try {
            mDrawableWidth = typedArray.getDimensionPixelSize(R.styleable.ScaledDrawableTextView_compoundDrawableWidth, -1);
            mDrawableHeight = typedArray.getDimensionPixelSize(R.styleable.ScaledDrawableTextView_compoundDrawableHeight, -1);
            // A missing color attribute means no tint.
            ColorStateList leftColors = typedArray.getColorStateList(R.styleable.ScaledDrawableTextView_compoundDrawableColorLeft);
            mColorLeftDrawable = leftColors != null ? leftColors.getDefaultColor() : 0;
            ColorStateList rightColors = typedArray.getColorStateList(R.styleable.ScaledDrawableTextView_compoundDrawableColorRight);
            mColorRightDrawable = rightColors != null ? rightColors.getDefaultColor() : 0;
        } finally {
            typedArray.recycle();
        }
        // With no limits set, the drawables keep their size and the tint colors are never applied,
        // because tinting happens only inside initCompoundDrawableSize.
        if (mDrawableWidth > 0 || mDrawableHeight > 0) {
            initCompoundDrawableSize();
        }
    }

    private void initWithParameters(Context context, int drawableWidth, int drawableHeight, Drawable leftDrawable, Drawable rightDrawable, int colorLeft, int colorRight) {
        setCompoundDrawablePadding((int) getResources().getDimension(R.dimen.standard_details_padding));
        setGravity(Gravity.CENTER_VERTICAL);
        mDrawableWidth = drawableWidth;
        mDrawableHeight = drawableHeight;
        mColorLeftDrawable = colorLeft;
        mColorRightDrawable = colorRight;
        // Intrinsic bounds must be set first, because the scaling step reads each drawable's
        // current bounds as its starting size.
        setCompoundDrawablesWithIntrinsicBounds(leftDrawable, null, rightDrawable, null);
        initCompoundDrawableSize();
    }

    private void initCompoundDrawableSize() {
        Drawable[] drawables = getCompoundDrawables();
        for (int i = 0; i < drawables.length; i++) {
            Drawable drawable = drawables[i];
            if (drawable != null) {
                Rect bounds = drawable.getBounds();
                // Get the ratio of the drawable.
                float scale = (float) bounds.height() / (float) bounds.width();
                // Scale down the drawable if necessary.
                float width = (float) bounds.width();
                float height = (float) bounds.height();
                // Worked example: bounds of 100x50 with a width limit of 40 and a height limit of
                // 15. The ratio is 0.5. The width step gives 40x20. Because 20 is still over 15,
                // the height step gives 15/0.5 = 30, so the result is 30x15 and the ratio is kept.
                if (mDrawableWidth > 0 && width > mDrawableWidth) {
                    height = mDrawableWidth * scale;
                    width = mDrawableWidth;
                }
                if (mDrawableHeight > 0 && height > mDrawableHeight) {
                    width = mDrawableHeight / scale;
                    height = mDrawableHeight;
                }
                // Update the bounds.
                bounds.right = bounds.left + Math.round(width);
                bounds.bottom = bounds.top + Math.round(height);
                drawable.setBounds(bounds);
                // getCompoundDrawables returns the drawables in the order left, top, right,
                // bottom. Top and bottom drawables are therefore resized but never tinted.
                if (i == 0) {
                    if (mColorLeftDrawable != 0) {
                        drawable.setColorFilter(mColorLeftDrawable, PorterDuff.Mode.SRC_ATOP);
                    }
                } else if (i == 2) {
                    if (mColorRightDrawable != 0) {
                        drawable.setColorFilter(mColorRightDrawable, PorterDuff.Mode.SRC_ATOP);
                    }
                }
            }
        }
        // The drawables are set again so the view measures and draws with the new bounds.
        setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
    }

    public int getCompoundDrawableWidth() {
        return mDrawableWidth;
    }

    /**
     * Only stores the limit. Drawables already shown keep their size until another path calls
     * initCompoundDrawableSize.
     */
    public void setCompoundDrawableWidth(int drawableWidth) {
        mDrawableWidth = drawableWidth;
    }

    public int getCompoundDrawableHeight() {
        return mDrawableHeight;
    }

    public void setCompoundDrawableHeight(int drawableHeight) {
        mDrawableHeight = drawableHeight;
    }
}
