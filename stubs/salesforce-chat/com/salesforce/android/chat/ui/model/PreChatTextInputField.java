// Stands in for the Salesforce Chat SDK's PreChatTextInputField (com.salesforce.android.chat.ui.model), which is
// not served: a pre-chat value the visitor types in.
package com.salesforce.android.chat.ui.model;

import com.salesforce.android.chat.core.model.ChatUserData;

public class PreChatTextInputField extends ChatUserData {
    private final String displayLabel;
    private final boolean required;

    PreChatTextInputField(String agentLabel, String displayLabel, boolean required) {
        super(agentLabel, null, true, new String[0]);
        this.displayLabel = displayLabel;
        this.required = required;
    }

    public static class Builder {
        private boolean required;

        public Builder required(boolean required) {
            this.required = required;
            return this;
        }

        public PreChatTextInputField build(String agentLabel, String displayLabel) {
            return new PreChatTextInputField(agentLabel, displayLabel, required);
        }
    }
}
