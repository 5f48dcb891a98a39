/*
 * Holds the single AV session for the service: it creates and connects the session when
 * ClientEvent.Created arrives, and wires it to listeners that report session, reconnection,
 * connection and stream changes on the EventBus. It remembers the subscriber from
 * AVSubscriberEvent.Connected so that on AV_CLEANUP it can unsubscribe before disconnecting.
 * AVPublisherManager reads getSession to publish into this session. Events reach it only after
 * setup has registered it on the bus.
 */
package com.salesforce.android.sos.av;

import android.content.Context;

import com.salesforce.android.service.common.utilities.logging.ServiceLogger;
import com.salesforce.android.service.common.utilities.logging.ServiceLogging;
import com.salesforce.android.sos.client.ClientEvent;
import com.salesforce.android.sos.client.OpenTokConfig;
import com.salesforce.android.sos.component.Component;
import com.salesforce.android.sos.lifecycle.LifecycleEvent;
import com.salesforce.android.sos.lifecycle.LifecycleState;
import com.salesforce.android.sos.provider.AVProvider;
import com.salesforce.android.sos.provider.AVSession;
import com.salesforce.android.sos.provider.AVSubscriber;

import de.greenrobot.event.EventBus;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AVSessionManager implements Component {
    private static final ServiceLogger log = ServiceLogging.getLogger(AVSessionManager.class);

    @Inject EventBus mBus;
    @Inject Context mContext;
    @Inject AVConnectionListener mConnectionListener;
    @Inject AVProvider mProvider;

    private AVSession mSession;
    private AVSubscriber mSubscriber;

    @Inject
    AVSessionManager() { }

    public AVSession getSession() {
        return mSession;
    }

    @Override
    public void setup() {
        mBus.register(this);
    }

    @Override
    public void teardown() {
        mBus.unregister(this);
    }

    public void onEvent(final LifecycleEvent.NewState event) {
        if (event.getState().equals(LifecycleState.AV_CLEANUP)) {
            destroyAVSession();
        }
    }

    public void onEvent(final ClientEvent.Created event) {
        createAVSession(event.getOpenTokConfig());
    }

    public void onEvent(final AVSessionEvent.Disconnected event) {
        // Identity comparison means a disconnect reported for an older session does not clear a
        // newer one.
        if (event.getSession() == mSession) {
            mSession = null;
        }
    }

    public void onEvent(AVSubscriberEvent.Connected event) {
        mSubscriber = event.getSubscriber();
    }

    private void createAVSession(OpenTokConfig openTokConfig) {
        // While a session exists, further Created events are ignored and the first configuration
        // stays in use.
        if (mSession != null) return;

        log.trace("Creating AV session {}", openTokConfig.getSessionId());
        mSession = mProvider.session(mContext.getApplicationContext(),
                openTokConfig.getApiKey(), openTokConfig.getSessionId());
        // All listeners are attached before connect is called, so callbacks raised while
        // connecting have somewhere to go.
        mSession.setSessionListener(new AVSessionListener(mBus));
        mSession.setReconnectionListener(new AVReconnectionListener(mBus));
        mSession.setConnectionListener(mConnectionListener);
        mSession.setStreamListener(new AVStreamListener(mBus));
        mSession.connect(openTokConfig.getToken());
    }

    private void destroyAVSession() {
        // The agent-left timer is cancelled even when no session exists, so no TimedOut event is
        // posted after cleanup.
        mConnectionListener.cleanup();
        if (mSession != null) {
            if (mSubscriber != null) {
                mSession.unsubscribe(mSubscriber);
            }
            // Detaching first means connection callbacks raised during the disconnect no longer
            // reach mConnectionListener, whose timer was just cancelled.
            mSession.setConnectionListener(null);
            // A failing disconnect is only logged; the session reference is still dropped below,
            // so the next Created event can build a new one.
            try {
                mSession.disconnect();
            } catch (final Exception ex) {
                log.error("Unable to cleanly disconnect AV session", ex);
            }
            mSession = null;
        }
    }
}
