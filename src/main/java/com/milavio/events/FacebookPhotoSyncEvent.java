package com.milavio.events;

/** A Facebook photo was downloaded and written into the contact of this name; posted per photo. */
public class FacebookPhotoSyncEvent {

    public final String name;
    public final String imagePath;

    public FacebookPhotoSyncEvent(String name, String imagePath) {
        this.name = name;
        this.imagePath = imagePath;
    }
}
