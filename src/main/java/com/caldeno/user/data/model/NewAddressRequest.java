/*
 * Posted by CaldenoService.newAddress. The UserAddress set here is serialized with its exposed
 * fields, and Gson leaves out the null ones.
 */
package com.caldeno.user.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Request body of the form {"user_address": {...}}.
 */
public class NewAddressRequest {

    @SerializedName("user_address")
    @Expose
    private UserAddress userAddress;

    public void setUserAddress(UserAddress userAddress) {
        this.userAddress = userAddress;
    }
}
