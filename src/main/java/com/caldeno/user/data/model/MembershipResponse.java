package com.caldeno.user.data.model;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class MembershipResponse {

    /**
     * The JSON key contains a space, so this field binds only through its SerializedName.
     */
    @SerializedName("RESPONSE DATA")
    private RESPONSEDATA rESPONSEDATA;

    public void setRESPONSEDATA(RESPONSEDATA rESPONSEDATA) {
        this.rESPONSEDATA = rESPONSEDATA;
    }

    public RESPONSEDATA getRESPONSEDATA() {
        return rESPONSEDATA;
    }

    @Override
    public String toString() {
        return
                "MembershipResponse{" +
                        "rESPONSE DATA = '" + rESPONSEDATA + '\'' +
                        "}";
    }
}
