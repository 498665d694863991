package com.belvitec.nowplay.sdk.api;

/**
 * The server's JSON reply to every call. data is gzip + Base64 text that
 * NowplayUtil.DecryptResponse reads.
 */
public class DataResult {
    private int status;
    private String error;
    private String data;
    private String message;
    private String messageType;

    public int getStatus() {
        return status;
    }

    public String getError() {
        return error;
    }

    public String getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public String getMessageType() {
        return messageType;
    }
}
