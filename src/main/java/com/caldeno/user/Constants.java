package com.caldeno.user;

/**
 * Preference keys, payment settings and the base URLs of the Retrofit services.
 */
public class Constants {

    // Other files read "user_email" and "user_image" as literals, so these two must keep their values.
    public static final String PREFERENCE_USER_EMAIL = "user_email";
    public static final String PREFERENCE_USER_IMAGE = "user_image";
    public static final String PREFERENCE_USER_NAME = "user_name";
    public static final String PREFERENCE_USER_PHONE = "user_phone";
    public static final String PREFERENCE_USER_UID = "user_uid";
    public static final String PREFERENCE_USER_MEMBERSHIP = "user_membership";

    public static final boolean PAYMENTEZ_IS_TEST_MODE = true;
    public static final String PAYMENTEZ_CLIENT_APP_CODE = "CALDENO-STUB-CLIENT";
    public static final String PAYMENTEZ_CLIENT_APP_KEY = "CALDENO-STUB-KEY";

    public static final String CALDENO_BASE_URL = "https://api.caldeno.example/users/";
    public static final String PAYMENT_BASE_URL = "https://payments.caldeno.example/";
    public static final String SPREEDLY_BASE_URL = "https://vault.caldeno.example/";
    public static final String BN_BASE_URL = "https://membership.caldeno.example/";

    /**
     * Value of the CaldeNo-Package-Name header sent by the Retrofit clients.
     */
    public static final String PACKAGE_NAME_HEADER = "com.caldeno.sampleshop-gcm";
}
