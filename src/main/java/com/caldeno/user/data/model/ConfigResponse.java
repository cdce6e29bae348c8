package com.caldeno.user.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Payment service configuration. data is read only when status is "success".
 */
public class ConfigResponse {

    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("data")
    @Expose
    private ConfigData data;

    public String getStatus() {
        return status;
    }

    public ConfigData getData() {
        return data;
    }
}
