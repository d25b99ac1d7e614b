/*
 * Base for the Robolectric tests. Before each test it resets static state that Robolectric would
 * otherwise carry over, starts a fresh ReplacementServer and the device providers, and closes the
 * server after the test. Subclasses use loadConfig for the config, install to register packages,
 * and runUntil to wait for background work.
 */
package com.allezo.quotes;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.allezo.quotes.stubs.Device;
import com.allezo.quotes.stubs.ReplacementServer;
import com.allezo.quotes.util.AppUtils;
import com.bumptech.glide.Glide;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each test a new process of the app, with the replacement server up. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected ReplacementServer server;

    @Before
    public void newProcess() throws Exception {
        // Robolectric keeps static singletons from test to test; a new process has none
        Glide.tearDown();
        // Reset so that tests which skip loadConfig see no config at all.
        AppUtils.appConfig = null;
        for (String[] singleton : new String[][] {{"androidx.work.impl.WorkManagerImpl", "sDelegatedInstance"},
                {"androidx.work.impl.WorkManagerImpl", "sDefaultInstance"}, {"androidx.startup.AppInitializer", "sInstance"},
                {"androidx.core.content.FileProvider", "sCache"}}) {
            // The private static fields are reached by reflection; Class.forName or
            // getDeclaredField throws if a name is not found, which fails setup.
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            // Map-valued caches are emptied in place, and the other singletons are set to null so
            // their next use builds a new instance.
            if (field.get(null) instanceof Map) {
                ((Map<?, ?>) field.get(null)).clear();
            } else {
                field.set(null, null);
            }
        }
        app = RuntimeEnvironment.getApplication();
        server = new ReplacementServer();
        Device.startProviders();
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** What the splash leaves behind: the config as the server serves it. */
    protected static void loadConfig() throws Exception {
        // The path is relative to the working directory, so the tests must run from the folder
        // that holds stubs/.
        AppUtils.appConfig = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/config.json")), "UTF-8"));
    }

    protected void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Only the package name is set; that is what AppUtils.isPackageInstalled is checked
        // against in HelpersTest.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    protected static void runUntil(BooleanSupplier condition) throws InterruptedException {
        // The limit is 15000 ms; the assertion fails with "timed out" when Device.runUntil reports
        // that the condition never held.
        assertTrue("timed out", Device.runUntil(condition, 15000));
    }
}
