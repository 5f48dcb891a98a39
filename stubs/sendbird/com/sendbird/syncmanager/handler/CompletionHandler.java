// Stand-in for the Sendbird SyncManager, written from the app's calls: the end of a call.
package com.sendbird.syncmanager.handler;

import com.sendbird.android.SendBirdException;

public interface CompletionHandler {
    void onCompleted(SendBirdException e);
}
