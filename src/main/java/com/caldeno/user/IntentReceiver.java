/*
 * Receives Firebase Cloud Messaging messages and turns their data payload into an order-status
 * update. onMessageReceived hands a non-empty data map to onPushReceived. That method reads an
 * order id from the JSON in the "info" entry, saves it in preferences under "order_status" and
 * sends it in a local "order_status_event" broadcast. When an "alert" entry is present, it also
 * posts a notification that opens OrderStatus.
 */
package com.caldeno.user;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.caldeno.user.accountSettings.OrderStatus;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IntentReceiver extends FirebaseMessagingService {

    private static String TAG = "MIO";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "onMessageReceived");
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            onPushReceived(this, remoteMessage.getData());
        }

        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onPushReceived(Context context, Map<String, String> data) {
        NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

        Intent intentEvents = new Intent(context, OrderStatus.class);
        // NEW_TASK is required to start an activity from a service context; CLEAR_TOP drops any
        // activities stacked above an existing OrderStatus.
        intentEvents.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 and flags 0 mean a matching existing PendingIntent is returned unchanged
        // instead of a new one.
        PendingIntent activity = PendingIntent.getActivity(context, 0, intentEvents, 0);


        String reason = data.get("info");

        String alert = data.get("alert");

        if (reason != null) {
            Log.i(TAG, "reason: " + reason);
        }
        if (alert != null) {
            Log.i(TAG, "alert: " + alert);
        }

        // This stays null when "info" is missing or does not hold an order id.
        String orderId = null;
        try {
            // With info {"order":{"id":57}}, orderId becomes "57"; a missing info entry is parsed
            // as "{}", so getJSONObject throws and orderId stays null.
            JSONObject info = new JSONObject(reason == null ? "{}" : reason);
            JSONObject order = info.getJSONObject("order");
            orderId = order.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        PreferenceUtilities pf = new PreferenceUtilities();
        // The id is written and broadcast even when it is null, so readers of "order_status" must
        // handle null.
        pf.writeKeyValue(context, orderId, "order_status");
        Intent intent = new Intent("order_status_event");
        // Receivers registered with LocalBroadcastManager for "order_status_event" get the id
        // under the "order_status" extra.
        intent.putExtra("order_status", orderId);

        Log.i(TAG, "orderId: " + orderId);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        if (alert != null) {
            Notification notification = null;
            // setColor exists only from Lollipop on, which is why the builders are split on this
            // check.
            boolean usesLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

            if (usesLollipop) {
                // From Android O a notification needs a channel, so "general_id" is created first
                // (creating an existing channel again changes nothing).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    manager.createNotificationChannel(new NotificationChannel("general_id",
                            context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
                    notification = new Notification.Builder(context, "general_id")
                            .setContentTitle(context.getString(R.string.app_name))
                            .setContentText(alert)
                            .setAutoCancel(true)
                            .setColor(context.getResources().getColor(R.color.colorPrimary))
                            .setSmallIcon(R.drawable.logo)
                            .setContentIntent(activity).build();
                } else {
                    notification = new Notification.Builder(context)
                            .setContentTitle(context.getString(R.string.app_name))
                            .setContentText(alert)
                            .setAutoCancel(true)
                            .setColor(context.getResources().getColor(R.color.colorPrimary))
                            .setSmallIcon(R.drawable.logo)
                            .setContentIntent(activity).build();
                }

            } else {

                // Pre-Lollipop builder: identical except for the missing accent color.
                notification = new Notification.Builder(context)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(alert)
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.logo)
                        .setContentIntent(activity).build();
            }
            Log.i(TAG, "send alert");
            // The fixed id 1 means each new alert replaces the previous notification rather than
            // adding another.
            manager.notify(1, notification);
        }

    }
}
