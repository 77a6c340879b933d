/*
 * Builds the app's single low-priority status notification and wraps NotificationManager calls for
 * posting and cancelling. On Android O and later, each build first makes sure a silent, badge-less
 * channel exists, and the builder targets that channel. Tapping the notification opens
 * MainActivity through a PendingIntent whose request code comes from a shared static counter.
 * buildNotification and buildEmptyNotification differ only in whether setupListeners is invoked
 * with Server.class. Notifications are posted and cancelled by id, with SERVER_NOTIFICATION_ID
 * reserved for this status notification.
 */
package com.privenex.security.logic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.privenex.security.MainActivity;
import com.privenex.security.R;
import com.privenex.taflib.helpers.LogHelper;

public class NotificationUtil {
    public static String TAG = NotificationUtil.class.getSimpleName();
    /**
     * Mutable request-code counter; getRequestCodeBase pre-increments it, so the first code handed
     * out is 1001.
     */
    public static int REQUEST_CODE_BASE = 1000;

    /**
     * Id that cancelNotification(Context) targets for the status notification.
     */
    public static final int SERVER_NOTIFICATION_ID = 100001;

    /**
     * Used both as the channel id and, below O, as the builder's ignored channel argument.
     */
    private static final String SERVER_CHANNEL_ID = "server_channel_01";

    public static int getRequestCodeBase(){
        // Pre-increment returns the new value, e.g. 1000 becomes 1001 and 1001 is returned; each
        // call yields a code one higher than the last.
        return ++REQUEST_CODE_BASE;
    }

    public static Notification buildNotification(Context context)
    {
        // Passing true makes createNotificationBuilder hand the builder to setupListeners with
        // Server.class before building.
        NotificationCompat.Builder builder = createNotificationBuilder(context, true);
        return builder.build();
    }



    /**
     * Same builder as buildNotification, except setupListeners is skipped.
     */
    public static Notification buildEmptyNotification(Context context)
    {
        NotificationCompat.Builder builder= createNotificationBuilder(context, false);
        return builder.build();
    }

    /**
     * Removes every notification this app has posted, not only the status one.
     */
    public static void cancelAll(Context context)
    {
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    /**
     * Only creates the channel when none with that id exists, so an existing channel keeps its
     * original importance and settings even if different arguments are passed later.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void createChannel(Context context, String channelName, int importance){
        NotificationManager notificationManager =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // channelName serves as the channel id; the user-visible name is the app name.
        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelName);

        if(notificationChannel==null){

            String appName = context.getResources().getString(R.string.app_name);
            // only create channel if doesn't exist
            notificationChannel = new NotificationChannel(channelName, appName, importance);

            // Configure the notification channel.
            notificationChannel.setShowBadge(false);
            // Lights, vibration and badge are all off, matching the minimal importance used by the
            // builder.
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

    }

    /**
     * Returns null when any step throws, after the exception is logged.
     */
    private static NotificationCompat.Builder createNotificationBuilder(Context context, boolean enableListeners)
    {
        NotificationCompat.Builder builder = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
              // Runs on every build; createChannel returns early once the channel exists, so
              // repeated builds are cheap.
              createChannel(context, SERVER_CHANNEL_ID, NotificationManager.IMPORTANCE_MIN);
            }

            // Before Lollipop the full launcher icon is used; from Lollipop on, the dedicated
            // notification drawable.
            int icon =  Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ?
                    R.mipmap.ic_launcher : R.drawable.ic_notif_app_icon;

            Intent openApp = new Intent(context, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and delivers
            // the intent to it instead of stacking a new instance.
            openApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // A fresh request code per build keeps each PendingIntent distinct;
            // FLAG_UPDATE_CURRENT would otherwise refresh a matching one in place.
            PendingIntent pendingOpenApp = PendingIntent.getActivity(context, getRequestCodeBase(),
                    openApp, PendingIntent.FLAG_UPDATE_CURRENT);

            // Below O the channel id is ignored and PRIORITY_MIN sets the low placement;
            // auto-cancel is off so a tap does not dismiss it.
            builder = new NotificationCompat.Builder(context, SERVER_CHANNEL_ID)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setSmallIcon(icon)
                    .setContentIntent(pendingOpenApp)
                    .setContentTitle(context.getResources().getString(R.string.notification_title))
                    .setContentText(context.getResources().getString(R.string.notification_description))
                    .setColor(ContextCompat.getColor(context, R.color.lightTheme_accent))
                    .setAutoCancel(false);

            // Only buildNotification passes true here.
            if(enableListeners)
                setupListeners(context, builder, Server.class);

        }catch(Exception e){
            LogHelper.logx(e);
        }
        return builder;
    }




    private static void setupListeners(Context context, NotificationCompat.Builder builder, Class clazz)
    {



    }

    // Shortcut method to cancel Notifications by their ID

    public static void cancelNotification(Context context, int id)
    {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }

    /**
     * Cancels just the notification posted under SERVER_NOTIFICATION_ID.
     */
    public static void cancelNotification(Context context)
    {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(SERVER_NOTIFICATION_ID);
    }

    /**
     * Posting again with an id already showing replaces that notification in place.
     */
    public static  void notify(Context context, int notificationId, Notification notification)
    {

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationId, notification);

    }
}
