// Stand-in for the Sendbird SyncManager, written from the app's calls: the end of a message fetch.
package com.sendbird.syncmanager.handler;

import com.sendbird.android.SendBirdException;

public interface FetchCompletionHandler {
    void onCompleted(boolean hasMore, SendBirdException e);
}
