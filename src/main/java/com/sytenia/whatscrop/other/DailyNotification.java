/*
 * Formats today's date as day-month-year and compares it with the date read through
 * BitmapActivity's static preference accessor. Only when they differ does it post a notification
 * whose tap opens StartActivity in a new, cleared task. The preferences must already be open when
 * the broadcast arrives.
 */
package com.sytenia.whatscrop.other;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.sytenia.whatscrop.R;
import com.sytenia.whatscrop.StartActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Receives the daily 10:00 alarm that TopActivity sets, and reminds the user of the app unless it
 * was opened today.
 */
public class DailyNotification extends BroadcastReceiver {
    /**
     * The same id names the channel and the builder's target channel.
     */
    static final String CHANNEL_ID = "daily";

    @Override
    public void onReceive(Context context, Intent intent) {
        // TopActivity saves the date it was opened on, in the same form.
        String today = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
        // Equal strings mean the app was already opened today, so nothing is posted.
        if (today.equals(BitmapActivity.getNotification())) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; creating an existing channel again leaves it as it
        // is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent open = new Intent(context, StartActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // With request code 0 and FLAG_UPDATE_CURRENT, each day's broadcast reuses the same
        // PendingIntent.
        PendingIntent content = PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText("Crop a photo for your WhatsApp picture today")
                .setContentIntent(content)
                .setAutoCancel(true);
        // The fixed id 1 replaces any earlier reminder that was not dismissed.
        manager.notify(1, builder.build());
    }
}
