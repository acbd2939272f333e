/*
 * Sends LocalNotificationReceiver the broadcast that a due alarm delivers and checks what
 * NotificationManager then shows. It checks the title and message taken from the extras and the
 * small icon's resource id. It also checks that a second broadcast with the same NOTIFICATION_ID
 * replaces the first notification rather than adding one.
 */
package jp.co.norvaren.localnotification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationReceiverTest
{
    private static void alarm(Application app, String title, String message, int id)
    {
        // What AlarmManager delivers when a scheduled notification falls due.
        app.sendBroadcast(new Intent(app, LocalNotificationReceiver.class)
                .putExtra("TITLE", title).putExtra("MESSAGE", message).putExtra("NOTIFICATION_ID", id));
        // The broadcast is only delivered when the main looper runs, so the looper is idled before
        // the test reads the notifications.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alarmPostsNotificationAndSameIdReplacesIt()
    {
        Application app = RuntimeEnvironment.getApplication();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

        alarm(app, "Stamina full", "Your stamina is full.", 7);

        Notification shown = notifications.getNotification(7);
        assertEquals("Stamina full", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your stamina is full.", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(0x7f06005f, shown.getSmallIcon().getResId());

        alarm(app, "Event", "A new event has begun.", 7);

        // Still one notification: id 7 was reused, so the second broadcast replaced the first.
        assertEquals(1, notifications.size());
        assertEquals("Event", notifications.getNotification(7).extras.getString(Notification.EXTRA_TITLE));
    }
}
