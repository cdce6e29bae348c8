/*
 * Reports the device's country code in upper case, preferring the mobile network's country and
 * falling back to the configured locale.
 */
package com.caldeno.user.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

public class LocationFactory {

    private final static String TAG = "LocationFactory";

    public static String getCountry(Context mContext) {
        String Country_Short;

        try {
            TelephonyManager m_telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            Country_Short = m_telephonyManager.getNetworkCountryIso().toUpperCase();
        } catch (Exception e) {
            Country_Short = mContext.getResources().getConfiguration().locale.getCountry().toUpperCase();
        }

        return Country_Short;
    }
}
