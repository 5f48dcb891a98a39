/*
 * Owns the local publisher: it creates the publisher and publishes it into the current session
 * when the lifecycle enters AV_CONNECTION, and destroys it on AV_CLEANUP. Between those points it
 * switches audio and video publishing on and off from three inputs: lifecycle state, the user's
 * audio toggle, and the video type reported by CaptureCoordinator. Captured frames from the
 * coordinator are passed on to the provider's capturer. publish relies on AVSessionManager already
 * holding a session, so the session must exist before AV_CONNECTION arrives.
 */
package com.salesforce.android.sos.av;

import android.content.Context;

import com.salesforce.android.sos.api.ApiEvent;
import com.salesforce.android.sos.api.SosConfiguration;
import com.salesforce.android.sos.capturer.CaptureCoordinator;
import com.salesforce.android.sos.capturer.CaptureData;
import com.salesforce.android.sos.component.Component;
import com.salesforce.android.sos.lifecycle.Lifecycle;
import com.salesforce.android.sos.lifecycle.LifecycleEvent;
import com.salesforce.android.sos.lifecycle.LifecycleState;
import com.salesforce.android.sos.provider.AVCapturer;
import com.salesforce.android.sos.provider.AVProvider;
import com.salesforce.android.sos.provider.AVPublisher;
import com.salesforce.android.sos.provider.AVSession;

import de.greenrobot.event.EventBus;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AVPublisherManager implements Component, CaptureCoordinator.CaptureDataListener {
    @Inject EventBus mBus;
    @Inject Lifecycle mLifecycle;
    @Inject SosConfiguration mConfiguration;
    @Inject CaptureCoordinator mCaptureCoordinator;
    @Inject AVSessionManager mSessionManager;
    @Inject Context mContext;
    @Inject AVProvider mProvider;
    @Inject AVPublisherListener mPublisherListener;

    AVPublisher mPublisher;
    AVCapturer mCapturer;

    /**
     * Audio counts as user-enabled until an AudioToggled event says otherwise.
     */
    private boolean mAudioEnabledByUser = true;
    /**
     * Stays 0 until the coordinator reports a type; only 1 and 2 are passed to the publisher, and
     * 1 also keeps video on while PAUSED.
     */
    private int mCurrentVideoType;

    @Inject
    AVPublisherManager() { }

    public AVPublisher getPublisher() {
        return mPublisher;
    }

    @Override
    public void setup() {
        mBus.register(this);
        mCaptureCoordinator.setCaptureDataListener(this);
    }

    @Override
    public void teardown() {
        mBus.unregister(this);
        mCaptureCoordinator.setCaptureDataListener(null);
    }

    /**
     * Creation and publishing run before the update calls, so the new publisher gets its audio and
     * video flags in the same event; after cleanup the publisher is null and both updates return
     * early.
     */
    public void onEvent(LifecycleEvent.NewState event) {
        final LifecycleState state = event.getState();
        if(state == LifecycleState.AV_CONNECTION) {
            createPublisher();
            publish();
        } else if (state == LifecycleState.AV_CLEANUP) {
            cleanup();
        }
        updatePublishAudio(state);
        updatePublishVideo(state, mCurrentVideoType);
    }

    public void onEvent(final ApiEvent.AudioToggled event) {
        mAudioEnabledByUser = event.isAudioEnabled();
        // Re-evaluated against the current state, so a toggle takes effect at once but still only
        // turns audio on in CONNECTED or PAUSED.
        updatePublishAudio(mLifecycle.getCurrentState());
    }

    @Override
    public void onVideoTypeChanged(int videoType) {
        mCurrentVideoType = videoType;
        updatePublishVideo(mLifecycle.getCurrentState(), mCurrentVideoType);
    }

    @Override
    public void onFrameCaptured(CaptureData frame) {
        // Frames arriving before createPublisher has built a capturer are dropped.
        if (mCapturer == null) return;
        // Data that is neither byte[] nor int[] is ignored without error.
        if (frame.getData() instanceof byte[]) {
            mCapturer.provideByteArrayFrame((byte[]) frame.getData(),
                    frame.getFormat().toAVFormat(),
                    frame.getDimensions(),
                    frame.getOrientationShift().getValue(),
                    false);
        } else if (frame.getData() instanceof int[]) {
            mCapturer.provideIntArrayFrame((int[]) frame.getData(),
                    frame.getFormat().toAVFormat(),
                    frame.getDimensions(),
                    frame.getOrientationShift().getValue(),
                    false);
        }

    }

    private void createPublisher() {
        mPublisher = mProvider.publisher(mContext.getApplicationContext(), "audioVideo");
        // Any capture already running is stopped before a capturer is built over the coordinator.
        if (mCaptureCoordinator.isCaptureStarted()) {
            mCaptureCoordinator.stopCapture();
        }
        mCapturer = mProvider.capturer(mCaptureCoordinator);
        // The publisher starts silent and dark; the update calls in the NewState handler switch
        // audio and video on as the state allows.
        mPublisher.setPublishVideo(false);
        mPublisher.setPublishAudio(false);
        mPublisher.setAudioFallbackEnabled(false);
        mPublisher.setPublisherListener(mPublisherListener);
        if (mCurrentVideoType == 2 || mCurrentVideoType == 1) {
            mPublisher.setPublisherVideoType(mCurrentVideoType);
        }
        mPublisher.setCapturer(mCapturer);
    }

    private void updatePublishVideo(LifecycleState state, int videoType) {
        if (mPublisher == null) return;
        // Example: PAUSED with videoType 2 gives false, while PAUSED with videoType 1 gives true;
        // CONNECTED gives true for any type.
        boolean publishCamera = state == LifecycleState.WAITING
                || state == LifecycleState.JOINING
                || state == LifecycleState.CONNECTED
                || state == LifecycleState.NETWORK_TEST;
        if (videoType == 1) {
            publishCamera = publishCamera || state == LifecycleState.PAUSED;
        }
        mPublisher.setPublishVideo(publishCamera);
    }

    private void updatePublishAudio(LifecycleState state) {
        if (mPublisher == null) return;
        // All three conditions must hold; CONNECTED with the user's audio on but audio disallowed
        // by configuration still publishes no audio.
        final boolean connectedState = state == LifecycleState.CONNECTED
                || state == LifecycleState.PAUSED;
        mPublisher.setPublishAudio(mAudioEnabledByUser && connectedState
                && mConfiguration.isAudioAllowed());
    }

    private void publish() {
        final AVSession session = mSessionManager.getSession();
        // Reached when no ClientEvent.Created has produced a session yet or the session has
        // already been cleared after a disconnect.
        if (session == null) {
            throw new IllegalStateException("Missing AVSession");
        }
        session.publish(mPublisher);
    }

    private void cleanup() {
        // The null check makes repeated AV_CLEANUP states harmless.
        if (mPublisher != null) {
            mPublisher.destroy();
            mPublisher = null;
        }
    }
}
