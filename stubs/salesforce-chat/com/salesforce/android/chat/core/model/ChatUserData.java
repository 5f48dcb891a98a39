// Stands in for the Salesforce Chat SDK's ChatUserData (com.salesforce.android.chat.core.model), which is not served:
// one pre-chat value shown to the agent, and the transcript fields it fills.
package com.salesforce.android.chat.core.model;

public class ChatUserData {
    private final String agentLabel;
    private Object value;
    private final boolean displayToAgent;
    private final String[] transcriptFields;

    public ChatUserData(String agentLabel, Object value, boolean displayToAgent, String[] transcriptFields) {
        this.agentLabel = agentLabel;
        this.value = value;
        this.displayToAgent = displayToAgent;
        this.transcriptFields = transcriptFields;
    }
}
