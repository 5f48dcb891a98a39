// Stands in for the Salesforce Chat SDK's PreChatPickListField (com.salesforce.android.chat.ui.model), which is
// not served: a pre-chat value the visitor picks from a list of options.
package com.salesforce.android.chat.ui.model;

import com.salesforce.android.chat.core.model.ChatUserData;

import java.util.ArrayList;
import java.util.List;

public class PreChatPickListField extends ChatUserData {
    private final String displayLabel;
    private final boolean required;
    private final List<Option> options;

    PreChatPickListField(String agentLabel, String displayLabel, boolean required, List<Option> options) {
        // Always shown to the agent and mapped to no transcript field, while the SDK's builder can
        // map the field with mapToChatTranscriptFieldName, which this Builder lacks.
        super(agentLabel, null, true, new String[0]);
        this.displayLabel = displayLabel;
        this.required = required;
        this.options = options;
    }

    public static class Option {
        private final String label;
        private final Object value;

        public Option(String label, Object value) {
            this.label = label;
            this.value = value;
        }
    }

    public static class Builder {
        private boolean required;
        private final List<Option> options = new ArrayList<>();

        public Builder required(boolean required) {
            this.required = required;
            return this;
        }

        public Builder addOption(Option option) {
            options.add(option);
            return this;
        }

        public PreChatPickListField build(String agentLabel, String displayLabel) {
            return new PreChatPickListField(agentLabel, displayLabel, required, options);
        }
    }
}
