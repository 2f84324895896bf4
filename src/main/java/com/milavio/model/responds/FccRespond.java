/*
 * Gson fills the fields reflectively, so an absent result_code reads as 0 and an absent jwt as
 * null.
 */
package com.milavio.model.responds;

import com.google.gson.annotations.SerializedName;

/** The reply to the anonymous registration. */
public class FccRespond {

    @SerializedName("result_code")
    private int resultCode;
    @SerializedName("jwt")
    private String jwt;

    public int getResultCode() {
        return resultCode;
    }

    public String getJwt() {
        return jwt;
    }
}
