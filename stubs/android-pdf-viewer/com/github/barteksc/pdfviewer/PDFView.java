// Stands in for AndroidPdfViewer's PDFView (com.github.barteksc.pdfviewer), which is not served: a scrolling view
// that draws every page of a PDF file or byte array at its own width with android.graphics.pdf.PdfRenderer.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Unlike AndroidPdfViewer's PDFView, a RelativeLayout that renders pages with PdfiumCore as they
 * scroll into view and supports zoom, this stub is a ScrollView that renders every page at once
 * with PdfRenderer and has no zoom.
 */
public class PDFView extends ScrollView {
    private final LinearLayout pages;
    private File pendingFile;
    private boolean pendingAntialiasing;

    public PDFView(Context context) {
        this(context, null);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pages = new LinearLayout(context);
        pages.setOrientation(LinearLayout.VERTICAL);
        addView(pages, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public Configurator fromFile(File file) {
        return new Configurator(file, null);
    }

    public Configurator fromBytes(byte[] bytes) {
        return new Configurator(null, bytes);
    }

    /**
     * Only the antialiasing option exists here. The library's Configurator also takes page
     * choices, listeners and other settings, which this stub lacks.
     */
    public class Configurator {
        private final File file;
        private final byte[] bytes;
        private boolean antialiasing = true;

        private Configurator(File file, byte[] bytes) {
            this.file = file;
            this.bytes = bytes;
        }

        public Configurator enableAntialiasing(boolean antialiasing) {
            this.antialiasing = antialiasing;
            return this;
        }

        public void load() {
            File source = file;
            try {
                if (source == null) {
                    if (bytes == null) return;
                    // PdfRenderer reads a seekable file, so the bytes go to a file in the cache first.
                    source = File.createTempFile("document", ".pdf", getContext().getCacheDir());
                    source.deleteOnExit();
                    try (FileOutputStream out = new FileOutputStream(source)) {
                        out.write(bytes);
                    }
                }
            } catch (IOException e) {
                Log.e("PDFView", "cannot keep the document", e);
                return;
            }
            pendingFile = source;
            pendingAntialiasing = antialiasing;
            if (getWidth() > 0) {
                render();
            } else {
                requestLayout();
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && pendingFile != null) {
            post(this::render);
        }
    }

    private void render() {
        File file = pendingFile;
        if (file == null) return;
        pendingFile = null;
        pages.removeAllViews();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(descriptor)) {
            for (int i = 0; i < renderer.getPageCount(); i++) {
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    int height = Math.max(1, width * page.getHeight() / Math.max(1, page.getWidth()));
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                    drawable.setAntiAlias(pendingAntialiasing);
                    drawable.setFilterBitmap(pendingAntialiasing);
                    ImageView image = new ImageView(getContext());
                    image.setAdjustViewBounds(true);
                    image.setImageDrawable(drawable);
                    pages.addView(image, new LinearLayout.LayoutParams(width, height));
                }
            }
        } catch (IOException | RuntimeException | LinkageError e) {
            Log.e("PDFView", "cannot draw " + file, e);
        }
    }
}
