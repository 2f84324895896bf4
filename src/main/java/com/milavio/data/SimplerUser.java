package com.milavio.data;

import android.content.Context;

import java.io.File;
import java.io.Serializable;

/**
 * The signed-in user: registration type 0 (anonymous or e-mail), 1 (Facebook) or 2 (Google), the
 * session token the backend issued, and the profile shown in the app. Stored by Paper.
 */
public class SimplerUser implements Serializable {

    private static final String AVATAR_FILE = "user_avatar";

    private String name;
    private String email;
    private int registrationType;
    /** The user's id at its provider (the e-mail address for an e-mail account). */
    private String userId;
    private String token;
    private String authCode;
    private String imageUrl;
    private String avatarPath;

    public SimplerUser() {
    }

    public SimplerUser(Context context, String name, String email, int registrationType, String userId) {
        this.name = name;
        this.email = email;
        this.registrationType = registrationType;
        this.userId = userId;
        this.avatarPath = new File(context.getFilesDir(), AVATAR_FILE).getAbsolutePath();
    }

    public String getFullName() {
        return name;
    }

    public void setFullName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public int getRegistrationType() {
        return registrationType;
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /** The file of the downloaded profile picture, or null while there is none. */
    public String getAvatar() {
        if (avatarPath == null || !new File(avatarPath).isFile()) return null;
        return avatarPath;
    }

    public String getAvatarPath() {
        return avatarPath;
    }
}
