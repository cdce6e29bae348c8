/*
 * Top-level Gson model for the add-card response; it exposes the SpreedlyResponseTransaction found
 * under the transaction key, which is null if that key is missing.
 */
package com.caldeno.user.data.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SpreedlyResponseAddCard {

    @SerializedName("transaction")
    @Expose
    private SpreedlyResponseTransaction transaction;

    /**
     *
     * @return
     * The transaction
     */
    public SpreedlyResponseTransaction getTransaction() {
        return transaction;
    }

    /**
     *
     * @param transaction
     * The transaction
     */
    public void setTransaction(SpreedlyResponseTransaction transaction) {
        this.transaction = transaction;
    }

}
