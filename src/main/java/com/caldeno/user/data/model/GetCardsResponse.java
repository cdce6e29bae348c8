package com.caldeno.user.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Payment service answer carrying the user's cards. data is null when the key is absent.
 */
public class GetCardsResponse {

    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("code")
    @Expose
    private Integer code;
    @SerializedName("data")
    @Expose
    private GetCardsData data;

    public String getStatus() {
        return status;
    }

    public Integer getCode() {
        return code;
    }

    public GetCardsData getData() {
        return data;
    }
}
