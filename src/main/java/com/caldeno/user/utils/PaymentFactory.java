/*
 * Decides whether payments go through the Spreedly gateway: a set override returns the given flag,
 * otherwise the device country decides.
 */
package com.caldeno.user.utils;

import android.content.Context;

public class PaymentFactory {

    public static boolean isSpreedly(Context context, Boolean universalGateway, Boolean isOverrideSet) {

        if (isOverrideSet) return universalGateway;

        String countryCode = LocationFactory.getCountry(context);

        // Country codes MX, CO and BR select the gateway; any other code, such as US, ends at
        // false.
        if(countryCode.equals("MX") || countryCode.equals("CO") || countryCode.equals("BR"))
            return true;

        if("US".equals("CO") || "US".equals("BR") || "US".equals("MX"))
            return true;

        return false;

    }
}
