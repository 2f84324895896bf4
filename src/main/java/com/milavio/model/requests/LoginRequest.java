/*
 * Gson body of the login route: the registration type, social token and auth code, app and OS
 * versions, app id, country, language and a nested device object, each under its snake_case key.
 */
package com.milavio.model.requests;

import com.google.gson.annotations.SerializedName;
import com.milavio.model.common.DeviceModel;

/** A sign-in by registration type (0 anonymous/email, 1 Facebook, 2 Google) with the social token. */
public class LoginRequest {

    @SerializedName("registration_type")
    private final int registrationType;
    @SerializedName("app_version")
    private final String appVersion;
    @SerializedName("os_version")
    private final String osVersion;
    @SerializedName("token")
    private final String token;
    /**
     * GsonConverterFactory.create() uses a default Gson, which omits null fields, so a null token
     * or auth code drops its key from the body.
     */
    @SerializedName("auth_code")
    private final String authCode;
    @SerializedName("app_id")
    private final int applicationId;
    @SerializedName("country_code")
    private final String countryCode;
    @SerializedName("language")
    private final String language;
    @SerializedName("device")
    private final DeviceModel device;

    public LoginRequest(int registrationType, String appVersion, String osVersion, String token, String authCode,
                        int applicationId, String countryCode, String language, DeviceModel device) {
        this.registrationType = registrationType;
        this.appVersion = appVersion;
        this.osVersion = osVersion;
        this.token = token;
        this.authCode = authCode;
        this.applicationId = applicationId;
        this.countryCode = countryCode;
        this.language = language;
        this.device = device;
    }
}
