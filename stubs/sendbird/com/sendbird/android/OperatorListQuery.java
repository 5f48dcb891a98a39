// Stand-in for the Sendbird Chat SDK v3, written from the app's calls: pages through a channel's operators.
package com.sendbird.android;

import java.util.ArrayList;
import java.util.List;

public class OperatorListQuery {

    public interface OperatorListQueryResultHandler {
        void onResult(List<User> operators, SendBirdException e);
    }

    private final BaseChannel channel;
    private int limit = 20;
    private int offset;

    OperatorListQuery(BaseChannel channel) {
        this.channel = channel;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void next(OperatorListQueryResultHandler handler) {
        List<User> page = new ArrayList<>();
        SendBirdException e;
        synchronized (SendBird.LOCK) {
            e = SendBird.requireConnection();
            if (e == null) {
                List<String> ids = channel.operatorIds;
                for (int i = offset; i < ids.size() && page.size() < limit; i++) {
                    page.add(SendBird.user(ids.get(i)));
                }
                offset += page.size();
            }
        }
        final SendBirdException error = e;
        if (handler != null) {
            SendBird.post(() -> handler.onResult(error == null ? page : null, error));
        }
    }
}
