/*
 * Turns incoming push data messages into tap-to-open notifications and saves the messaging token
 * when it changes. onMessageReceived takes the data field "message", which holds JSON text.
 * showReceiptNotification shows that JSON's own "message" field as the notification text and
 * passes the whole JSON to ActivityMain as the "receipt" extra. onNewToken saves the token through
 * AppPreferences.
 */
package cz.calnora.eet.uctenkovka;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

/*
    MessagingService přijímá zprávy Firebase a zobrazuje oznámení o přijaté účtence.
 */

public class MessagingService extends FirebaseMessagingService {

    /**
     * json is the raw text from the data payload, and it is null when that key is absent.
     */
    private void showReceiptNotification(String json) {

        Intent intent = new Intent(this, ActivityMain.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The activity receives the full JSON, not just the text shown in the notification.
        intent.putExtra("receipt", json);

        // A time-based id gives each receipt its own notification instead of replacing the
        // previous one, and its own PendingIntent with its own extra.
        int id = (int) System.currentTimeMillis();
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent, 0);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26; on older versions NotificationCompat ignores the
        // channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("chanel", "My Notifications", NotificationManager.IMPORTANCE_DEFAULT);

            notificationChannel.setDescription("Účtenkovka - ohlášení přijaté účtenky.");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        String textContent = "";
        // If the payload does not parse or lacks "message", the notification shows empty text
        // instead of failing.
        try {
            JSONObject jsonReceipt = new JSONObject(json);
            textContent = jsonReceipt.getString("message");
        } catch (Exception ignored) {
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "chanel");

        notificationBuilder.setSmallIcon(R.drawable.ic_receipt);
        notificationBuilder.setContentTitle("Účtenkovka");
        notificationBuilder.setContentText(textContent);
        notificationBuilder.setPriority(Notification.PRIORITY_DEFAULT);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setAutoCancel(true);

        notificationManager.notify(id, notificationBuilder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // A message with no data payload shows nothing.
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> map = remoteMessage.getData();
            String message = map.get("message");

            showReceiptNotification(message);
        }

        remoteMessage.getNotification();
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // Saved so that UctenkovkaTask can send it as "token" when posting a receipt for sharing.
        AppPreferences.setToken(this, token);
    }
}
