/*
 * A navigation drawer view that inflates a panel with three social links and a grid of other apps
 * loaded from a remote JSON list. loadMoreApps must run before any link is tapped, because it is
 * the only place drawerLayout is set and each link handler closes the drawer through it. The app
 * list is cached in the default shared preferences under "more" and reused when the request fails.
 * Tapping a grid item opens that package if it is installed, and otherwise opens its store page.
 */
package com.allezo.quotes.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.flurry.android.FlurryAgent;
import com.google.android.material.navigation.NavigationView;
import com.allezo.quotes.R;
import com.allezo.quotes.adapters.AppListAdapter;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomNavigationView extends NavigationView implements AdapterView.OnItemClickListener {

    /**
     * Set in the loadMoreApps listeners; onItemClick does nothing while it is null.
     */
    private AppListAdapter moreAppsAdapter;

    private DrawerLayout drawerLayout;


    /**
     * The constructor used when the view is inflated from XML; the panel's children are added
     * right away.
     */
    public CustomNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Looks the view up on every call, so the result is null if the inflated layout has no such
     * id.
     */
    public View getBottomPanel() {
        return findViewById(R.id.bottomp);
    }

    private void initViews() {
        // Inflating with this view as root adds the layout's views as its children, which the
        // findViewById calls below depend on.
        LayoutInflater.from(getContext()).inflate(R.layout.moreapps, this);
        findViewById(R.id.facebook).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onFacebookClicked(v);
            }
        });
        findViewById(R.id.twitter).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onTwitterClicked(v);
            }
        });
        findViewById(R.id.gplus).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onGooglePlusClicked(v);
            }
        });
    }


    /**
     * Tries the page in the "com.facebook.katana" app with the link from buildFacebookUrl; if no
     * activity there can take the intent, the web page opens instead. The event is logged as timed
     * on either path.
     */
    private void onFacebookClicked(View v) {
        drawerLayout.closeDrawer(GravityCompat.START);
        try {
            Intent fbIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(buildFacebookUrl(getContext(), "examplepage")));
            fbIntent.setPackage("com.facebook.katana");
            getContext().startActivity(fbIntent);
        } catch (ActivityNotFoundException e) {
            getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.facebook.com/examplepage/")));
        }
        FlurryAgent.logEvent("NAV_FACEBOOK_CLICKED", true);
    }

    /**
     * Any ActivityNotFoundException is swallowed, so if nothing can open the link the tap only
     * closes the drawer and logs the event.
     */
    private void onTwitterClicked(View v) {
        drawerLayout.closeDrawer(GravityCompat.START);
        try {
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/examplehandle")));
        } catch (ActivityNotFoundException e) {
        }
        FlurryAgent.logEvent("NAV_TWITTER_CLICKED", true);
    }

    /**
     * Same pattern as onTwitterClicked: a failure to open is ignored and the event is still
     * logged.
     */
    private void onGooglePlusClicked(View v) {
        drawerLayout.closeDrawer(GravityCompat.START);
        try {
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://plus.google.com/u/0/100000000000000000000")));
        } catch (ActivityNotFoundException e) {
        }
        FlurryAgent.logEvent("NAV_GPLUS_CLICKED", true);
    }

    /**
     * Same check as AppUtils.isNetworkConnected: the device counts as online only when an active
     * network reports connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null) {
            if (activeNetworkInfo.isConnected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false when the package has no launch intent or when starting it throws; true means
     * startActivity returned without error.
     */
    public static boolean openAppByPackage(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            Intent intent = packageManager.getLaunchIntentForPackage(packageName);
            if (intent == null) {
                return false;
            }
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    public static void openPlayStore(Context context, String packageName) {
        if (!isNetworkAvailable(context)) {
            Toast.makeText(context, "Please enable your data connection.", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id="
                            + packageName)));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (moreAppsAdapter != null) {
            JSONObject json = (JSONObject) moreAppsAdapter.getItem(position);
            String pkg = json.optString("pkg");
            if (!AppUtils.isPackageInstalled(pkg, getContext())) {
                openPlayStore(getContext(), json.optString("pkg", pkg));
            } else {
                if (!openAppByPackage(getContext(), pkg)) {
                    openPlayStore(getContext(), json.optString("pkg", pkg));
                }
            }
        }
    }


    public String buildFacebookUrl(Context context, String fullId) {
        PackageManager packageManager = context.getPackageManager();

        try {
            int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
            boolean activated = packageManager.getApplicationInfo("com.facebook.katana", 0).enabled;

            if (activated) {
                // Newer Facebook app versions open pages through the faceweb modal link
                if ((versionCode >= 3002850)) {
                    return "fb://facewebmodal/f?href=https://www.facebook.com/" + fullId + "/";
                } else {
                    return "fb://page/" + fullId;
                }
            } else {
                return "https://www.facebook.com/" + fullId + "/";
            }
        } catch (PackageManager.NameNotFoundException e) {
            return "https://www.facebook.com/" + fullId + "/";
        }

    }


    /**
     * Stores drawerLayout for the link handlers and requests the list at immediate priority. The
     * current time in milliseconds goes into the query, so each request URL differs.
     */
    public void loadMoreApps(final DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
        final String url = "https://catalog.partner-host.example/adlist.php?vendor=allezo&time=" + System.currentTimeMillis();
        ANRequest.GetRequestBuilder request = AndroidNetworking.get(url);
        request.setPriority(Priority.IMMEDIATE);
        request.build().getAsJSONArray(new JSONArrayRequestListener() {
            @Override
            public void onResponse(JSONArray array) {
                // Leave this app itself out of the list
                JSONArray filtered = new JSONArray();
                try {
                    // A non-object entry makes optJSONObject return null and this call throw; the
                    // empty catch then leaves array unfiltered.
                    for (int i = 0; i < array.length(); i++) {
                        if (!array.optJSONObject(i).optString("pkg").equals(getContext().getPackageName())) {
                            filtered.put(array.optJSONObject(i));
                        }
                    }
                    array = filtered;
                } catch (Exception e) {

                }

                View moreAppsLayout = findViewById(R.id.moreAppsLayout);
                moreAppsLayout.setVisibility(View.VISIBLE);
                GridView gridView = moreAppsLayout.findViewById(R.id.grid);
                moreAppsAdapter = new AppListAdapter(getContext(), array);
                gridView.setAdapter(moreAppsAdapter);
                gridView.setOnItemClickListener(CustomNavigationView.this);
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());

                // The filtered list is cached even when it is empty, so a later failed request
                // shows an empty, hidden panel rather than an older list.
                sp.edit().putString("more", array.toString()).apply();
                // "isFirstTime" defaults to true, so drawerLayout.openDrawer runs once, on the first
                // successful load after install. After that the flag stays false.
                if (sp.getBoolean("isFirstTime", true)) {
                    sp.edit().putBoolean("isFirstTime", false).apply();
                    drawerLayout.openDrawer(GravityCompat.START);
                }
                // The layout was made visible above and is hidden again here when nothing is left
                // after filtering.
                if (array.length() == 0) {
                    moreAppsLayout.setVisibility(View.GONE);
                }
            }

            // If nothing is cached, this does nothing, so the panel keeps the visibility set in
            // the layout.
            @Override
            public void onError(ANError anError) {
                // Fall back to the last list that was loaded
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
                if (sp.contains("more")) {
                    try {
                        JSONArray array = new JSONArray(sp.getString("more", "[]"));
                        View moreAppsLayout = findViewById(R.id.moreAppsLayout);
                        moreAppsLayout.setVisibility(View.VISIBLE);
                        GridView gridView = moreAppsLayout.findViewById(R.id.grid);
                        moreAppsAdapter = new AppListAdapter(getContext(), array);
                        gridView.setAdapter(moreAppsAdapter);
                        gridView.setOnItemClickListener(CustomNavigationView.this);
                        if (array.length() == 0) {
                            moreAppsLayout.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        // A cached string that isn't valid JSON hides the panel.
                        findViewById(R.id.moreAppsLayout).setVisibility(View.GONE);
                    }
                }
            }
        });


    }
}
