/*
 * Builds a subscriber for the agent's incoming stream and subscribes it to the session once the
 * lifecycle is JOINING. Three inputs (stream received, lifecycle change and subscriber error) all
 * end in subscribeIfReady, so the subscription happens on whichever of them completes the
 * conditions last. mAlreadySubscribed keeps the same subscriber from being subscribed twice and is
 * cleared on stream drop or error so a later attempt can succeed. Audio reception follows the
 * configuration and is switched off while the lifecycle is in HOLD.
 */
package com.salesforce.android.sos.av;

import android.content.Context;

import com.salesforce.android.sos.api.SosConfiguration;
import com.salesforce.android.sos.component.Component;
import com.salesforce.android.sos.lifecycle.Lifecycle;
import com.salesforce.android.sos.lifecycle.LifecycleEvent;
import com.salesforce.android.sos.lifecycle.LifecycleState;
import com.salesforce.android.sos.provider.AVProvider;
import com.salesforce.android.sos.provider.AVRenderer;
import com.salesforce.android.sos.provider.AVSession;
import com.salesforce.android.sos.provider.AVSubscriber;
import com.salesforce.android.sos.ui.RenderManager;

import de.greenrobot.event.EventBus;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AVSubscriberManager implements Component {
    @Inject EventBus mBus;
    @Inject Lifecycle mLifecycle;
    @Inject SosConfiguration mConfiguration;
    @Inject Context mContext;
    @Inject AVSubscriberListener mSubscriberListener;
    @Inject
    AVVideoListener mVideoListener;
    @Inject
    AVAudioLevelListener mAudioLevelListener;

    AVProvider mProvider;

    private AVSession mSession;
    private AVSubscriber mSubscriber;
    private boolean mAlreadySubscribed = false;
    private AVRenderer mAVRenderer;

    @Inject
    AVSubscriberManager(AVProvider provider, RenderManager renderManager) {
        mProvider = provider;
        // The renderer is built once here and handed to every subscriber created later.
        mAVRenderer = mProvider.renderer(renderManager);
    }

    public AVSubscriber getSubscriber() {
        return mSubscriber;
    }

    @Override
    public void setup() {
        mBus.register(this);
    }

    @Override
    public void teardown() {
        mBus.unregister(this);
    }

    private void subscribeIfReady() {
        // Example: a stream received in WAITING only stores the subscriber; the later NewState
        // event for JOINING then performs the subscribe.
        if(mLifecycle.getCurrentState() == LifecycleState.JOINING
                && mSession != null
                && mSubscriber != null
                && !mAlreadySubscribed) {
            mSession.subscribe(mSubscriber);
            mAlreadySubscribed = true;
        }
    }

    public void onEvent(AVSessionEvent.StreamReceived event) {
        // When configuration disallows agent publishing, incoming streams are ignored and nothing
        // is ever subscribed.
        if (mConfiguration.isAgentPublish()) {
            mSubscriber = mProvider.subscriber(
                    mContext.getApplicationContext(), event.getStream());
            mSubscriber.setStyle("STYLE_VIDEO_SCALE", "STYLE_VIDEO_FILL");
            mSubscriber.setSubscribeToAudio(mConfiguration.isAudioAllowed());

            mSubscriber.setAudioLevelListener(mAudioLevelListener);
            mSubscriber.setSubscriberListener(mSubscriberListener);
            mSubscriber.setVideoListener(mVideoListener);

            mSubscriber.setRenderer(mAVRenderer);
            mSession = event.getSession();
            subscribeIfReady();
        }
    }

    public void onEvent(AVSessionEvent.StreamDropped event) {
        // Only a drop of the stream this subscriber is bound to clears it; drops of other streams
        // leave state untouched.
        if (mSubscriber != null && event.getStream().equals(mSubscriber.getStream())) {
            mSubscriber.destroy();
            mSubscriber = null;
            mAlreadySubscribed = false;
        }
    }

    public void onEvent(AVSubscriberEvent.Error error) {
        // If we encounter an error try to subscribe again.
        mAlreadySubscribed = false;
        // The retry only subscribes if the lifecycle is still JOINING and a session and subscriber
        // are present.
        subscribeIfReady();
    }

    public void onEvent(LifecycleEvent.NewState event) {
        final LifecycleState state = event.getState();
        if (mSubscriber != null) {
            // Audio is muted during HOLD and restored on the next state change when configuration
            // allows it.
            mSubscriber.setSubscribeToAudio(mConfiguration.isAudioAllowed()
                    && state != LifecycleState.HOLD);
        }
        subscribeIfReady();
    }
}
