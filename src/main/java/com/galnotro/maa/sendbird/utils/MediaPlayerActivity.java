/*
 * Plays a video full screen from the "url" intent extra. onCreate sets up the spinner, the
 * playback controls and the prepared and error listeners before it sets the URI, so they are in
 * place when loading begins. onPause pauses playback.
 */
package com.galnotro.maa.sendbird.utils;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.galnotro.maa.R;

/**
 * Plays the video from the "url" extra full screen with the standard playback controls. The
 * spinner shows until the video is ready; a video that cannot be played closes the screen.
 */
public class MediaPlayerActivity extends AppCompatActivity {
    private VideoView mVideoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_media_player);

        String url = getIntent().getStringExtra("url");

        mVideoView = findViewById(R.id.video_view);
        final ProgressBar progressBar = findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.VISIBLE);

        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(mVideoView);
        mVideoView.setMediaController(mediaController);
        mVideoView.setOnPreparedListener(mp -> {
            progressBar.setVisibility(View.GONE);
            mVideoView.start();
        });
        // Returning true marks the error as handled, so VideoView shows no error dialog of its own
        // next to the toast.
        mVideoView.setOnErrorListener((mp, what, extra) -> {
            progressBar.setVisibility(View.GONE);
            Toast.makeText(MediaPlayerActivity.this, "This video cannot be played.", Toast.LENGTH_LONG).show();
            finish();
            return true;
        });
        if (url != null) {
            mVideoView.setVideoURI(Uri.parse(url));
        } else {
            // With no url there is nothing to load, so the screen closes at once.
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mVideoView.pause();
    }
}
