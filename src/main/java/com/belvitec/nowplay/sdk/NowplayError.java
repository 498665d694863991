package com.belvitec.nowplay.sdk;

/**
 * An error code and its message, handed to every listener's failure callback.
 */
public class NowplayError {
    private int errorCode;
    private String errorMessage;

    public NowplayError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
