// Stands in for the Salesforce Chat SDK's SessionInfoListener (com.salesforce.android.chat.core), which is not served.
package com.salesforce.android.chat.core;

import com.salesforce.android.chat.core.model.ChatSessionInfo;

public interface SessionInfoListener {
    void onSessionInfoReceived(ChatSessionInfo sessionInfo);
}
