/*
 * Raises a notification for a chat message that opens MainActivity with the action
 * Def.action_new_chat_message, then plays the default notification sound, vibrates and briefly
 * wakes the screen. createNotification(ChatMessage) is the public entry. The private builder also
 * accepts inbox-style lines, an extra string and an ongoing flag, which this entry passes as null,
 * null and false.
 */
package com.weldanex.foodnow.Chat;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;

import com.weldanex.foodnow.Def;
import com.weldanex.foodnow.MainActivity;
import com.weldanex.foodnow.Objects.ChatMessage;
import com.weldanex.foodnow.R;

public class CreateChatNotification {
    private Context context;

    public CreateChatNotification(Context context) {
        this.context = context;
    }

    public void createNotification(ChatMessage chatMessage) {
        String title = context.getString(R.string.notification_newchat);
        String body = chatMessage.getBody();
        // The id is CHAT_MESSAGE plus the message id, so message 12 uses 900012. A repeated id
        // replaces the earlier notification.
        int notificationId = Def.CHAT_MESSAGE + chatMessage.getId();
        createNotification(notificationId,R.drawable.chat,title,body,null,Def.action_new_chat_message,null,false, 0);
        notifyUser();
        wakeDevice();
    }

    private void wakeDevice() {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A bright-screen wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on. Acquiring with
        // a timeout releases it by itself after 1500 ms, so no release call is needed.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "tag");
        wl.acquire(1500);
    }

    /**
     * Sound and vibration each sit in their own try, so a failure in one does not stop the other;
     * the vibration lasts 1250 ms.
     */
    private void notifyUser() {
        // RingtoneManager
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(context, notification);
            r.play();
        } catch (Exception e) {e.printStackTrace();}
        try {
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(1250);
        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Auto-cancel removes the notification when tapped; persistant makes it ongoing, so it cannot
     * be swiped away.
     */
    private void createNotification(int notificationId, int smallIcon, String title, String body, String[] extraBigTextLines, String action, String extra, boolean persistant, int vibrate) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setAutoCancel(true)
                .setContentText(body)
                .setContentIntent(getCommonPendingIntent(notificationId,action,extra))
                .setOngoing(persistant)
                .setColor(ContextCompat.getColor(context,R.color.colorPrimaryTranslucid));
        // Inbox style is used only with at least one line; otherwise the notification shows the
        // single content text.
        if (extraBigTextLines != null && extraBigTextLines.length > 0) {
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
            for(String str : extraBigTextLines) {
                style.addLine(str);
            }
            builder.setStyle(style);
        }
        // After posting, the vibrator runs for vibrate milliseconds; the chat path passes 0 and
        // relies on notifyUser's 1250 ms instead.
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(notificationId,builder.build());
        ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(vibrate);
    }

    /**
     * The notification id doubles as the request code, and FLAG_UPDATE_CURRENT updates an existing
     * matching PendingIntent with the new extras. addParentStack puts MainActivity's declared
     * parents beneath it. The extra is stored under "extra" only when it is non-null.
     */
    private PendingIntent getCommonPendingIntent(int notificationId, String action, String extra) {
        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.setAction(action);
        if (extra != null) {
            resultIntent.putExtra("extra",extra);
        }
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        return stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
