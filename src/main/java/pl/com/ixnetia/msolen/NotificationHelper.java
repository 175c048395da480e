/*
 * Posts one quiet notification that opens MainActivity when tapped. On Android O and later it
 * first creates a low-importance channel with no sound or vibration. Every call posts with id 0,
 * so it replaces whatever this app last showed under that id, including notifications from
 * NotificationHelperHigher.
 */
package pl.com.ixnetia.msolen;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public class NotificationHelper {
    public static final String NOTIFICATION_CHANNEL_ID = "mSOLEN160420191134";

    private Context mContext;
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mBuilder;

    public NotificationHelper(Context context){
        mContext = context;

    }
    public void createNotification(String title, String message, boolean perm){
        /**Creates an explicit intent for an Activity in your app**/
        Intent resultIntent = new Intent(mContext, MainActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every call.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, 0 /* Request code */, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder = new NotificationCompat.Builder(mContext,NOTIFICATION_CHANNEL_ID );
        mBuilder.setSmallIcon(R.drawable.ic_info_icon);
        mBuilder.setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(resultPendingIntent);

        // perm shows an indeterminate progress bar in the notification.
        if (perm)
            mBuilder.setProgress(1,1, true);

        mNotificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Creating a channel that already exists does not change its importance or sound, so only
        // the first settings take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            /* Create or update. */
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    "Notify MSOLEN",
                    NotificationManager.IMPORTANCE_LOW);

            channel.setSound(null,null);
            channel.setVibrationPattern(null);
            channel.enableVibration(false);

            mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
            mNotificationManager.createNotificationChannel(channel);
        }

        // Id 0 makes each call replace the previous notification with that id.
        mNotificationManager.notify(0, mBuilder.build());
    }
}
