/*
 * Builds the shared Retrofit client once per process, wraps it in a ChargeCall.Factory, and
 * registers a CardEntryBackgroundHandler with CardEntry so card-entry results are passed to that
 * handler with the factory and app resources.
 */
package com.caldeno.user;

import android.app.Application;

import com.caldeno.user.data.remote.CaldenoClient;
import com.caldeno.user.utils.CardEntryBackgroundHandler;
import com.caldeno.user.utils.ChargeCall;

import retrofit2.Retrofit;

import sqip.CardEntry;

public class CaldenoApplication extends Application {

    private ChargeCall.Factory chargeCallFactory;

    @Override
    public void onCreate() {
        super.onCreate();

        Retrofit client = CaldenoClient.getClient(this);
        chargeCallFactory = new ChargeCall.Factory(client);

        CardEntry.setCardNonceBackgroundHandler(
                new CardEntryBackgroundHandler(chargeCallFactory, getResources(), this));
    }
}
