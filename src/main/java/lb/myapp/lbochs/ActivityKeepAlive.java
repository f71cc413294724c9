/*
 * Keeps the notification's content in static fields filled by setup. Each start of the service
 * reads those fields to post one ongoing notification under a fixed id, and the service removes
 * that notification when it is destroyed.
 */
package lb.myapp.lbochs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.IBinder;

/**
 * Shows the app's notification while it is in the background: setup keeps what it shows, the
 * started service posts it and removes it when stopped.
 */
public class ActivityKeepAlive extends Service
{
    public static final int NOTIFICATION_ID = 1;
    public static final String CHANNEL_ID = "keepalive";

    public static Bitmap largeIcon;
    public static int smallIcon;
    public static String title;
    public static String text;

    /**
     * Call this before starting the service: onStartCommand reads these static fields, so a start
     * without setup builds the notification from their default values.
     */
    public static void setup(Context context, Bitmap bitmap, int icon, String title, String text) {
        largeIcon = bitmap;
        smallIcon = icon;
        ActivityKeepAlive.title = title;
        ActivityKeepAlive.text = text;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // From Android 8 a notification must name a channel, so a low-importance one is created
        // first; creating a channel that already exists again is allowed.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(smallIcon)
                .setLargeIcon(largeIcon)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(true);
        // A repeated start posts under the same id and so replaces the notification, which
        // onDestroy then cancels by that id.
        manager.notify(NOTIFICATION_ID, builder.build());
        // The system does not restart the service if its process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
