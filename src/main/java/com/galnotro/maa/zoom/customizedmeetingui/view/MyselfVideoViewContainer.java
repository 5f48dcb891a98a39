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
        // The child is looked up on attach, so myselfVideoView is null until the first attach.
        init();
    }

    private void init(){
        myselfVideoView = findViewById(R.id.myselfVideoView);
    }

    /**
     * Hiding also removes the video view from the hierarchy, and showing re-adds it as the last
     * child.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        if (visibility == View.VISIBLE){
            // The guard prevents adding it twice, which throws because a view can have only one
            // parent.
            if (indexOfChild(myselfVideoView)<0){
                addView(myselfVideoView);
            }
        } else{
            removeView(myselfVideoView);
        }
    }
}
