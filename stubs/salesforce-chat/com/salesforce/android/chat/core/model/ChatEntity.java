// Stands in for the Salesforce Chat SDK's ChatEntity (com.salesforce.android.chat.core.model), which is not served:
// a record (Case, Account, ...) that a chat session finds or creates from its fields.
package com.salesforce.android.chat.core.model;

import java.util.ArrayList;
import java.util.List;

/**
 * No value here can be read back, unlike the SDK's ChatEntity, which has getters for its object
 * type, fields and links.
 */
public class ChatEntity {
    private final String salesforceObjectType;
    private final String linkToTranscriptField;
    private final ChatEntity linkedEntity;
    private final String linkedEntityField;
    private final boolean showOnCreate;
    private final List<ChatEntityField> fields;

    private ChatEntity(String salesforceObjectType, Builder builder) {
        this.salesforceObjectType = salesforceObjectType;
        this.linkToTranscriptField = builder.linkToTranscriptField;
        this.linkedEntity = builder.linkedEntity;
        this.linkedEntityField = builder.linkedEntityField;
        this.showOnCreate = builder.showOnCreate;
        this.fields = builder.fields;
    }

    public static class Builder {
        private String linkToTranscriptField;
        private ChatEntity linkedEntity;
        private String linkedEntityField;
        private boolean showOnCreate;
        private final List<ChatEntityField> fields = new ArrayList<>();

        public Builder linkToTranscriptField(String field) { linkToTranscriptField = field; return this; }

        public Builder linkToAnotherSalesforceObject(ChatEntity entity, String field) {
            linkedEntity = entity;
            linkedEntityField = field;
            return this;
        }

        public Builder addChatEntityField(ChatEntityField field) { fields.add(field); return this; }

        public Builder showOnCreate(boolean show) { showOnCreate = show; return this; }

        public ChatEntity build(String salesforceObjectType) {
            return new ChatEntity(salesforceObjectType, this);
        }
    }
}
