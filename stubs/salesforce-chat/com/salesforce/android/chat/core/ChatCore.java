// Stands in for the Salesforce Chat SDK's ChatCore (com.salesforce.android.chat.core), which is not served.
// No live agent can be reached here: the availability check answers NoAgentsAvailable unless the Java system
// property salesforce.agents.available is "true".
package com.salesforce.android.chat.core;

import com.salesforce.android.chat.core.model.AvailabilityState;
import com.salesforce.android.service.common.utilities.control.Async;

public final class ChatCore {
    public static final String AGENTS_AVAILABLE_PROPERTY = "salesforce.agents.available";

    private ChatCore() {
    }

    public static AgentAvailabilityClient configureAgentAvailability(ChatConfiguration configuration) {
        return new AgentAvailabilityClient(configuration);
    }

    public static class AgentAvailabilityClient {
        private final ChatConfiguration configuration;

        AgentAvailabilityClient(ChatConfiguration configuration) {
            this.configuration = configuration;
        }

        public Async<AvailabilityState> check() {
            Async<AvailabilityState> async = new Async<>();
            boolean available = Boolean.parseBoolean(System.getProperty(AGENTS_AVAILABLE_PROPERTY, "false"));
            async.setResult(new AvailabilityState(available
                    ? AvailabilityState.Status.AgentsAvailable
                    : AvailabilityState.Status.NoAgentsAvailable));
            return async;
        }
    }
}
