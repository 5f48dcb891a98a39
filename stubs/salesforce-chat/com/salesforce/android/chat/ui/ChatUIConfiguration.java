// Stands in for the Salesforce Chat SDK's ChatUIConfiguration (com.salesforce.android.chat.ui), which is not
// served: the chat configuration the chat screens use.
package com.salesforce.android.chat.ui;

import com.salesforce.android.chat.core.ChatConfiguration;

public class ChatUIConfiguration {
    final ChatConfiguration chatConfiguration;

    private ChatUIConfiguration(ChatConfiguration chatConfiguration) {
        this.chatConfiguration = chatConfiguration;
    }

    public static ChatUIConfiguration create(ChatConfiguration chatConfiguration) {
        return new ChatUIConfiguration(chatConfiguration);
    }
}
