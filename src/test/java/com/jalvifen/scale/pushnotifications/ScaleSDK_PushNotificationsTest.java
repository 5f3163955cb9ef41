/*
 * Checks that presenting a local notification posts it on a default channel, and that tapping it
 * would reopen the game activity with the payload's data as extras. The game is launched first, so
 * that a NotificationManager and an activity exist. Then two notifications are posted: one with a
 * JSON payload and one whose payload is not JSON. Both are read back from Robolectric's shadow
 * NotificationManager. tapIntent unwraps each notification's PendingIntent so the test can inspect
 * the Intent without firing it.
 */
package com.jalvifen.scale.pushnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Host.launchGame;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.Sysatec.ChaosRoad.R;
import com.Sysatec.ChaosRoad.UnityPlayerActivityOverride;

import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScaleSDK_PushNotificationsTest {

    /**
     * Robolectric's shadow PendingIntent keeps the Intent it was built from, so this returns what
     * a tap would launch.
     */
    private static Intent tapIntent(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void presentPostsANotificationThatOpensTheGameWithItsData() {
        Activity game = launchGame();
        NotificationManager manager = game.getSystemService(NotificationManager.class);
        assertTrue(ScaleSDK_PushNotifications._areNotificationsEnabled());

        ScaleSDK_PushNotifications._presentNotification("Sale", "Coins are half price", "{\"campaign\":\"c7\",\"count\":3}");
        // A payload that doesn't parse as JSON must still post a notification, just without data
        // extras (see the malformed check below).
        ScaleSDK_PushNotifications._presentNotification("Again", "Second", "not json");

        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(2, posted.size());
        Notification first = posted.get(0);
        assertEquals("jalvifen_scale_default_notification_channel", first.getChannelId());
        assertEquals("General", manager.getNotificationChannel(first.getChannelId()).getName().toString());
        assertEquals("Coins are half price", first.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(R.mipmap.app_icon, first.getSmallIcon().getResId());
        assertTrue((first.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertTrue(shadowOf(first.contentIntent).isImmutable());

        Intent tap = tapIntent(first);
        assertEquals(UnityPlayerActivityOverride.class.getName(), tap.getComponent().getClassName());
        Bundle extras = tap.getExtras();
        // The numeric "count" field is expected to be absent, so only "campaign" is copied from
        // the payload. "from" and "google.message_id" are added beside it.
        assertEquals(new TreeSet<>(List.of("campaign", "from", "google.message_id")), new TreeSet<>(extras.keySet()));
        assertEquals("c7", extras.getString("campaign"));
        assertEquals("nsp_campaign", extras.getString("from"));
        // The message id is the id the notification was posted under, so parsing it back looks up
        // the very same notification.
        assertEquals(first, shadowOf(manager).getNotification(Integer.parseInt(extras.getString("google.message_id"))));

        Bundle malformed = tapIntent(posted.get(1)).getExtras();
        assertEquals(new TreeSet<>(List.of("from", "google.message_id")), new TreeSet<>(malformed.keySet()));
        // Each post gets its own id, so two notifications never share a message id.
        assertNotEquals(extras.getString("google.message_id"), malformed.getString("google.message_id"));
    }
}
