// Stand-in for the Sendbird Chat SDK v3, written from the app's calls: a user as a member of a group channel.
package com.sendbird.android;

public class Member extends User {
    public enum Role { OPERATOR, NONE }

    Member(String userId) {
        super(userId);
    }

    /** The stand-in has no blocking, so no member is blocked. */
    public boolean isBlockedByMe() {
        return false;
    }
}
