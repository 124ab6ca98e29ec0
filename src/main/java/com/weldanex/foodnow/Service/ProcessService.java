/*
 * Handles a service update package received as a JSON string. It parses the package and the
 * service in its extras, appends a log entry for cancel commands, then gets the service's status
 * and posts the matching system notification. For the preparing, shipped, complete, cancelled and
 * cancel-request statuses it also sends a log message through Callback.sendMessage. Every package
 * that passes the null checks ends with Callback.serviceProcessed and is returned to the caller.
 * Notifications go through createNotification, which opens MainActivity when tapped; the later
 * states also play the default sound and vibrate, and every notice briefly wakes the screen.
 */
package com.weldanex.foodnow.Service;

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
import com.weldanex.foodnow.GsonF;
import com.weldanex.foodnow.MainActivity;
import com.weldanex.foodnow.Objects.FoodnowXmppPkg;
import com.weldanex.foodnow.Objects.Service;
import com.weldanex.foodnow.R;
import com.weldanex.foodnow.Utils;

public class ProcessService {

    private Context context;
    /**
     * Must be non-null: processServiceReceived calls it without a check for each package that
     * passes the null checks.
     */
    private Callback callback;

    public ProcessService(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    public FoodnowXmppPkg processServiceReceived(String strPkg) {

        FoodnowXmppPkg pkg = GsonF.getFoodnow(strPkg);

        // Returns null without calling either callback when the text does not parse, the package
        // has an empty sid, or its extras hold no service.
        if(pkg == null || pkg.getSid().equals("")) return null;

        Service service = GsonF.getService(pkg.getExtras());
        if(service == null) return null;

        // Both cancel commands add the command, stamped with the current log date, to the service
        // log. Only a confirmed cancel serializes the service back into the extras, so the
        // returned package carries the new entry.
        switch (pkg.getCmd()) {
            case Def.log_serviceCancelRequest:
                service.logAppend(Utils.getDateForLog(),pkg.getCmd());
                break;
            case Def.log_serviceCanceled:
                service.logAppend(Utils.getDateForLog(),pkg.getCmd());
                pkg.setExtras(GsonF.getJsonService(service));
                break;
        }

        // The status used from here on comes from ServiceFunctions applied to the service, not
        // directly from the package command; a status not listed below posts nothing but still
        // reaches serviceProcessed.
        String cmd = new ServiceFunctions(context).getServiceStatusWithTryCancelFailed(service);

        switch (cmd) {
            // A new service only posts a notification; the other listed cases also send a log
            // message tagged Def.mid_userlog to one fixed recipient.
            case Def.log_serviceCreated:
                createNotificationNewService(service);
                break;
            case Def.log_preparing:
                createNotificationStartCooking(service);
                callback.sendMessage("Recibí notificación de tiempo de preparación",
                        "admin@shop.example",Def.mid_userlog);
                break;
            case Def.log_serviceShipped:
                createNotificationShipped(service);
                callback.sendMessage("Recibí notificación de servicio enviado",
                        "admin@shop.example",Def.mid_userlog);
                break;
            case Def.log_serviceComplete:
                createNotificationComplete(service.getSid());
                callback.sendMessage("Recibí notificación de servicio terminado",
                        "admin@shop.example",Def.mid_userlog);
                break;
            case Def.log_serviceCanceled:
                createNotificationCanceled(service.getSid());
                callback.sendMessage("Recibí notificación de servicio cancelado",
                        "admin@shop.example",Def.mid_userlog);
                break;

            case Def.log_serviceCancelRequest:
                createNotificationCanceledRequest(service.getSid());
                callback.sendMessage("Recibí notificación de servicio NO cancelado",
                        "admin@shop.example",Def.mid_userlog);
                break;
        }

        // Runs after any notification, with the service that may have gained a log entry above.
        callback.serviceProcessed(service);

        return pkg;

    }


    public interface Callback {
        void sendMessage(String msg,String recipient,String tag);
        void serviceProcessed(Service s);
    }

    /*
        SERVICE STATUS
     */

    /*
        I. NEW SERVICE
     */

    private void createNotificationNewService(Service service) {

        // An empty sid posts nothing, since the sid is needed for both the title and the
        // notification id.
        if(service.getSid().equals("")) return;

        String title = context.getString(R.string.notification_newService) + ": " + service.getSid();
        String body = context.getString(R.string.notification_newService_body);

        // The sid goes through Utils.doubleValue and an int cast to offset the status base id: if
        // it yields 42.0, the id is Def.SERVICE_RECEIVED + 42. A later notice with the same id
        // replaces this one.
        int sid = (int)Utils.doubleValue(service.getSid());
        createNotification(Def.SERVICE_RECEIVED + sid,R.mipmap.ic_neworder,title,body,null,
                Def.action_service_update,null,false,0);
        wakeDevice();
    }

    /*
        II. START COOKING
     */

    private void createNotificationStartCooking(Service service) {

        if(service.getSid().equals("")) return;

        String title = context.getString(R.string.notification_startcooking) + ": " + service.getSid();
        String body = context.getString(R.string.notification_startcooking_body);
        int sid = (int)Utils.doubleValue(service.getSid());
        createNotification(Def.SERVICE_COOKING + sid,R.mipmap.ic_chef,title,body,null,
                Def.action_service_update,null,false,0);
        wakeDevice();

    }

    /*
        III. SHIPPED
     */

    private void createNotificationShipped(Service service) {

        String title = context.getString(R.string.notification_shipped) + ": " + service.getSid();
        String body = context.getString(R.string.notification_shipped_body);

        int sid = (int)Utils.doubleValue(service.getSid());
        createNotification(Def.SERVICE_SHIPPED + sid,R.mipmap.ic_shipped,title,body,null,
                Def.action_service_update,null,false,0);
        // Unlike the new-service and cooking notices, the shipped, completed, cancelled and
        // cancel-request notices also play the sound and vibrate.
        notifyUser();
        wakeDevice();
    }

    /*
        IV. COMPLETE
     */

    private void createNotificationComplete(String sid1) {

        String title = context.getString(R.string.notification_completed) + ": " + sid1;
        String body = context.getString(R.string.notification_completed_body);

        int sid = (int)Utils.doubleValue(sid1);
        createNotification(Def.SERVICE_COMPLETED + sid,R.mipmap.ic_finished,title,body,null,
                Def.action_service_update,null,false,0);
        notifyUser();
        wakeDevice();
    }

    /*
        V. CANCELED
     */

    private void createNotificationCanceled(String sid1) {

        String title = context.getString(R.string.notification_canceled) + ": " + sid1;
        String body = context.getString(R.string.notification_canceled_body);

        int sid = (int)Utils.doubleValue(sid1);
        createNotification(Def.SERVICE_CANCELED + sid,R.drawable.cancel,title,body,null,
                Def.action_service_update,null,false,0);
        notifyUser();
        wakeDevice();
    }

    private void createNotificationCanceledRequest(String sid1) {

        String title = context.getString(R.string.notification_canceledrequest) + ": " + sid1;
        String body = context.getString(R.string.notification_canceledrequest_body);

        int sid = (int)Utils.doubleValue(sid1);
        createNotification(Def.SERVICE_CANCELEDREQUEST + sid,R.drawable.cancel,title,body,null,
                Def.action_service_update,null,false,0);
        notifyUser();
        wakeDevice();
    }

    /**
     * acquire(1500) lets the lock release itself after 1.5 seconds; the flags turn the screen on
     * rather than only keeping the CPU awake.
     */
    private void wakeDevice() {
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP, "tag");
        wl.acquire(1500);
    }

