/*
 * Gson model wrapping a MembershipData object stored under the JSON key "RESPONSE DATA", a key
 * with a space that only @SerializedName can map to a field. toString embeds the wrapped object's
 * own text, or null when it is absent.
 */
package com.caldeno.user.data.model;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class MembershipResponse {

    @SerializedName("RESPONSE DATA")
    private MembershipData responseData;

    public void setResponseData(MembershipData responseData) {
        this.responseData = responseData;
    }

    public MembershipData getResponseData() {
        return responseData;
    }

    @Override
    public String toString() {
        return
                "MembershipResponse{" +
                        "rESPONSE DATA = '" + responseData + '\'' +
                        "}";
    }
}
