/*
 * Turns connection callbacks from an AV session into events on the EventBus, using a countdown
 * timer to tell a returning connection apart from a fresh one. When a connection is destroyed,
 * AgentLeftTimer is started and a Destroyed event is posted. A connection created while the timer
 * is still held cancels it and posts Reconnected instead of Created. If the countdown ends first,
 * the timer posts TimedOut. The timer field is the state shared by the callbacks, and cleanup
 * cancels it so no TimedOut follows teardown.
 */
package com.salesforce.android.sos.av;

import android.os.CountDownTimer;

import com.salesforce.android.service.common.utilities.logging.ServiceLogger;
import com.salesforce.android.service.common.utilities.logging.ServiceLogging;
import com.salesforce.android.sos.api.SosConfiguration;
import com.salesforce.android.sos.provider.AVConnection;
import com.salesforce.android.sos.provider.AVSession;

import de.greenrobot.event.EventBus;

import javax.inject.Inject;

public class AVConnectionListener implements AVSession.ConnectionListener {
    private static final ServiceLogger log = ServiceLogging.getLogger(AVConnectionListener.class);

    // Default agent-gone timeout; Destroyed reports the timer's configured timeout instead
    public static final long DEFAULT_AGENT_GONE_TIMEOUT = 30000L;

    @Inject EventBus mBus;
    @Inject AgentLeftTimer mAgentLeftTimer;

    @Inject
    public AVConnectionListener() {}

    @Override
    public void onConnectionCreated(AVSession session, AVConnection connection) {
        // An active timer means a connection came back before the timeout expired.
        if (mAgentLeftTimer.isTimerActive()) {
            log.debug("connection reconnected");
            mAgentLeftTimer.cancel();
            mBus.post(new AVConnectionEvent.Reconnected(session, connection));
        } else {
            log.debug("connection created");
            mBus.post(new AVConnectionEvent.Created(session, connection));
        }
    }

    @Override
    public void onConnectionDestroyed(AVSession session, AVConnection connection) {
        log.debug("connection destroyed");
        // start cancels any earlier timer first, so a second destroy restarts the countdown rather
        // than leaving two timers running.
        mAgentLeftTimer.start(mBus, session, connection);
        // mTimeout is private to the nested class but readable here because both live in the same
        // outer class.
        mBus.post(new AVConnectionEvent.Destroyed(session, connection, mAgentLeftTimer.mTimeout));
    }

    public void cleanup() {
        mAgentLeftTimer.cancel();
    }

    /**
     * Holds at most one CountDownTimer, with null meaning none has been started since the last
     * cancel.
     */
    public static class AgentLeftTimer {
        private final long mTimeout;
        private CountDownTimer mTimer = null;

        @Inject
        AgentLeftTimer(SosConfiguration configuration) {
            // CountDownTimer takes milliseconds, so this configuration value is used as a
            // millisecond count.
            mTimeout = configuration.getEndSessionTimeout();
        }

        public void start(final EventBus bus, final AVSession session, final AVConnection connection) {
            cancel();
            // Interval equals total duration, so ticks carry no work and only onFinish matters,
            // firing once after mTimeout.
            mTimer = new CountDownTimer(mTimeout, mTimeout) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // no-op
                }

                @Override
                public void onFinish() {
                    log.debug("Agent has timed out.");
                    bus.post(new AVConnectionEvent.TimedOut(session, connection, mTimeout));
                }
            };
            mTimer.start();
        }

        public void cancel() {
            if (isTimerActive()) {
                mTimer.cancel();
                // Clearing the field is what makes isTimerActive report false afterwards and lets
                // onConnectionCreated post Created rather than Reconnected.
                mTimer = null;
            }
        }

        /**
         * Reports whether start has run without a later cancel, not whether the countdown has
         * finished.
         */
        public boolean isTimerActive() {
            return mTimer != null;
        }
    }
}