    /**
     * Sound and vibration sit in separate try blocks, so a failure in one still lets the other
     * run; exceptions are only printed.
     */
    private void notifyUser(){
        try{
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(context, notification);
            r.play();
        }catch (Exception e){e.printStackTrace();}

        try{
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(1250); }catch (Exception e){e.printStackTrace();}
    }

    /**
     * When lines is non-empty the notification uses an inbox style with one row per string;
     * persistant makes it ongoing; id is both the notification id and the PendingIntent request
     * code.
     */
    private void createNotification(int id, int img, String title, String text, String[] lines,
                                    String action, String extra, boolean persistant, int vibr) {

        // setAutoCancel dismisses the notification once it is tapped.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(img)
                .setContentTitle(title)
                .setAutoCancel(true)
                .setContentText(text)
                .setContentIntent(getCommonPendingIntent(id,action,extra))
                .setOngoing(persistant)
                .setColor(ContextCompat.getColor(context,R.color.colorPrimaryTranslucid));

        if(lines != null && lines.length > 0) {
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            for(String l : lines) {
                inboxStyle.addLine(l);
            }
            mBuilder.setStyle(inboxStyle);
        }

        NotificationManager mNotificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.notify(id, mBuilder.build());
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates for vibr milliseconds after posting; every caller here passes 0.
        v.vibrate(vibr);

    }

    /**
     * The request code keeps each notification's PendingIntent distinct; FLAG_UPDATE_CURRENT
     * updates the extras of an existing one with the same code and intent.
     */
    private PendingIntent getCommonPendingIntent(int requestCode, String action, String extra) {

        Intent targetIntent = new Intent(context, MainActivity.class);
        targetIntent.setAction(action);
        if(extra != null) targetIntent.putExtra("extra",extra);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Adds MainActivity's declared parent activities to the stack, so Back from the opened
        // screen follows the app's hierarchy.
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(targetIntent);

        return stackBuilder.getPendingIntent(requestCode, PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
