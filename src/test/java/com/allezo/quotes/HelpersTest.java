/*
 * Checks AppUtils and ConnectionType against shadowed system services. It covers the connection
 * message for wifi, mobile and no network, package detection through the shadow package manager,
 * and the fallback of rateApp to a web page.
 */
package com.allezo.quotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.allezo.quotes.util.AppUtils;
import com.allezo.quotes.util.ConnectionType;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Job 17: the helpers other parts call. */
public class HelpersTest extends AppTest {

    @Test
    public void connectionMessageFollowsTheNetworkType() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Only the network type changes between the first two checks, so the message must depend
        // on the type alone.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("Wifi enabled", ConnectionType.getConnectionMessage(app));
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("Mobile data enabled", ConnectionType.getConnectionMessage(app));
        // A null active network must give both the "Not connected" message and false from
        // isNetworkConnected.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertEquals("Not connected to Internet", ConnectionType.getConnectionMessage(app));
        assertFalse(AppUtils.isNetworkConnected(app));
    }

    @Test
    public void packageInstalledOnlyWhenThePackageManagerKnowsIt() {
        install("com.whatsapp");
        assertTrue(AppUtils.isPackageInstalled("com.whatsapp", app));
        // A package never installed in this test must read as absent.
        assertFalse(AppUtils.isPackageInstalled("com.facebook.katana", app));
    }

    @Test
    public void rateAppFallsBackToTheWebPageWithoutAStoreApp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.allezo.quotes"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "com.android.browser";
        browser.activityInfo.name = "Browser";
        // Only the web URL resolves, to a browser entry built here.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With checkActivities on, Robolectric throws ActivityNotFoundException for any started
        // intent that nothing resolves, so any other intent rateApp tries fails and the web page
        // must be its fallback.
        shadowOf(app).checkActivities(true);

        AppUtils.rateApp(activity);

        // The activity's next started intent must carry the web URL.
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }
}
