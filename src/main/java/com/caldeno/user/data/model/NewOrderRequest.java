/*
 * Gson request body that nests an OrderRequest under the top-level key "order", so serializing it
 * yields an object of the form {"order": {...}}.
 */
package com.caldeno.user.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NewOrderRequest {

    @SerializedName("order")
    @Expose
    private OrderRequest order;

    /**
     *
     * @return
     * The order
     */
    public OrderRequest getOrder() {
        return order;
    }

    /**
     *
     * @param order
     * The order
     */
    public void setOrder(OrderRequest order) {
        this.order = order;
    }

}
