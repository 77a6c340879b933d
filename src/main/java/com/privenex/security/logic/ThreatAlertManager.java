/*
 * Raises one high-priority notification listing the apps whose threats are still unseen, and
 * cancels it on request. alertThreat sends the settings signal and reads every unseen threat from
 * the threat database. It maps each package to its app label through the stored context and passes
 * the labels to showNotification, which builds an inbox-style notification. All of this posts
 * under one fixed id, so a new alert replaces the one already shown. updateContext swaps the
 * context used for labels and resources, and clear works statically through the application
 * context, so it needs no instance.
 */
package com.privenex.security.logic;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.privenex.security.App;
import com.privenex.security.MainActivity;
import com.privenex.security.R;
import com.privenex.security.db.ThreatAppDB;
import com.privenex.security.db.ThreatAppEntity;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.PackageHelper;

import java.util.ArrayList;
import java.util.List;

public class ThreatAlertManager {
    public static String TAG = ThreatAlertManager.class.getSimpleName();
    /**
     * Shared by showNotification and clear; reusing one id makes each alert replace the previous
     * one instead of stacking, and lets clear remove whichever is shown.
     */
    public static final int ALERT_NOTIFICATION_ID = 100002;

    private static final String ALERT_CHANNEL_ID = "alert_channel_01";

    Context mContext;
    Handler mHandler;

    public ThreatAlertManager(Context context, Handler handler){
        mContext = context;

        // A null handler falls back to a Handler bound to the calling thread, which requires that
        // thread to have a Looper.
        if (handler != null) {
            mHandler = handler;
        }else{
            mHandler = new Handler();
        }
    }
    public void updateContext(Context context) {
        mContext = context;
    }

    public void alertThreat(ThreatAppEntity threatAppEntity) {
        LogHelper.log(TAG, "alertThreat " + threatAppEntity.getPackage());

        App.settings().sendThreatDetectedSignal();

        // The notification lists all unseen threats, not only the one passed in, so it always
        // shows the full backlog; the argument is used only for logging.
        List<ThreatAppEntity> threatList = ThreatAppDB.i().getUnseenThreats();
        List<String> labels = new ArrayList<>();
        for (ThreatAppEntity entity: threatList) {
            labels.add(PackageHelper.getAppLabel(mContext,entity.getPackage()));
        }

        showNotification(labels);
    }


    public static void clear() {
        NotificationManager notificationManager =
                (NotificationManager)
                        App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Goes through App.getContext rather than an instance context, which is why clear can be
        // static.
        notificationManager.cancel(ALERT_NOTIFICATION_ID);
    }



    private NotificationCompat.Builder showNotification(List<String> labels) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android O a notification posted to a channel id that has no channel is not
                // shown, so the channel is ensured before posting.
                NotificationUtil.createChannel(mContext, ALERT_CHANNEL_ID, NotificationManager.IMPORTANCE_HIGH);
            }

            // Exactly one label takes the singular string; any other count goes into the plural
            // format, e.g. three unseen threats format the new-threats string with 3, and an empty
            // list formats it with 0.
            String title = labels.size() == 1
                    ? mContext.getString(R.string.msg_threat_found)
                    :mContext.getString(R.string.notification_new_threats,labels.size());

            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
            for (String s : labels) {
                style.addLine(s);
            }

            Intent resultIntent = new Intent(mContext, MainActivity.class);
            resultIntent.setAction(MainActivity.ACTION_SHOW_RESULT);
            /* Bring an existing instance of the activity to the top instead of
             stacking a new one on it.*/
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);


            int requestID = NotificationUtil.getRequestCodeBase();
            // FLAG_UPDATE_CURRENT keeps an existing PendingIntent with the same request code but
            // replaces its intent data with this one.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext, requestID, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, ALERT_CHANNEL_ID)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSmallIcon(R.drawable.ic_threat)
                .setContentIntent(resultPendingIntent)
                .setContentTitle(title)
                .setStyle(style)
                .setColor(ContextCompat.getColor(mContext, R.color.state_danger))
                .setAutoCancel(true);

            NotificationUtil.notify(mContext,ALERT_NOTIFICATION_ID, builder.build());
        } catch(Exception e){
                // Any failure while building or posting is logged and swallowed, so it never
                // reaches the caller of alertThreat.
                LogHelper.logx(e);
        }

        return null;
    }
}
