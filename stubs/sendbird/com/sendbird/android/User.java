// Stand-in for the Sendbird Chat SDK v3, written from the app's calls: a chat user.
package com.sendbird.android;

public class User {
    private final String userId;

    User(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    /** Nobody sets a nickname through the stand-in, so it is empty as for a new user. */
    public String getNickname() {
        return "";
    }
}
