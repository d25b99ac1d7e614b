/*
 * Exercises MyFirebaseMessagingService and AlarmScheduler on a service built by Robolectric. Data
 * and console messages must each post a big-text notification whose tap opens MainActivity or the
 * redirect link. Image messages go through background work that downloads the picture from the
 * replacement server. New tokens are posted to the server and saved in the "fcm" preferences, and
 * the daily reminder is a single alarm posted through sendNotification.
 */
package com.allezo.quotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.allezo.quotes.activity.MainActivity;
import com.allezo.quotes.alarm.AlarmScheduler;
import com.allezo.quotes.fcm.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

/** Jobs 14 to 16 and 3: push messages, the push token and the daily reminder. */
public class PushTest extends AppTest {
    private MyFirebaseMessagingService service;
    private NotificationManager notifications;

    @Before
    public void createService() {
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** A message as FCM delivers it: data keys as they are, the notification payload under gcm.n.* */
    private static RemoteMessage message(String... keysAndValues) {
        Bundle bundle = new Bundle();
        // Keys and values alternate, so an odd count throws on the missing value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    /** The notification manager keeps no posting order, so a notification is found by its title. */
    private Notification posted(String title) {
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            // String.valueOf turns a missing title into "null", which never matches a real title.
            if (title.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return notification;
            }
        }
        throw new AssertionError("no notification titled " + title);
    }

    private static Intent tap(Notification notification) {
        // The saved intent is the one the content PendingIntent starts on a tap.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void textMessagesPostABigTextNotificationThatOpensTheAppOrTheLink() throws Exception {
        // The plain data keys title and message produce a big-text notification.
        service.onMessageReceived(message("title", "Hello", "message", "A new quote"));
        Notification text = posted("Hello");
        assertEquals("A new quote", text.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(MainActivity.class.getName(), tap(text).getComponent().getClassName());

        Thread.sleep(2); // the clock's millisecond is the notification id
        // gcm.n.e set to 1 marks a notification payload; its title and body must be used like the
        // data keys, and redirect turns the tap into a VIEW of that link.
        service.onMessageReceived(message("gcm.n.e", "1", "gcm.n.title", "From console", "gcm.n.body", "Body text",
                "redirect", "https://quotes.example/new"));
        Notification merged = posted("From console");
        assertEquals("Body text", merged.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(Intent.ACTION_VIEW, tap(merged).getAction());
        assertEquals(Uri.parse("https://quotes.example/new"), tap(merged).getData());
        // Two notifications remain, which requires their two ids to differ.
        assertEquals(2, shadowOf(notifications).size());
    }

    @Test
    public void imageMessagesRunTheWorkerAndPostABigPicture() throws Exception {
        service.onMessageReceived(message("title", "Picture", "message", "See this", "desc", "Today's pick",
                "img", "http://quotes.example/love/1.png"));
        // The picture is fetched in background work, so the notification appears only after the
        // download from the server.
        runUntil(() -> shadowOf(notifications).size() == 1);
        Notification picture = posted("Picture");
        assertNotNull(picture.extras.get(Notification.EXTRA_PICTURE));
        // desc becomes the summary text under the big picture.
        assertEquals("Today's pick", picture.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        assertTrue(server.fileRequests.contains("/love/1.png"));
    }

    @Test
    public void tokensAreAddedThenUpdatedAndSentOnlyWhenNew() throws Exception {
        service.onNewToken("first");
        // The first token is posted with cmd "add" and the package name, and then saved.
        runUntil(() -> server.tokenPosts.size() == 1 && "first".equals(savedToken()));
        assertEquals("add", server.tokenPosts.get(0).get("cmd"));
        assertEquals("com.allezo.quotes", server.tokenPosts.get(0).get("pkg"));

        service.onNewToken("second");
        runUntil(() -> "second".equals(savedToken()));
        // A changed token is posted as "update", with the old token under "token" and the new one
        // under "newtoken"; the server then holds only the new one.
        assertEquals("update", server.tokenPosts.get(1).get("cmd"));
        assertEquals("first", server.tokenPosts.get(1).get("token"));
        assertEquals("second", server.tokenPosts.get(1).get("newtoken"));
        assertEquals("[second]", server.tokens.toString());

        // Repeating the saved token must post nothing; it is sent while the server is still up, so
        // any post would have been counted.
        service.onNewToken("second");
        server.close();
        service.onNewToken("third");
        // Half a second plus an idle of the main looper give the failing post time to finish
        // before the checks.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("the same token sends nothing", 2, server.tokenPosts.size());
        // The post for "third" fails with the server closed, and the saved token must stay
        // "second".
        assertEquals("a failed post keeps the old token", "second", savedToken());
    }

    private String savedToken() {
        return app.getSharedPreferences("fcm", Context.MODE_PRIVATE).getString("token", "");
    }

    @Test
    public void dailyReminderIsOneAlarmThatPostsTheReminder() {
        AlarmScheduler.schedule(app);
        // Scheduling twice must still leave one alarm that repeats every INTERVAL_DAY.
        AlarmScheduler.schedule(app);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.getScheduledAlarms().get(0).interval);

        // Firing the alarm runs AlarmReceiver, and idling the main looper lets the broadcast be
        // delivered.
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();
        // get(0) is the only notification, since this test posts nothing else.
        Notification reminder = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.reminder_message), reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(), tap(reminder).getComponent().getClassName());
    }
}
