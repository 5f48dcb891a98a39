/*
 * Captures the foreground activity's window into a bitmap, draws toast, dialog and keyboard
 * overlays on top, copies the area below the status bar into an int pixel array and hands it to
 * the frame handler. setup, then setScaledWindowSize, must run before run, which relies on the
 * handler, canvas, cropped size and pixel cache they set. Each run tick either reports no frame,
 * redraws, or resends the last cached pixels. After a redraw, delivery happens on the publisher
 * executor through one reusable Runnable that reads the cache.
 */
package com.salesforce.android.sos.capturer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.salesforce.android.service.common.utilities.logging.ServiceLogger;
import com.salesforce.android.service.common.utilities.logging.ServiceLogging;
import com.salesforce.android.sos.api.SosConfiguration;
import com.salesforce.android.sos.lifecycle.Lifecycle;
import com.salesforce.android.sos.lifecycle.LifecycleState;
import com.salesforce.android.sos.mask.FieldMasking;
import com.salesforce.android.sos.provider.AVCapturer;
import com.salesforce.android.sos.provider.AVProvider;
import com.salesforce.android.sos.tracker.ActivitySource;
import com.salesforce.android.sos.util.Scale;
import com.salesforce.android.sos.util.Size;
import com.salesforce.android.sos.video.VideoActivity;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import javax.inject.Inject;
import javax.inject.Named;

public class ScreenCaptureRunnable implements CaptureRunnable {
    private static final ServiceLogger log = ServiceLogging.getLogger(ScreenCaptureRunnable.class);
    private Scale mAgentScale;
    private int mTopOffset;
    private Size mCroppedWindowSize;
    @Inject
    KeyboardOverlay mKeyboardOverlay;

    private Bitmap mBitmap;
    private Canvas mCanvas;
    /**
     * Written on the capturing thread and read by the executor's Runnable; volatile makes each
     * newly published array reference visible to the reader.
     */
    private volatile int[] mPixelCache;

    @Inject
    SosConfiguration mConfiguration;

    @Inject
    @Named("publisherExecutor")
    Executor mExecutor;

    @Inject
    AVProvider mAVProvider;

    @Inject
    Lifecycle mLifecycle;

    @Inject
    ActivitySource mActivitySource;

    @Inject
    Extras mExtras;

    @Inject
    FieldMasking mFieldMasking;

    @Inject
    ScreenChangeTracker mScreenChangeTracker;

    private AVCapturer.CaptureSettings mCaptureSettings;

    private FrameHandler mFrameHandler;
    private Runnable mFrameProcessorRunnable;

    @Inject
    ScreenCaptureRunnable() {
    }

    @Override
    public void setup(FrameHandler frameHandler) {
        mFrameHandler = frameHandler;
        mCaptureSettings = mAVProvider.captureSettings();
        mCaptureSettings.setExpectedDelay(0);
        mCaptureSettings.setFps(mConfiguration.getScreenCaptureFps());
        mCaptureSettings.setFormat(2);
        mFrameProcessorRunnable = getFrameProcessorRunnable();
        // Resetting here means that in each new session the first capture failure is logged again.
        mViewCaptureExceptionLogged = false;
    }

    @Override
    public AVCapturer.CaptureSettings getCaptureSettings() {
        return mCaptureSettings;
    }

    @Override
    public void setScaledWindowSize(Scale scale, Size rawWindowSize, int statusBarHeight, int orientation) {
        // The scale and offset must be stored before setPixelCache, which uses both mAgentScale
        // and mCroppedWindowSize.
        mAgentScale = scale;
        mTopOffset = statusBarHeight;
        mCroppedWindowSize = rawWindowSize.plus(0, - mTopOffset);
        mCaptureSettings.setSize(mCroppedWindowSize);
        setPixelCache(rawWindowSize);
    }

