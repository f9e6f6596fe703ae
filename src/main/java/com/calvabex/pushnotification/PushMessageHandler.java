/*
 * Builds a notification from a push message and sends its tap to WhizNotificationReceiver as a
 * broadcast whose extras carry everything the tap needs: text, URL, section id, push type,
 * analytics URL and message id. sendNotification takes the text from the data map first and from
 * the notification part second, drops pushes with no text at all, and picks the channel from the
 * user's sound switch and a resource flag. isPushEnabled reads the stored push switch, and
 * logPushOpenedEvent only logs a launch that an intent marks as coming from a push.
 */
package com.calvabex.pushnotification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.calvabex.fcm.FCMTopicManager;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.util.Map;

/**
 * Turns a received push message into a notification whose tap is handled by
 * WhizNotificationReceiver.
 */
public class PushMessageHandler {

    /**
     * Holds only the PushType enum, which goes into the tap intent as a Serializable extra.
     */
    public static class PushData {
        /** What a tap on the notification opens. */
        public enum PushType {
            SECTION,
            VIDEO,
            ARTICLE,
            SINGLE_ARTICLE_PUSH
        }
    }

    /**
     * Only a stored value of exactly 1 counts as on; 0 or any other value means off.
     */
    public static boolean isPushEnabled() {
        return UserPrefs.getWhizPushEnabled() == 1;
    }

    /**
     * Shows the message as a notification. The data keys read are title, message, messageId,
     * url, sectionId, type (a PushType name) and analyticsUrl; title and message fall back to the
     * message's notification part.
     */
    public static void sendNotification(Context context, RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String title = data.get("title");
        String message = data.get("message");
        // A data-only message has no notification part, so then only the data keys can supply the
        // text.
        if (remoteMessage.getNotification() != null) {
            if (TextUtils.isEmpty(title)) title = remoteMessage.getNotification().getTitle();
            if (TextUtils.isEmpty(message)) message = remoteMessage.getNotification().getBody();
        }
        // One of the two is enough, so a push with only a title still shows.
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(message)) {
            Utils.logPush("push without text ignored");
            return;
        }

        // SECTION stays when type is missing or matches no name; matching ignores case, so "video"
        // gives VIDEO.
        PushData.PushType pushType = PushData.PushType.SECTION;
        String type = data.get("type");
        if (!TextUtils.isEmpty(type)) {
            for (PushData.PushType t : PushData.PushType.values()) {
                if (t.name().equalsIgnoreCase(type)) pushType = t;
            }
        }
        // A missing or non-numeric sectionId leaves 0; the parse error is only printed and the
        // notification still goes out.
        int sectionId = 0;
        try {
            if (data.get("sectionId") != null) sectionId = Integer.parseInt(data.get("sectionId"));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        // The mask keeps the low 31 bits of the millisecond clock, so the id is never negative;
        // two pushes in the same millisecond get the same id, and the second replaces the first.
        int notificationId = (int) (System.currentTimeMillis() & 0x7fffffff);
        // setClass makes the intent explicit, so only WhizNotificationReceiver gets it, whatever
        // the action string.
        Intent intent = new Intent(context.getPackageName() + ".WHIZ_PUSH_OPENED");
        intent.setClass(context, WhizNotificationReceiver.class);
        intent.putExtra("NotificationId", notificationId);
        intent.putExtra("WhizStoryUrl", data.get("url"));
        intent.putExtra("SectionId", sectionId);
        intent.putExtra("PushType", pushType);
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        intent.putExtra("analyticsUrl", data.get("analyticsUrl"));
        // A messageId in the data wins over FCM's own message id.
        intent.putExtra("messageId", data.get("messageId") != null ? data.get("messageId") : remoteMessage.getMessageId());
        // The notification id is also the request code, so each push gets its own PendingIntent;
        // with a shared code, FLAG_UPDATE_CURRENT would overwrite the extras of an earlier
        // notification.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Sound switched off by the user: the silent do-not-disturb channel.
        String channelId = UserPrefs.getWhizPushSoundEnabled() == 0 ? FCMTopicManager.DND_CHANNEL_ID
                : context.getResources().getBoolean(R.bool.customNotificationSound)
                ? context.getString(R.string.notificationChannelCustomSound)
                : context.getString(R.string.notificationChannelName);
        // setAutoCancel removes the notification on tap, and BigTextStyle lets a long message show
        // in full when expanded.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a NotificationManager the push is dropped without any log.
        if (nm != null) {
            nm.notify(notificationId, builder.build());
        }
    }

    /** Logs a launch that came from a push (the intent's PushNotification extra). */
    public static void logPushOpenedEvent(Context context, Intent intent) {
        if (intent != null && intent.getBooleanExtra("PushNotification", false)) {
            // getLongExtra returns its default when the extra is an int, so an int SectionId of 12
            // still logs 12 through the getIntExtra fallback; with no extra the result is 0.
            Utils.logPush("opened from push, section " + intent.getLongExtra("SectionId", intent.getIntExtra("SectionId", 0)));
        }
    }
}
