// Stands in for the Salesforce Chat SDK's PreChatUIListener (com.salesforce.android.chat.ui), which is not served.
package com.salesforce.android.chat.ui;

public interface PreChatUIListener {
    void onPreChatCancelled();

    void onPreChatSubmitted();
}
