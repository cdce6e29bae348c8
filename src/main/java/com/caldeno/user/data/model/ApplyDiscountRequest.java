/*
 * Posted by CaldenoService.applyDiscount. Gson leaves the discount key out until setDiscount has
 * been called.
 */
package com.caldeno.user.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Request body of the form {"discount": {"amount": "..."}}.
 */
public class ApplyDiscountRequest {

    @SerializedName("discount")
    @Expose
    private Discount discount;

    public void setDiscount(Discount discount) {
        this.discount = discount;
    }
}
