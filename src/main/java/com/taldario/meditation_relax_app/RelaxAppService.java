/*
 * Android bound service that owns the single RelaxAppPlayer and keeps playback running in the
 * foreground. Clients bind through LocalBinder to reach this instance. RelaxApp_Api.play sets
 * HasStarted and then starts the service, and onStartCommand posts the foreground notification
 * only when that flag is set. StopServiceNow clears the flag, stops the players and timers,
 * removes the notification and stops the service; onDestroy then releases the players.
 */
package com.taldario.meditation_relax_app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

public class RelaxAppService extends Service {

    /**
     * START_NOT_STICKY: the system does not recreate the service after killing it.
     */
    int mStartMode = START_NOT_STICKY;
    IBinder mBinder = new LocalBinder();
    boolean mAllowRebind = false;
    /**
     * Gate checked by onStartCommand: true only between RelaxApp_Api.play and StopServiceNow.
     */
    public Boolean HasStarted = false;

    /**
     * Built with the service itself as Context, so it exists as soon as a client binds, before any
     * play.
     */
    public RelaxAppPlayer player = new RelaxAppPlayer(this);

    public class LocalBinder extends Binder {
        public RelaxAppService getService() {
            // Return this service instance so clients can call public methods
            return RelaxAppService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // If the service was started without a play request, it returns without going to the
            // foreground.
            if(!this.HasStarted) return mStartMode;
            Intent notificationIntent = new Intent(this, MainActivity.class);
            PendingIntent pendingIntent = null;
            int icon = R.drawable.ic_push_app_relax;
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(RelaxAppService.this);
            stackBuilder.addNextIntentWithParentStack(notificationIntent);
            // FLAG_UPDATE_CURRENT keeps a single PendingIntent for request code 0 and refreshes
            // its extras.
            pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            String CHANNEL_ID = "audioRelaxService";
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(icon)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.playing_notification_desc))
                    .setContentIntent(pendingIntent)
                    .build();
            // From Android 8.0 a notification needs its channel to exist, so the channel is
            // created before startForeground; creating a channel that already exists does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = getString(R.string.play_notification_title);
                String description = getString(R.string.play_notification_desc);
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
                channel.setDescription(description);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(channel);
            }
            // Fixed id 1, so repeated play calls update the same foreground notification.
            startForeground(1, notification);
        } catch (Exception e) {
        }
        return mStartMode;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // false, so the system will not call onRebind later.
        return mAllowRebind;
    }

    @Override
    public void onRebind(Intent intent) {

    }

    @Override
    public void onDestroy() {
        try {
            // Cancels the tick timer first, so it cannot fire against released players.
            this.player.StopTimerIfNeeded(); /* Stop timer handler, if needed */
        } catch (Exception e) {}
        try {
            this.player.Destroy();
            // The player is null from here on, and later calls through RelaxApp_Api end in caught
            // exceptions.
            this.player = null;
        } catch (Exception e) {}
    }


    public void StopServiceNow(){
        // Cleared first, so an onStartCommand still pending does not post the notification again.
        this.HasStarted = false;
        try {
            this.player.StopAll(); /* Stop all */
        } catch (Exception e) {}
        try {
            this.player.forceStopTimer(); /* Close anything to release resources */
        } catch (Exception e) {}
        // true also removes the notification posted by startForeground.
        stopForeground(true); /* remove the notification */
        /* Stop the service */
        stopService(new Intent(getApplicationContext(), RelaxAppService.class));
    }

}
