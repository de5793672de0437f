package com.telnolor.cyberlink;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.telnolor.cyberlink.utils.DataCache;

/**
 * Handles incoming cloud messages one at a time on a worker thread, posting each as a notification
 * and then releasing the wake lock.
 */
public class GcmIntentService extends IntentService {
    /**
     * Shared across instances so every notification gets its own id and none replaces an earlier
     * one.
     */
    public static int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // A push without extras (only the wake lock id that startWakefulService adds) skips all
        // notifications, but the wake lock below is still released.
        if (extras.size() > 1) {  // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type; any other message
             * types are ignored.
             * */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                // Error and deleted messages pass empty ids, so the opened activity receives empty
                // extras.
                sendNotification("Send error: " + extras.toString(), "Error", "", "", "");
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                sendNotification("Deleted messages on server: " + extras.toString(), "Deleted", "", "", "");
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // Post notification of received message.
                // A missing extra reads as empty, and a missing id as 0 (no item), so the
                // notification is still posted.
                sendNotification(extras.getString("message", ""), extras.getString("title", ""), extras.getString("message_id", "0"), extras.getString("news_id", "0"), extras.getString("messagetype", ""));
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    private void sendNotification(String msg, String title, String msg_id, String news_id, String msg_type) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);



        // The action and ids let the activity tell a message tap from a normal launch.
        Intent intent = new Intent(this, MainActivity.class);

        intent.setAction("openMessages");
        intent.putExtra("msg_id", msg_id);
        intent.putExtra("news_id", news_id);
        intent.putExtra("msg_type", msg_type);

        PendingIntent contentIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, intent, 402817024);

        // Both branches build the same notification; only the vibration pattern differs when the
        // user enabled vibration.
        if(DataCache.getVibration(getApplicationContext())){
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.cyberlink_icon)
                            .setContentTitle(title)
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(msg))
                            .setContentText(msg)
                            .setOnlyAlertOnce(true)
                            .setAutoCancel(true)
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                            .setVibrate(new long[] { 100, 250, 100, 500});
            mBuilder.setContentIntent(contentIntent);
            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
            // Wraps at Integer.MAX_VALUE back to 1, so the id never overflows into negative
            // values; after 2147483647 comes 1, not -2147483648.
            if(NOTIFICATION_ID==Integer.MAX_VALUE){
                NOTIFICATION_ID=1;
            }else NOTIFICATION_ID=NOTIFICATION_ID+1;
        }
        else{
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.cyberlink_icon)
                            .setContentTitle(title)
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(msg))
                            .setContentText(msg)
                            .setOnlyAlertOnce(true)
                            .setAutoCancel(true)
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            mBuilder.setContentIntent(contentIntent);
            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
            // Same wrap as the vibrating branch; both must stay in step because they share the
            // counter.
            if(NOTIFICATION_ID==Integer.MAX_VALUE){
                NOTIFICATION_ID=1;
            }else NOTIFICATION_ID=NOTIFICATION_ID+1;
        }

    }
}
