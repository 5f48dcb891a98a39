/*
 * A LinearLayout that removes its own MobileRTCVideoView child whenever it is hidden and adds it
 * back when it is shown. It looks the child up on attach and again on show if it has not been
 * found yet. The reference is kept after removal so the same view can be reattached.
 */
package com.galnotro.maa.zoom.customizedmeetingui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.galnotro.maa.R;

import us.zoom.sdk.MobileRTCVideoView;

public class MyselfVideoViewContainer extends LinearLayout {
    MobileRTCVideoView myselfVideoView;

    public MyselfVideoViewContainer(Context context) {
        super(context);
    }

    public MyselfVideoViewContainer(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MyselfVideoViewContainer(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MyselfVideoViewContainer(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The child is looked up on attach, so myselfVideoView may be null until the first attach or show.
        init();
    }

    private void init(){
        // The field is replaced only when the lookup succeeds, because a removed view is no longer
        // found.
        MobileRTCVideoView found = findViewById(R.id.myselfVideoView);
        if (found != null) {
            myselfVideoView = found;
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // The lookup is retried only while the field is still null. The indexOfChild check stops a
        // duplicate add, and addView puts the view last among the children.
        if (visibility == View.VISIBLE){
            if (myselfVideoView == null){
                init();
            }
            if (myselfVideoView != null && indexOfChild(myselfVideoView)<0){
                addView(myselfVideoView);
            }
        } else{
            // Any visibility other than VISIBLE takes the video view out of the hierarchy.
            removeView(myselfVideoView);
        }
    }
}
