/*
 * Sets one repeating wake-up alarm that broadcasts to AlarmReceiver.
 */
package com.allezo.quotes.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Schedules the daily reminder. The same request code and FLAG_UPDATE_CURRENT make a repeat call
 * replace the alarm instead of adding another.
 */
public class AlarmScheduler {

    public static void schedule(Context context) {
        // Recent Android versions require PendingIntents to state their mutability, and the
        // receiver needs nothing filled into the intent.
        PendingIntent operation = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The first delivery is one day after the call, not now. Inexact repeating lets the system
        // batch the alarm with others, so it may arrive later than the exact time.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                AlarmManager.INTERVAL_DAY, operation);
    }
}
