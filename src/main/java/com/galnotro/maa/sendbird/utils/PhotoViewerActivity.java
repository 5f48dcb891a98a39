/*
 * Shows one image full screen, taken from the "url" and "type" extras of the launching intent. A
 * type containing "gif" in any case is loaded through the GIF method of SendbirdImageUtils;
 * anything else goes through the plain image method. Both use the same placeholder drawable.
 */
package com.galnotro.maa.sendbird.utils;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.galnotro.maa.R;

public class PhotoViewerActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photo_viewer);

        String url = getIntent().getStringExtra("url");
        String type = getIntent().getStringExtra("type");

        final ImageView imageView = findViewById(R.id.main_image_view);
        final ProgressBar progressBar = findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.GONE);

        Drawable photoDrawable = getDrawable(R.drawable.photo_placeholder);
        // A missing type falls to the plain image path, and the null check keeps toLowerCase from
        // throwing.
        if (type != null && type.toLowerCase().contains("gif")) {
            SendbirdImageUtils.INSTANCE.displayGifImageFromUrl(PhotoViewerActivity.this, url, imageView, null, photoDrawable);
        } else {
            SendbirdImageUtils.INSTANCE.displayImageFromUrl(PhotoViewerActivity.this, url, imageView, photoDrawable);
        }
    }

}
