/*
 * Background work that shows at most one tip notification per run, which opens ActivityMain when
 * tapped. doWork picks a fixed text on days 1 and 10 to 15 of the month. On other days it has a
 * one-in-four chance of showing one of seven random tips, one of which is computed from
 * monthsSinceStart. showTipNotification builds and posts the notification, and the run reports
 * success whether or not anything was shown.
 */
package cz.calnora.eet.uctenkovka;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Html;

import androidx.core.app.NotificationCompat;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Random;

/*
    WorkerNotification kontroluje, jestli není důležité datum, a případně zobrazí tip.
 */

public class WorkerNotification extends Worker {

    public WorkerNotification(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Counts calendar months from the start constant to today, ignoring the day of month;
     * Calendar.MONTH counts from 0. For a March two years after the start, it gives 12 × 2 + (2 −
     * 10) = 16.
     */
    private int monthsSinceStart() {
        GregorianCalendar startDate = new GregorianCalendar(2017, Calendar.NOVEMBER, 15);
        GregorianCalendar today = new GregorianCalendar();

        return 12 * (today.get(Calendar.YEAR) - startDate.get(Calendar.YEAR)) + (today.get(Calendar.MONTH) - startDate.get(Calendar.MONTH));
    }

    /**
     * Uses a fixed notification id 1 and request code 0, so each new tip replaces the previous one
     * instead of stacking.
     */
    public void showTipNotification(Context context, CharSequence title, String content) {
        Intent intent = new Intent(context, ActivityMain.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26; creating one again with the same id on later runs does
        // not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationManager.createNotificationChannel(new NotificationChannel("default", "Tipy pro Účtenkovku", NotificationManager.IMPORTANCE_DEFAULT));

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "default");

        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(content);
        notificationBuilder.setColor(0xFFFFFF);
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setAutoCancel(true);

        notificationManager.notify(1, notificationBuilder.build());
    }

    @Override
    public ListenableWorker.Result doWork() {
        String body = null;
        // A bold title with each letter in its own colour. Html.fromHtml returns a styled
        // CharSequence, which is why title is not a String.
        CharSequence title = Html.fromHtml("<B><font color=#ED1C24>Ú</font><font color=#34B257>Č</font>" +
                "<font color=#A75FAA>T</font><font color=#903394>E</font><font color=#FFD503>N</font>" +
                "<font color=#04B39A>K</font><font color=#A75FAA>O</font><font color=#ED1C24>V</font>" +
                "<font color=#44C5F2>K</font><font color=#D5E043>A</font></B>");

        // Uses the device's current day of month. Days 1 and 10 to 15 always get a message; on
        // other days body is still null.
        int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        switch (day) {
            case 1:
                body = "Máte zaregistrované účtenky z minulého měsíce?";
                break;

            case 10:
                body = "Blíží se uzávěrka registrací...";
                break;
            case 11:
                body = "Zítra je uzávěrka registrací...";
                break;
            case 12:
                body = "Dnes je uzávěrka registrací...";
                break;
            case 13:
                body = "Pozítří proběhne slosování.";
                break;
            case 14:
                body = "Už zítra proběhne slosování!";
                break;
            case 15:
                body = "Proběhlo slosování. Vyhráli jste?";
                break;
        }

        // Two separate Random draws decide first whether a tip appears, with one chance in four,
        // and then which of the seven it is.
        if (body == null && new Random().nextInt(4) == 0) {
            switch (new Random().nextInt(7)) {
                case 0:
                    body = "Vyhrát nebylo nikdy jednodušší!";
                    break;
                case 1:
                    body = "Nezapomněli jste v obchodě milion?";
                    break;
                case 2:
                    body = "Vyměňujete účtenky přes bazaructenek.cz?";
                    break;
                case 3:
                    body = "Zaregistrujte si nové účtenky...";
                    break;
                case 4:
                    body = "Více než 30 000 výher každý měsíc!";
                    break;
                case 5:
                    body = "Ceny za 4 200 000 Kč každý měsíc!";
                    break;
                case 6:
                    // Multiplies 4.2 by the month count, so 16 months gives "67.2". The default
                    // locale decides the decimal separator.
                    body = String.format(Locale.getDefault(), "Účastníci doposud vyhráli %.1f milionů Kč!", 4.2 * monthsSinceStart());
                    break;
           }
        }

        if (body != null)
            showTipNotification(getApplicationContext(), title, body);

        // Success is returned on every path, including runs that show nothing.
        return ListenableWorker.Result.success();
    }
}