    private void setPixelCache(Size rawWindowSize) {
        // The bitmap and canvas are rebuilt only when the raw size changes, so the scale is
        // applied to the canvas just when it is created.
        if (mBitmap == null
                || rawWindowSize.getWidth() != mBitmap.getWidth()
                || rawWindowSize.getHeight() != mBitmap.getHeight()) {
            mBitmap = Bitmap.createBitmap(rawWindowSize.getWidth(), rawWindowSize.getHeight(), Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);
            mCanvas.scale(mAgentScale.getXScale(), mAgentScale.getYScale());
        }
        // ARGB_8888 uses four bytes per pixel, so this length is the cropped pixel count, for
        // example 1080 * 1860 = 2,008,800 ints.
        mPixelCache = new int[(Bitmap.createBitmap(mCroppedWindowSize.getWidth(), mCroppedWindowSize.getHeight(), Bitmap.Config.ARGB_8888).getByteCount() + 3) / 4];
    }

    @Override
    public int getVideoType() {
        return 2;
    }

    private boolean mViewCaptureExceptionLogged;

    private void drawCanvas(Activity activity) {
        activity.getWindow().getDecorView().draw(mCanvas);
    }

    private void drawOverlayMessages() {
        OverlayHelper.withToasts(mExtras, mCanvas);
        OverlayHelper.withDialogs(mExtras, mCanvas);
    }

    private void fillPixelCache() {
        // There is no bitmap before the first setScaledWindowSize, so nothing is copied.
        if (mBitmap == null) {
            return;
        }
        // Reading starts at row mTopOffset to skip the status bar. The stride is the full bitmap
        // width, which equals the cropped width.
        // A fresh array is filled and then published, so a frame already handed out is never rewritten.
        int[] pixels = new int[mPixelCache.length];
        mBitmap.getPixels(pixels, 0, mBitmap.getWidth(), 0, mTopOffset,
                mCroppedWindowSize.getWidth(), mCroppedWindowSize.getHeight());
        mPixelCache = pixels;
    }

    private void captureFrame(Activity activity) {
        if (mFrameHandler == null) {
            return;
        }

        try {
            drawCanvas(activity);
            mViewCaptureExceptionLogged = false;
        } catch (Exception e) {
            // Only the first failure in a run of consecutive failures is logged; a successful draw
            // clears the flag.
            if (!mViewCaptureExceptionLogged) {
                log.error("Unable to capture screen", e);
                mViewCaptureExceptionLogged = true;
            }
            mFrameHandler.noFrameReturned();
            return;
        }

        // Overlays are drawn after the decor view so that they appear on top of it.
        drawOverlayMessages();
        if (mKeyboardOverlay.isKeyboardOverlayReady()) {
            mKeyboardOverlay.draw(mCanvas);
        }

        // The cache must be filled before the processor is queued, since that Runnable reads
        // mPixelCache when it executes.
        fillPixelCache();

        try {
            mExecutor.execute(mFrameProcessorRunnable);
        } catch (RejectedExecutionException e) {
            log.error("Unable to process screen capture. {}", e.getMessage());
            mFrameHandler.noFrameReturned();
        }
    }

    @Override
    public void run() {
        if (mFrameHandler == null) {
            return;
        }
        Activity activity = mActivitySource.getForegroundActivity();
        // A frame is withheld when there is no foreground activity, when field masking reports
        // exposure, when the lifecycle is paused, or when the video screen itself is in front.
        if (activity == null || mFieldMasking.isExposed() || mLifecycle.getCurrentState() == LifecycleState.PAUSED
                || activity instanceof VideoActivity) {
            mFrameHandler.noFrameReturned();
            return;
        }
        // A redraw happens only when the screen changed or there are pending toasts or dialogs;
        // otherwise the last published pixels are sent again without drawing.
        if (mScreenChangeTracker.isScreenChanged() || !mExtras.isEmpty()) {
            captureFrame(activity);
        } else {
            mFrameHandler.frameReady(new CaptureData(mPixelCache, VideoFormat.ARGB, mCroppedWindowSize));
        }
    }

    /**
     * Created once in setup and reused for every frame; it reads mPixelCache at execution time, so
     * it sends the latest published array.
     */
    private Runnable getFrameProcessorRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                if (mFrameHandler == null) {
                    return;
                }
                CaptureData captureData = new CaptureData(mPixelCache, VideoFormat.ARGB, mCroppedWindowSize);
                mFrameHandler.frameReady(captureData);
            }
        };
    }
}
