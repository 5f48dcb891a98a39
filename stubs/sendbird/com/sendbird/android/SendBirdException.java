// Stand-in for the Sendbird Chat SDK v3, written from the app's calls: the error of a chat call.
package com.sendbird.android;

public class SendBirdException extends Exception {
    static final int ERR_INVALID_PARAMETER = 400111;
    static final int ERR_NOT_AUTHORIZED = 400108;
    static final int ERR_NOT_FOUND = 400201;
    static final int ERR_INVALID_ACCESS_TOKEN = 400302;
    static final int ERR_CONNECTION_REQUIRED = 800101;
    static final int ERR_NOT_INITIALIZED = 800100;
    static final int ERR_FILE_UPLOAD = 800240;

    private final int code;

    public SendBirdException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
