/*
 * Produces synthetic test frames: each run fills a fixed 300x400 ARGB buffer with pseudo-random
 * bytes and passes it to the frame handler. setup must come before run, because it stores the
 * handler and builds the capture settings from the injected provider; window size changes are
 * ignored.
 */
package com.salesforce.android.sos.capturer;

import com.salesforce.android.sos.provider.AVCapturer;
import com.salesforce.android.sos.provider.AVProvider;
import com.salesforce.android.sos.util.Scale;
import com.salesforce.android.sos.util.Size;

import java.util.Random;

import javax.inject.Inject;

class NetworkTestRunnable implements CaptureRunnable {
    static final int FPS = 20;
    static final int WIDTH = 300;
    static final int HEIGHT = 400;

    /**
     * The fixed seed gives every instance the same sequence of frames.
     */
    private final Random mRandom = new Random(42);
    /**
     * Four bytes per ARGB pixel: 300 * 400 * 4 = 480,000 bytes.
     */
    private final byte[] mBytes = new byte[WIDTH * HEIGHT * 4];
    private final Size mSize = Size.create(WIDTH, HEIGHT);

    private final CaptureData mCaptureData = new CaptureData(mBytes, VideoFormat.ARGB, mSize);

    @Inject
    AVProvider mAVProvider;

    private AVCapturer.CaptureSettings mCaptureSettings;

    private FrameHandler mFrameHandler;

    @Inject
    NetworkTestRunnable() {
    }

    @Override
    public void setup(FrameHandler frameHandler) {
        mFrameHandler = frameHandler;
        mCaptureSettings = mAVProvider.captureSettings();
        mCaptureSettings.setFps(FPS);
        mCaptureSettings.setSize(mSize);
        mCaptureSettings.setFormat(2);
    }

    @Override
    public AVCapturer.CaptureSettings getCaptureSettings() {
        return mCaptureSettings;
    }

    @Override
    public void run() {
        // The same array and CaptureData object are reused, so each call rewrites the previous
        // frame's contents in place.
        mRandom.nextBytes(mBytes);
        mFrameHandler.frameReady(mCaptureData);
    }

    @Override
    public void setScaledWindowSize(Scale scale, Size scaledWindowSize, int statusBarHeight, int orientation) {
        // Do Nothing
    }

    @Override
    public int getVideoType() {
        return 2;
    }
}
