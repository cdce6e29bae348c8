/*
 * Feeds Firebase RemoteMessages straight into IntentReceiver.onMessageReceived and checks what
 * each kind of push produces. With an alert, a notification with id 1 is posted on channel
 * "general_id" and the order id is saved under "order_status"; tapping it opens OrderStatus.
 * Without an alert, only a local "order_status_event" broadcast goes out. An alert without order
 * info still notifies. push builds the data map in the shape the receiver reads, and leaves out
 * any key whose argument is null.
 */
package com.caldeno.user;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.caldeno.user.accountSettings.OrderStatus;
import com.caldeno.user.orders.OrderHistoryTest;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Push messages: the notification that opens Order status, and the refresh of an open Order status. */
@RunWith(RobolectricTestRunner.class)
public class IntentReceiverTest extends TestSupport {

    private static void push(String orderId, String alert) {
        Map<String, String> data = new HashMap<>();
        if (orderId != null) {
            // For example, id 1001 gives {"order":{"id":"1001"}}.
            data.put("info", "{\"order\":{\"id\":\"" + orderId + "\"}}");
        }
        if (alert != null) {
            data.put("alert", alert);
        }
        // setupService builds the service through its lifecycle; the message is then handed over
        // directly, bypassing Firebase delivery.
        Robolectric.setupService(IntentReceiver.class).onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void pushNotifiesAndOpensOrderStatus() throws Exception {
        // A real order is placed so that OrderStatus later has an open order to show.
        JSONObject order = OrderHistoryTest.placeOrder(signInAda(), null);
        String id = order.getString("id");

        push(id, "Your order was received");
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel must have been created, because the notification below is posted on it.
        assertNotNull(manager.getNotificationChannel("general_id"));
        // 1 is the id under which the receiver posts its notification.
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("general_id", notification.getChannelId());
        assertEquals("Your order was received", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(id, new PreferenceUtilities().readKeyValue(RuntimeEnvironment.getApplication(), "order_status"));

        // Tapping the notification opens Order status, which shows the open order.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // The pending intent behind the notification targets OrderStatus.
        assertEquals(OrderStatus.class.getName(), tap.getComponent().getClassName());
        OrderStatus status = Robolectric.buildActivity(OrderStatus.class, tap).setup().get();
        View orderView = status.findViewById(R.id.orderView);
        // orderView turns visible only once the order has loaded.
        waitUntil(() -> orderView.getVisibility() == View.VISIBLE);
    }

    @Test
    public void pushWithoutAlertOnlyBroadcasts() throws Exception {
        // A one-element array lets the anonymous receiver hand its result back to the test.
        String[] received = new String[1];
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received[0] = intent.getStringExtra("order_status");
            }
        }, new IntentFilter("order_status_event"));
        // No alert: the order id should arrive only as the broadcast's "order_status" extra.
        push("1001", null);
        waitUntil(() -> "1001".equals(received[0]));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Zero posted notifications proves the alert-less push stayed silent.
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void pushWithAnAlertAndNoInfoStillNotifies() throws Exception {
        // No "info" key, so there is no order id, yet a notification is still expected.
        push(null, "Your table is ready");
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Your table is ready", shadowOf(manager).getNotification(1).extras.getString(Notification.EXTRA_TEXT));
    }
}
