package com.seldalio.communication;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.seldalio.conf.SeldalioDefs;
import com.seldalio.seldalioShared.SeldalioSharedActivity;
import com.seldalio.seldalioShared.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

public class SeldalioFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FCM_Service";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("BOOKER", "From: " + remoteMessage.getFrom());
        Log.d("BOOKER", "Notification Data: " + remoteMessage.getData());

        Gson gson = new Gson();

        String sNotif = remoteMessage.getData().get("body");
        pushNotificationPayload notif = gson.fromJson(sNotif, pushNotificationPayload.class);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(notif.getTitle())
                .setContentText(notif.getText())
                .setVibrate(new long[] { 0, 1000, 1000, 1000});

        // create new app intent details
        Intent resultIntent = new Intent(this, SeldalioSharedActivity.class);
        int jobId;

        // check the seldalio_action to see what has to happen when an app instance hosting a push notification is clicked
        if(notif.getSeldalioAction() == 1) {
            jobId = notif.seldalioJob;
            // check against the pushNotification interface for seldalio action definitions
            resultIntent.putExtra("SET_FRAG", SeldalioDefs.FRAG_POS_PREV_BOOKINGS);
            resultIntent.putExtra("REBOOK_JOB", jobId);
        }
        if(notif.getSeldalioAction() == 2) {
            jobId = notif.seldalioJob;
            // check against the pushNotification interface for seldalio action definitions
            resultIntent.putExtra("SET_FRAG", SeldalioDefs.FRAG_POS_PREV_BOOKINGS);
            resultIntent.putExtra("TRACK_JOB", jobId);
        }
        if(notif.getSeldalioAction() == 3) {
            jobId = notif.seldalioJob;
            // check against the pushNotification interface for seldalio action definitions
            resultIntent.putExtra("SET_FRAG", SeldalioDefs.FRAG_POS_PREV_BOOKINGS);
            resultIntent.putExtra("VIEW_JOB", jobId);
        }
        if(notif.getSeldalioAction() == 4) {
            // check against the pushNotification interface for seldalio action definitions
            resultIntent.putExtra("SET_FRAG", SeldalioDefs.FRAG_POS_PREV_BOOKINGS);
        }

        // a unique action keeps each pending intent distinct
        resultIntent.setAction(Long.toString(System.currentTimeMillis())+notif.getSeldalioUuid());
        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                getApplicationContext(),0,resultIntent,PendingIntent.FLAG_UPDATE_CURRENT);

        if(notif.getSeldalioAction() != 0) {
            mBuilder.setContentIntent(resultPendingIntent);
        }
        else {
            resultIntent = new Intent();
            mBuilder.setContentIntent(PendingIntent.getActivity(
                    getApplicationContext(),0,resultIntent,0));
        }
        mBuilder.setAutoCancel(true);
        // Gets an instance of the NotificationManager service
        NotificationManager mNotifyMgr =
        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Builds the notification and issues it.
        mNotifyMgr.notify(1, mBuilder.build());
    }
}
