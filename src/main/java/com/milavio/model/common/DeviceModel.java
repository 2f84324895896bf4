/*
 * Immutable value that Gson serializes as the device object nested in login and
 * anonymous-registration requests. Each field maps to the snake_case key in its SerializedName.
 */
package com.milavio.model.common;

import com.google.gson.annotations.SerializedName;

/** The device a request comes from, as the backend records it. */
public class DeviceModel {

    @SerializedName("os")
    private final String os;
    @SerializedName("unique_id")
    private final String uniqueId;
    @SerializedName("brand")
    private final String brand;
    @SerializedName("model")
    private final String model;

    public DeviceModel(String os, String uniqueId, String brand, String model) {
        this.os = os;
        this.uniqueId = uniqueId;
        this.brand = brand;
        this.model = model;
    }
}
