package com.milavio.data;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.milavio.R;

/**
 * An error the backend reports (its JSON error body), or one made on the device.
 * Codes 1001 and 1002 are about the e-mail address.
 */
public class SimplerError {

    public static final int EMAIL_ALREADY_REGISTERED = 1001;
    public static final int EMAIL_NOT_FOUND = 1002;

    @SerializedName("error_code")
    private int errorCode;
    @SerializedName("message")
    private String message;

    public SimplerError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    /** The message to show: the server's text, else a generic one. */
    public String getUserMessage(Context context) {
        if (message != null && !message.trim().isEmpty()) return message;
        return context.getString(R.string.Something_went_wrong);
    }
}
