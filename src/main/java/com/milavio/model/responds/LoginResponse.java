/*
 * Reply to login and token conversion, filled by Gson: the session jwt, whether the user has
 * stored data, an error message and a result code. Absent keys read as null, false or 0.
 */
package com.milavio.model.responds;

import com.google.gson.annotations.SerializedName;

public class LoginResponse {

    @SerializedName("jwt")
    private String jwt;
    @SerializedName("is_data_exist")
    private boolean isDataExist;
    @SerializedName("error_message")
    private String errorMessage;
    @SerializedName("result_code")
    private int resultCode;

    public String getJwt() {
        return jwt;
    }

    public boolean isDataExist() {
        return isDataExist;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public int getResultCode() {
        return resultCode;
    }
}
