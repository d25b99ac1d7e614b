/*
 * Builds a map with the keys "title" and "message" from string resources. It hands the map to the
 * messaging service's static sendNotification, so the reminder is posted the same way as a text
 * message with those keys.
 */
package com.allezo.quotes.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.allezo.quotes.R;
import com.allezo.quotes.fcm.MyFirebaseMessagingService;

import java.util.HashMap;
import java.util.Map;

/**
 * Fired by the daily alarm: posts the reminder, whose tap opens MainActivity.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Map<String, String> params = new HashMap<>();
        params.put("title", context.getString(R.string.app_name));
        params.put("message", context.getString(R.string.reminder_message));
        MyFirebaseMessagingService.sendNotification(context, params);
    }
}
