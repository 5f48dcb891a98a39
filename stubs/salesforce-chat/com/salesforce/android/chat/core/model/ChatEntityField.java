// Stands in for the Salesforce Chat SDK's ChatEntityField (com.salesforce.android.chat.core.model), which is not
// served: a record field filled from a pre-chat value, and whether it is used to find or to create the record.
package com.salesforce.android.chat.core.model;

public class ChatEntityField {
    private final String fieldName;
    private final ChatUserData chatUserData;
    private final boolean exactMatch;
    private final boolean doCreate;
    private final boolean doFind;

    private ChatEntityField(String fieldName, ChatUserData chatUserData, Builder builder) {
        this.fieldName = fieldName;
        this.chatUserData = chatUserData;
        this.exactMatch = builder.exactMatch;
        this.doCreate = builder.doCreate;
        this.doFind = builder.doFind;
    }

    public static class Builder {
        private boolean exactMatch;
        private boolean doCreate;
        private boolean doFind;

        public Builder isExactMatch(boolean exactMatch) { this.exactMatch = exactMatch; return this; }

        public Builder doCreate(boolean doCreate) { this.doCreate = doCreate; return this; }

        public Builder doFind(boolean doFind) { this.doFind = doFind; return this; }

        public ChatEntityField build(String fieldName, ChatUserData chatUserData) {
            return new ChatEntityField(fieldName, chatUserData, this);
        }
    }
}
