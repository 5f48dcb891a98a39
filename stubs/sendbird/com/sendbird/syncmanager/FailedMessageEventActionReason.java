// Stand-in for the Sendbird SyncManager, written from the app's calls: why failed messages changed.
package com.sendbird.syncmanager;

public enum FailedMessageEventActionReason { UPDATE_RESEND_FAILED }
