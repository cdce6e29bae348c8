package com.caldeno.user.utils;

import retrofit2.Retrofit;

/**
 * Holder of the factory that the application hands to the card-entry handler, which keeps it unused.
 */
public final class ChargeCall {

    private ChargeCall() {
    }

    public static class Factory {

        public Factory(Retrofit retrofit) {
        }
    }
}
