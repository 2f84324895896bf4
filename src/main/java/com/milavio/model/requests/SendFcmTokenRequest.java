/*
 * Gson body of the anonymous registration route: the versions, push token, app id, accounts list,
 * locale fields and nested device object, each under its snake_case key.
 */
package com.milavio.model.requests;

import com.google.gson.annotations.SerializedName;
import com.milavio.model.common.DeviceModel;

import java.util.ArrayList;

/** The anonymous registration of a device with its push token and hashed accounts. */
public class SendFcmTokenRequest {

    @SerializedName("app_version")
    private final String appVersion;
    @SerializedName("os_version")
    private final String osVersion;
    @SerializedName("fcm_token")
    private final String fcmToken;
    @SerializedName("app_id")
    private final int applicationId;
    /**
     * The list is stored as passed and not copied, so changes the caller makes before
     * serialization appear in the JSON array. A null list is left out by default Gson.
     */
    @SerializedName("accounts")
    private final ArrayList<String> accounts;
    @SerializedName("country_code")
    private final String countryCode;
    @SerializedName("language")
    private final String language;
    @SerializedName("device")
    private final DeviceModel device;

    public SendFcmTokenRequest(String appVersion, String osVersion, String fcmToken, int applicationId,
                               ArrayList<String> accounts, String countryCode, String language, DeviceModel device) {
        this.appVersion = appVersion;
        this.osVersion = osVersion;
        this.fcmToken = fcmToken;
        this.applicationId = applicationId;
        this.accounts = accounts;
        this.countryCode = countryCode;
        this.language = language;
        this.device = device;
    }
}
