/*
 * Turns Firebase Cloud Messaging pushes into system notifications. onMessageReceived copies the
 * notification fields (title, body, image URL, link, click action) into the data map under the
 * keys "title", "message", "img", "redirect" and "action", so both payload kinds follow one route.
 * Messages with "img" go to MyWorker through WorkManager, which downloads the picture and calls
 * showNotification for a big-picture notification. Other messages go to sendNotification, which
 * posts a big-text notification. Both builders share the same intent, channel and flag setup, and
 * onNewToken forwards refreshed registration tokens to AppUtils.sendPushToken.
 */
package com.allezo.quotes.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.FutureTarget;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.allezo.quotes.R;
import com.allezo.quotes.activity.MainActivity;
import com.allezo.quotes.util.AppUtils;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * FLAG_IMMUTABLE exists only from API 23 (M); on older releases 0 adds no extra flag.
     */
    private static int contentIntentFlags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
    }

    /**
     * The round launcher icon is used from API 21 (Lollipop) up, the square one below that.
     */
    private static int getNotificationIcon() {
        boolean useRoundIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useRoundIcon ? R.mipmap.ic_launcher_round : R.mipmap.ic_launcher;
    }

    // Hands the message to MyWorker, which downloads the image off the main thread.
    private void scheduleImageWork(Map<String, String> params) {
        // Every string pair is copied into WorkManager Data under its own key, so MyWorker can
        // rebuild the same map; WorkManager caps the serialized size of Data, so an oversized
        // payload makes build() throw.
        Data.Builder builder = new Data.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.putString(entry.getKey(), entry.getValue());
        }

        OneTimeWorkRequest.Builder workRequest = new OneTimeWorkRequest.Builder(MyWorker.class);
        workRequest.setInputData(builder.build());
        OneTimeWorkRequest oneTimeWorkRequest = workRequest.build();
        WorkManager.getInstance().enqueue(oneTimeWorkRequest).getResult();
    }

    /**
     * Posts the big-picture variant once a bitmap is in hand; it is called by MyWorker and
     * downloadImageAndShow, and any exception inside means no notification is shown.
     */
    public static void showNotification(Context context, Bitmap bitmap, Map<String, String> params) {
        try {
            Intent intent = new Intent();
            // The whole payload goes in as JSON under "data", so the opened screen can read every
            // field, not just title and message.
            intent.putExtra("data", new Gson().toJson(params));
            // With "redirect", an ACTION_VIEW intent on that URI lets the system choose the
            // handler; without it, MainActivity is opened and brought to the front.
            if (params.containsKey("redirect")) {
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(params.get("redirect")));
            } else {
                intent.setClass(context, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            }
            // The current time, cut to int, becomes the notification id, so each push gets its own
            // entry instead of replacing the last one; the cast keeps the low 32 bits, so the id
            // can be negative.
            int requestCode = (int) System.currentTimeMillis();
            PendingIntent piContentIntent = PendingIntent.getActivity(context,
                    (int) System.currentTimeMillis(), intent, contentIntentFlags());
            NotificationCompat.Builder builder = new
                    NotificationCompat.Builder(context);
            NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
            style.bigPicture(bitmap);
            String title = params.get("title");
            String content = params.get("message");
            // The summary line under the expanded picture is "desc" when present, otherwise the
            // message body.
            if (params.containsKey("desc"))
                style.setSummaryText(params.get("desc"));
            else
                style.setSummaryText(content);
            builder.setStyle(style);
            builder.setContentTitle(title);
            builder.setContentText(content);
            builder.setContentIntent(piContentIntent);
            builder.setSmallIcon(getNotificationIcon());
            builder.setTicker(content);
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            Bitmap large = BitmapFactory.decodeResource(context.getResources(),
                    R.mipmap.ic_launcher);
            builder.setLargeIcon(large);
            // The timestamp is fixed at 0 instead of the posting time.
            builder.setWhen(0);

            NotificationManager notificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            // From API 26 a notification needs a channel; its id and name are both the app name,
            // and creating a channel whose id already exists does not add a second one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = context.getResources().getString(R.string.app_name);
                builder.setChannelId(channelId);
                NotificationChannel channel = new NotificationChannel(channelId,
                        context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }
            Notification n = builder.build();
            // Auto-cancel removes the notification when it is tapped; default sound and vibration
            // are added to the defaults bits.
            n.flags |= Notification.FLAG_AUTO_CANCEL;
            n.defaults |= Notification.DEFAULT_SOUND;
            n.defaults |= Notification.DEFAULT_VIBRATE;
            notificationManager.notify(requestCode, n);
        } catch (Exception e) {
        }
    }

    /**
     * Glide's submit().get() blocks the calling thread until the bitmap loads, so this must not
     * run on the main thread; a failed or null load posts nothing.
     */
    private static void downloadImageAndShow(final Context context, final Map<String, String> data) {
        try {
            String img = data.get("img");
            RequestBuilder<Bitmap> requestBuilder = Glide.with(context).asBitmap();
            requestBuilder.load(img);
            FutureTarget<Bitmap> futureBitmap = requestBuilder.submit();
            Bitmap bmp = futureBitmap.get();
            if (bmp != null) {
                showNotification(context, bmp, data);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Text-only path, although a map with "img" is handed to the blocking download path and the
     * method returns.
     */
    public static void sendNotification(Context context, Map<String, String> params) {

        if (params.containsKey("img")) {
            downloadImageAndShow(context, params);
            return;
        }

        Intent intent = new Intent();
        intent.putExtra("data", new Gson().toJson(params));
        if (params.containsKey("redirect")) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(params.get("redirect")));
        } else {
            intent.setClass(context, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        }

        int requestCode = (int) System.currentTimeMillis();
        // A distinct, time-based request code keeps the system from treating this PendingIntent as
        // the same one as an earlier notification's and reusing it.
        PendingIntent piContentIntent = PendingIntent.getActivity(context,
                (int) System.currentTimeMillis(), intent, contentIntentFlags());

        NotificationCompat.Builder builder = new
                NotificationCompat.Builder(context);

        String title = params.get("title");
        String content = params.get("message");

        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setContentIntent(piContentIntent);
        builder.setSmallIcon(getNotificationIcon());
        builder.setTicker(content);
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        Bitmap large = BitmapFactory.decodeResource(context.getResources(),
                R.mipmap.ic_launcher);
        builder.setLargeIcon(large);
        builder.setWhen(0);
        // Big-text style lets long messages expand in full, with the title repeated as the
        // expanded heading.
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(content);
        bigTextStyle.setBigContentTitle(title);
        builder.setStyle(bigTextStyle);

        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = context.getResources().getString(R.string.app_name);
            builder.setChannelId(channelId);
            NotificationChannel channel = new NotificationChannel(channelId,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        Notification n = builder.build();
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        n.defaults |= Notification.DEFAULT_SOUND;
        n.defaults |= Notification.DEFAULT_VIBRATE;
        notificationManager.notify(requestCode, n);
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "From: " + remoteMessage.getFrom());
        // Keys from the data payload come first; a notification payload then overwrites any data
        // keys with the same names.
        Map<String, String> params = remoteMessage.getData();

        RemoteMessage.Notification notification = remoteMessage.getNotification();

        if (notification != null) {
            Log.d(TAG, "Message Notification Body: " + notification.getBody());
            // Title and body go under the same keys that data-only messages use, so later code
            // never needs to know which payload kind arrived.
            params.put("title", notification.getTitle());
            params.put("message", notification.getBody());
            if(notification.getImageUrl()!= null)
                params.put("img", notification.getImageUrl().toString());
            if (notification.getLink() != null)
                params.put("redirect", notification.getLink().toString());
            if (notification.getClickAction() != null)
                params.put("action", notification.getClickAction());
        }

        // Check if message contains a data payload.
        if (params.size() > 0) {
            // An image URL sends the message to the background worker; otherwise the text
            // notification is built right away.
            Log.d(TAG, "Message data payload: " + params);
            if (params.containsKey("img")) {
                scheduleImageWork(params);
            } else {
                sendNotification(this, params);
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

    }

    /**
     * Called when a new registration token is generated.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);

        // Each refreshed token is passed to AppUtils.sendPushToken.
        AppUtils.sendPushToken(this, token);
    }
}
