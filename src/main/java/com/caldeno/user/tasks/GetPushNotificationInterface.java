/*
 * Callback GetPushNotificationTask calls with the device registration response body or null.
 */
package com.caldeno.user.tasks;

public interface GetPushNotificationInterface {
    void GetPushNotificationResponseFinish(String response);
}
