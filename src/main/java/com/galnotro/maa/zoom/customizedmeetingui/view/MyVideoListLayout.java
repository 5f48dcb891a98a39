/*
 * A LinearLayout that detaches its video RecyclerView child whenever it is hidden and adds it back
 * when it is shown. After every setVisibility call it notifies an optional callback. The child is
 * looked up when the layout is attached to a window.
 */
package com.galnotro.maa.zoom.customizedmeetingui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.galnotro.maa.R;

public class MyVideoListLayout extends LinearLayout {
    RecyclerView videoList;
    public MyVideoListLayoutCallback callback;


    public MyVideoListLayout(Context context) {
        super(context);
    }

    public MyVideoListLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MyVideoListLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MyVideoListLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        init();
    }

    private void init(){
        // The field is replaced only on a successful lookup. Once the list has been removed it is
        // no longer found, and the kept reference is what lets setVisibility add it back.
        RecyclerView found = findViewById(R.id.videoList);
        if (found != null){
            videoList = found;
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // The indexOfChild check stops a second add when the list is already a child. addView
        // appends it as the last child.
        if (visibility == View.VISIBLE){
            if (videoList != null && indexOfChild(videoList)<0){
                addView(videoList);
            }
        } else{
            // Both INVISIBLE and GONE remove the list, but the field keeps the reference.
            removeView(videoList);
        }

        // Fires on every call, even when the value has not changed.
        if (callback != null){
            callback.videoListVisibilityDidChange();
        }
    }

    public interface MyVideoListLayoutCallback{
        void videoListVisibilityDidChange();
    }
}
