/*
 * Drives the launcher MainActivity under Robolectric three ways: with the default config, with a
 * theme that names no splash image, and with the server closed. Each run goes through start, which
 * builds the splash, checks its progress dialog and waits until it has queued its next activity,
 * then through assertOpensHome, which takes that intent and checks that it names HomeActivity and
 * that the splash is finishing. Elapsed uptime shows whether the 2000 ms wait happened. The
 * server's fileRequests count shows whether the image came from the network or from the cached
 * file.
 */
package com.allezo.quotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;

import com.allezo.quotes.activity.HomeActivity;
import com.allezo.quotes.activity.MainActivity;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProgressDialog;

/** Jobs 1 and 2: the application and the splash screen. */
public class SplashTest extends AppTest {

    private MainActivity start() throws InterruptedException {
        final MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Initializing...", ((ShadowProgressDialog) shadowOf(ShadowDialog.getLatestDialog())).getMessage());
        // Waits until the splash has queued its next activity; peek, not get, leaves that intent
        // in place for assertOpensHome to take.
        runUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return splash;
    }

    private static void assertOpensHome(MainActivity splash) {
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void firstStartDownloadsAndCachesTheSplashThenSecondStartUsesTheCache() throws Exception {
        assertTrue("Flurry started by QuotesApp", FlurryAgent.isSessionActive());
        assertTrue(app instanceof QuotesApp);
        long started = SystemClock.uptimeMillis();
        MainActivity first = start();
        // Uptime is Robolectric's clock rather than real time, so this shows that the splash
        // waited its 2000 ms.
        assertTrue("the timer ran", SystemClock.uptimeMillis() - started >= 2000);
        assertOpensHome(first);
        assertTrue(new File(app.getFilesDir(), "splashsplash.png").exists());
        assertTrue(first.findViewById(R.id.splashLayout).getBackground() instanceof BitmapDrawable);
        // The first start made exactly one file download, and the second start must not add
        // another.
        assertEquals(1, server.fileRequests.size());

        MainActivity second = start();
        assertOpensHome(second);
        assertNotNull(((BitmapDrawable) second.findViewById(R.id.splashLayout).getBackground()).getBitmap());
        assertEquals("no second download", 1, server.fileRequests.size());
    }

    @Test
    public void themeWithoutSplashImageOpensHomeAfterTheTimer() throws Exception {
        // Points the server at a config whose theme has no splash entry; Files.write returns the
        // path it wrote.
        server.config = Files.write(Files.createTempFile("config", ".json"), "{\"theme\": {}}".getBytes("UTF-8"));
        long started = SystemClock.uptimeMillis();
        assertOpensHome(start());
        assertTrue("the timer ran", SystemClock.uptimeMillis() - started >= 2000);
    }

    @Test
    public void serverDownOpensHomeAtOnce() throws Exception {
        // With the server closed, the config request fails, so the splash goes home with no image
        // and no timer.
        server.close();
        long started = SystemClock.uptimeMillis();
        MainActivity splash = start();
        assertOpensHome(splash);
        assertTrue("no timer", SystemClock.uptimeMillis() - started < 2000);
        assertFalse(splash.findViewById(R.id.splashLayout).getBackground() instanceof BitmapDrawable);
    }
}
