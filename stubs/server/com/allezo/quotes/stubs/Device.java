/*
 * The device's part under Robolectric, the app's host here: what Android does for an app that
 * Robolectric leaves out. Used by the start command (AppStart) and the tests.
 */
package com.allezo.quotes.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.startup.InitializationProvider;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

public final class Device {
    private Device() {
    }

    /** Android starts the manifest's providers when the process starts; Robolectric does not. */
    public static void startProviders() {
        // Starts only InitializationProvider; Android starts every provider its manifest declares.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.allezo.quotes.androidx-startup");
    }

    /**
     * Runs the main looper, its clock moving on as a device's would, while other threads (network,
     * Glide, WorkManager) do their work, until the condition holds or timeoutMs of real time pass.
     */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Looper time runs ahead of real time, moving 50 ms for each 20 ms slept.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        return true;
    }
}
