/*
 * The start command (README): runs the app under Robolectric as a user would start it, against
 * the replacement server, and prints each screen it reaches and what it shows.
 * Run it with: mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.allezo.quotes.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.allezo.quotes.R;
import com.allezo.quotes.activity.HomeActivity;
import com.allezo.quotes.activity.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        try (ReplacementServer server = new ReplacementServer()) {
            Device.startProviders();
            Application app = RuntimeEnvironment.getApplication();
            System.out.println("[app] " + app.getClass().getName() + " started (" + app.getString(R.string.app_name) + ")");

            final MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
            System.out.println("[screen] MainActivity (launcher): dialog \""
                    + shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage() + "\"");
            Device.runUntil(() -> splash.findViewById(R.id.splashLayout).getBackground() instanceof BitmapDrawable
                    || shadowOf(splash).peekNextStartedActivity() != null, 15000);
            Drawable background = splash.findViewById(R.id.splashLayout).getBackground();
            if (background instanceof BitmapDrawable) {
                System.out.println("[screen] MainActivity shows the splash image "
                        + ((BitmapDrawable) background).getBitmap().getWidth() + "x"
                        + ((BitmapDrawable) background).getBitmap().getHeight());
            }
            Device.runUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 15000);
            Intent next = shadowOf(splash).getNextStartedActivity();
            System.out.println("[screen] MainActivity finished: " + splash.isFinishing() + ", opens "
                    + next.getComponent().getShortClassName());

            final Activity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
            final GridView drawerGrid = home.findViewById(R.id.grid);
            Device.runUntil(() -> drawerGrid.getAdapter() != null, 15000);
            GridView grid = home.findViewById(R.id.gridView);
            Menu menu = ((com.google.android.material.navigation.NavigationView) home.findViewById(R.id.nav_view)).getMenu();
            StringBuilder categories = new StringBuilder();
            for (int i = 0; i < menu.size(); i++) {
                categories.append(i == 0 ? "" : ", ").append(menu.getItem(i).getTitle());
            }
            System.out.println("[screen] HomeActivity: drawer categories [" + categories + "]");
            System.out.println("[screen] HomeActivity: grid shows " + items(grid.getAdapter()));
            System.out.println("[screen] HomeActivity: more apps " + items(drawerGrid.getAdapter()));
        }
    }

    private static String items(ListAdapter adapter) {
        StringBuilder text = new StringBuilder("[");
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            text.append(i == 0 ? "" : ", ").append(item instanceof JSONObject ? ((JSONObject) item).optString("app_name") : item);
        }
        return text.append("]").toString();
    }
}
