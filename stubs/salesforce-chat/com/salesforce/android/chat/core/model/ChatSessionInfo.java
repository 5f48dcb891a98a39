// Stands in for the Salesforce Chat SDK's ChatSessionInfo (com.salesforce.android.chat.core.model), which is not
// served: who the visitor of a chat session is.
package com.salesforce.android.chat.core.model;

public class ChatSessionInfo {
    private final String visitorId;

    public ChatSessionInfo(String visitorId) {
        this.visitorId = visitorId;
    }

    public String getVisitorId() {
        return visitorId;
    }
}
