// Stands in for the Salesforce Chat SDK's ChatConfiguration (com.salesforce.android.chat.core), which is not served:
// where a live-agent deployment is and the pre-chat fields and entities a session sends.
package com.salesforce.android.chat.core;

import com.salesforce.android.chat.core.model.ChatEntity;
import com.salesforce.android.chat.core.model.ChatUserData;

import java.util.ArrayList;
import java.util.List;

/**
 * No value here can be read back, unlike the SDK's ChatConfiguration, which has getters such as
 * getOrganizationId and getChatUserData for these fields.
 */
public class ChatConfiguration {
    private final String organizationId;
    private final String buttonId;
    private final String deploymentId;
    private final String liveAgentPod;
    private final List<ChatUserData> chatUserData;
    private final List<ChatEntity> chatEntities;

    private ChatConfiguration(Builder builder) {
        organizationId = builder.organizationId;
        buttonId = builder.buttonId;
        deploymentId = builder.deploymentId;
        liveAgentPod = builder.liveAgentPod;
        chatUserData = builder.chatUserData;
        chatEntities = builder.chatEntities;
    }

    public static class Builder {
        private final String organizationId;
        private final String buttonId;
        private final String deploymentId;
        private final String liveAgentPod;
        private List<ChatUserData> chatUserData = new ArrayList<>();
        private List<ChatEntity> chatEntities = new ArrayList<>();

        public Builder(String organizationId, String buttonId, String deploymentId, String liveAgentPod) {
            this.organizationId = organizationId;
            this.buttonId = buttonId;
            this.deploymentId = deploymentId;
            this.liveAgentPod = liveAgentPod;
        }

        public Builder chatUserData(List<? extends ChatUserData> data) {
            chatUserData = new ArrayList<>(data);
            return this;
        }

        public Builder chatEntities(List<? extends ChatEntity> entities) {
            chatEntities = new ArrayList<>(entities);
            return this;
        }

        public ChatConfiguration build() {
            return new ChatConfiguration(this);
        }
    }
}
