/*
 * Drives HomeActivity against the config from loadConfig and the replacement server. It covers the
 * category grid and its menu, the more-apps list in the drawer, and the social buttons. startHome
 * builds a new activity, waits for the more-apps adapter, which arrives asynchronously, and then
 * lets the drawer animation finish with settle. Grids are compared through names, a
 * semicolon-joined string of their items. Preferences persist across startHome calls within one
 * test, which is how the first-load and saved-list behaviour is checked.
 */
package com.allezo.quotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.allezo.quotes.activity.HomeActivity;
import com.allezo.quotes.activity.ShareActivity;
import com.allezo.quotes.util.CustomNavigationView;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 4 to 6: the home grid, more apps and the social links. */
public class HomeTest extends AppTest {
    private HomeActivity home;
    private GridView grid;
    private GridView moreApps;
    private DrawerLayout drawer;

    @Before
    public void config() throws Exception {
        loadConfig();
    }

    private void startHome() throws InterruptedException {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        grid = home.findViewById(R.id.gridView);
        moreApps = home.findViewById(R.id.grid);
        drawer = home.findViewById(R.id.drawer_layout);
        // The more-apps adapter is set only after its asynchronous load, so this wait must come
        // before any assertion about the drawer.
        runUntil(() -> moreApps.getAdapter() != null);
        settle();
    }

    /** Robolectric never draws, so the drawer's slide moves only on computeScroll. */
    private void settle() {
        // 100 steps of 16 ms move the main looper 1.6 s ahead, each followed by a scroll step of
        // the drawer.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    private static String names(GridView view) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            Object item = view.getAdapter().getItem(i);
            // More-apps items are JSON objects shown by their app_name; grid items are appended as
            // they are, giving for example "love/1.png;love/2.gif;".
            names.append(item instanceof JSONObject ? ((JSONObject) item).optString("app_name") : item).append(';');
        }
        return names.toString();
    }

    @Test
    public void gridShowsACategoryAndOpensTheViewerAndTheOptions() throws Exception {
        startHome();
        assertEquals("love/1.png;love/2.gif;", names(grid));
        // Only the .gif path shows the gif marker: position 0 is a .png and position 1 is a .gif.
        assertEquals(View.GONE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.gificon).getVisibility());
        assertEquals(View.VISIBLE, grid.getAdapter().getView(1, null, grid).findViewById(R.id.gificon).getVisibility());

        CustomNavigationView navigation = home.findViewById(R.id.nav_view);
        drawer.openDrawer(GravityCompat.START);
        // Menu id 1 is the second category; selecting it switches the grid and closes the drawer.
        assertTrue(navigation.getMenu().performIdentifierAction(1, 0));
        settle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals("life/1.png;life/2.png;life/3.png;", names(grid));

        // Clicking position 2 after the switch must send the Life list and that position to the
        // viewer.
        grid.performItemClick(null, 2, 2);
        Intent viewer = shadowOf(home).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("Life", viewer.getStringExtra("category"));
        assertEquals(Arrays.asList("life/1.png", "life/2.png", "life/3.png"), viewer.getStringArrayListExtra("list"));
        assertEquals(2, viewer.getIntExtra("position", -1));

        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The long press shows the options dialog, whose list has five rows.
        assertEquals(5, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount());
    }

    @Test
    public void moreAppsLeaveOutThisAppAreSavedAndOpenTheDrawerOnce() throws Exception {
        startHome();
        // The list leaves out this app's own package, which leaves two entries; the same two are
        // saved as a JSON array under "more".
        assertEquals("Status Saver;Wishes;", names(moreApps));
        assertEquals(2, new JSONArray(PreferenceManager.getDefaultSharedPreferences(app).getString("more", "")).length());
        // The first successful load opens the drawer.
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        // A second activity in the same test finds the saved list, so this load no longer counts
        // as the first one.
        startHome();
        assertFalse("only the first load opens the drawer", drawer.isDrawerOpen(GravityCompat.START));

        // With the server down, the list must come from preferences.
        server.close();
        startHome();
        assertEquals("the saved list", "Status Saver;Wishes;", names(moreApps));

        moreApps.performItemClick(null, 0, 0);
        // A more-apps tap opens the store page for that entry's package through a market: URI.
        assertEquals(Uri.parse("market://details?id=com.allezo.status"), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void socialButtonsCloseTheDrawerAndOpenThePage() throws Exception {
        startHome();
        // Without the app installed, the button closes the drawer and opens the plain web page.
        home.findViewById(R.id.facebook).performClick();
        settle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(Uri.parse("https://www.facebook.com/examplepage/"), shadowOf(app).getNextStartedActivity().getData());

        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        facebook.versionCode = 3002850;
        facebook.applicationInfo = new ApplicationInfo();
        facebook.applicationInfo.packageName = facebook.packageName;
        facebook.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(facebook);
        home.findViewById(R.id.facebook).performClick();
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals("com.facebook.katana", page.getPackage());
        assertEquals(Uri.parse("fb://facewebmodal/f?href=https://www.facebook.com/examplepage/"), page.getData());

        home.findViewById(R.id.twitter).performClick();
        // No app is installed for this button here, so it opens its web page.
        assertEquals(Uri.parse("https://twitter.com/examplehandle"), shadowOf(app).getNextStartedActivity().getData());
    }
}
