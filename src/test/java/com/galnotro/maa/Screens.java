/*
 * Provides the screenshot helper the UI tests share. It first runs the main looper's pending
 * tasks, then paints the activity's decor view onto a white bitmap and writes it as a PNG under a
 * path relative to the working directory.
 */
package com.galnotro.maa;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/** Draws a started activity's window into target/screenshots/NAME.png and prints the path. */
final class Screens {
    private Screens() {}

    static File shot(Activity activity, String name) throws IOException {
        // Runs the tasks posted to the main looper, so the picture includes updates the screen has
        // posted but not yet applied.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // A decor view that has not been laid out has width or height 0, so a 1080 by 1920 canvas
        // is used instead.
        int width = root.getWidth() > 0 ? root.getWidth() : 1080;
        int height = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Fills the background first, so parts the view leaves transparent come out white in the
        // PNG.
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        File file = new File("target/screenshots/" + name + ".png");
        // Creates target/screenshots on first use; the result of mkdirs is not checked.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
        return file;
    }
}
