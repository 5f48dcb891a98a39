// Stands in for the Salesforce Chat SDK's ChatUIClient (com.salesforce.android.chat.ui), which is not served.
// No agent console is reached: a started session takes its pre-chat data as submitted, gets a visitor id and tells
// the listeners on the main thread; it shows no chat screen.
package com.salesforce.android.chat.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.salesforce.android.chat.core.SessionInfoListener;
import com.salesforce.android.chat.core.model.ChatSessionInfo;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChatUIClient {
    private final ChatUIConfiguration configuration;
    private final List<PreChatUIListener> preChatUIListeners = new CopyOnWriteArrayList<>();
    private final List<SessionInfoListener> sessionInfoListeners = new CopyOnWriteArrayList<>();

    ChatUIClient(ChatUIConfiguration configuration) {
        this.configuration = configuration;
    }

    public void startChatSession(Activity activity) {
        final ChatSessionInfo session = new ChatSessionInfo(UUID.randomUUID().toString());
        Log.i("ChatUIClient", "chat session " + session.getVisitorId() + " started");
        // Listeners added right after this call are told too.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (PreChatUIListener listener : preChatUIListeners) {
                    listener.onPreChatSubmitted();
                }
                for (SessionInfoListener listener : sessionInfoListeners) {
                    listener.onSessionInfoReceived(session);
                }
            }
        });
    }

    public void addPreChatUIListener(PreChatUIListener listener) {
        preChatUIListeners.add(listener);
    }

    public void addSessionInfoListener(SessionInfoListener listener) {
        sessionInfoListeners.add(listener);
    }
}
