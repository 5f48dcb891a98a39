// Stands in for the Salesforce Chat SDK's AvailabilityState (com.salesforce.android.chat.core.model), which is not
// served: the answer of an agent availability check.
package com.salesforce.android.chat.core.model;

public class AvailabilityState {
    public enum Status { AgentsAvailable, NoAgentsAvailable, Unknown }

    private final Status status;

    public AvailabilityState(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
