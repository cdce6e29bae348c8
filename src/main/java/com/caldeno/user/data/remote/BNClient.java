/*
 * Each call builds a new client through CaldenoClient.getClient at BN_BASE_URL, with the same
 * headers and main-thread callbacks.
 */
package com.caldeno.user.data.remote;

import android.content.Context;

import com.caldeno.user.Constants;

/**
 * Hands out the membership check service.
 */
public class BNClient {

    public static BNService getBNService(Context context) {
        return CaldenoClient.getClient(context, Constants.BN_BASE_URL).create(BNService.class);
    }
}
