/*
 * Posts an alerting notification that opens MainActivity when tapped, for results that should be
 * noticed, with the default notification sound and vibration. On Android O and later these come
 * from a high-importance channel. On older versions they come from the builder. It posts with id
 * 0, like NotificationHelper, so the two replace each other.
 */
package pl.com.ixnetia.msolen;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public class NotificationHelperHigher {
    public static final String NOTIFICATION_CHANNEL_ID = "mSOLENHIGHER230420191134";

    private Context mContext;
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mBuilder;

    public NotificationHelperHigher(Context context){
        mContext = context;

    }
    public void createNotification(String title, String message, boolean perm){
        /**Creates an explicit intent for an Activity in your app**/
        Intent resultIntent = new Intent(mContext, MainActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, 0 /* Request code */, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder = new NotificationCompat.Builder(mContext,NOTIFICATION_CHANNEL_ID );
        mBuilder.setSmallIcon(R.drawable.ic_info_icon);
        // Sound and vibration set on the builder apply only below Android O; the pattern waits
        // 1000 ms and then vibrates 1000 ms.
        mBuilder.setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(resultPendingIntent)
                .setVibrate(new long[] {1000, 1000});

        // perm adds an indeterminate progress bar.
        if (perm)
            mBuilder.setProgress(1,1, true);

        mNotificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            /* Create or update. */
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    "Notify MSOLEN_HIGH",
                    NotificationManager.IMPORTANCE_HIGH);

            // With no pattern and vibration on, the channel uses the default vibration.
            channel.setVibrationPattern(null);
            channel.enableVibration(true);

            // This sound and these attributes are fixed when the channel is first created; later
            // calls do not change them.
            AudioAttributes att = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build();

            channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), att);

            mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
            mNotificationManager.createNotificationChannel(channel);
        }

        // Id 0 replaces any notification this app last posted with that id.
        mNotificationManager.notify(0, mBuilder.build());
    }
}
