/*
 * Covers push messages, the push token and the daily reminder. push builds MessagingService,
 * delivers a RemoteMessage carrying the given data and returns every notification the shadow
 * NotificationManager holds. Opening a notification is simulated by starting ActivityMain with the
 * intent saved in its PendingIntent. The daily test calls WorkerNotification.doWork directly under
 * a shifted default time zone and restores the zone in finally.
 */
package cz.calnora.eet.uctenkovka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;
import android.widget.CheckBox;

import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.firebase.messaging.RemoteMessage;

import cz.calnora.stub.StubServer;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NotificationTest extends AppHarness {

    private static List<Notification> push(Bundle data) {
        MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));
        return shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void pushedReceiptOpensTheFilledForm() throws Exception {
        // The message value is JSON. Its message field becomes the notification text, and the
        // other fields fill the form when the notification is opened.
        Bundle data = new Bundle();
        data.putString("message", "{\"message\":\"Nová účtenka\",\"fik\":\"\",\"bkp\":\"01234567-89ABCDEF\","
                + "\"datetime\":\"2018-03-07 14:05:09\",\"dic\":\"CZ00006947\",\"amount\":\"123.45\",\"simpleMode\":true}");
        Notification notification = push(data).get(0);
        Thread.sleep(2); // pushes come apart in time, and a notification's id is its time
        data.putString("message", "{\"message\":\"Druhá\",\"fik\":\"b3a09b52-7c87-4014\",\"bkp\":\"\","
                + "\"datetime\":\"2024-03-15 14:30:00\",\"dic\":\"CZ64945880\",\"amount\":\"7\",\"simpleMode\":false}");
        List<Notification> shown = push(data);
        assertEquals(2, shown.size());
        // The test does not rely on the shadow's notification order: the second push is whichever
        // entry is not, by identity, the first notification.
        ActivityMain second = start(shadowOf(shown.get(shown.get(0) == notification ? 1 : 0).contentIntent).getSavedIntent());
        assertEquals("b3a09b52-7c87-4014|CZ64945880|7", text(second, R.id.editText_code) + "|"
                + text(second, R.id.editText_dic) + "|" + text(second, R.id.editText_sum));
        // "chanel" is the channel id exactly as the app posts it.
        assertEquals("chanel", notification.getChannelId());
        assertEquals("Nová účtenka", notification.extras.getString(Notification.EXTRA_TEXT));
        ActivityMain activity = start(shadowOf(notification.contentIntent).getSavedIntent());
        assertEquals("01234567-89ABCDEF", text(activity, R.id.editText_code));
        assertEquals("2018-03-07 14:05:09", text(activity, R.id.editText_datetime));
        assertEquals("CZ00006947", text(activity, R.id.editText_dic));
        assertEquals("123.45", text(activity, R.id.editText_sum));
        assertTrue(((CheckBox) activity.findViewById(R.id.checkBox_simpleMode)).isChecked());
    }

    @Test
    public void pushWithoutDataShowsNothingAndBadJsonAnEmptyText() {
        // An empty bundle posts nothing, while a message that is not JSON still posts a
        // notification, with empty text.
        assertTrue(push(new Bundle()).isEmpty());
        Bundle data = new Bundle();
        data.putString("message", "není JSON");
        assertEquals("", push(data).get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void newTokenGoesToTheSharingCheckWithALotterySend() {
        // The token passed to onNewToken is kept, and it is later sent with the sharing request
        // that a lottery send makes when isExchange is on.
        Robolectric.buildService(MessagingService.class).create().get().onNewToken("push-token-1");
        accounts("hrac@example.cz", "Heslo123");
        prefs().edit().putBoolean("isExchange", true).commit();
        start().submitScanned("FIK=b3a09b52-7c87-4014 DIC=CZ12345678 DATE=2024-03-15 TIME=14:30:00 SUM=123.45", false);
        idle();
        assertTrue(StubServer.stored("sharing").get(0).contains("\"token\":\"push-token-1\""));
    }

    @Test
    public void dailyWorkIsQueuedOnceAndShowsTheClosingDayOnThe12th() throws Exception {
        start();
        start();
        // Two starts leave one entry under the unique work name jobTag, so queuing the work again
        // does not add a second job.
        List<WorkInfo> work = WorkManager.getInstance(app()).getWorkInfosForUniqueWork("jobTag").get();
        assertEquals(1, work.size());
        TimeZone zone = TimeZone.getDefault();
        // Shifts the default zone by whole days so that today reads as the 12th.
        int day = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.DAY_OF_MONTH);
        // For example, for a UTC date of the 20th the raw offset is (12 - 20) * 86400000 ms, that
        // is minus eight days, so local time reads the 12th.
        TimeZone.setDefault(new SimpleTimeZone((12 - day) * 86400000, "12th"));
        try {
            // WorkerParameters is built with an inline executor and null for the rest. doWork is
            // called directly, not through WorkManager.
            new WorkerNotification(app(), new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                    null, 0, Runnable::run, null, null, null, null)).doWork();
        } finally {
            // Restoring the zone in finally keeps a failure in doWork from leaving the shifted
            // zone in place for later tests.
            TimeZone.setDefault(zone);
        }
        // The reminder is posted with id 1 on the default channel.
        Notification tip = shadowOf(app().getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("default", tip.getChannelId());
        assertEquals("Dnes je uzávěrka registrací...", tip.extras.getString(Notification.EXTRA_TEXT));
    }
}
