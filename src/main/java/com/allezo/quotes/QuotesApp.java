/*
 * Starts the Flurry analytics agent once when the application is created, keyed by the flurry_id
 * string resource.
 */
package com.allezo.quotes;

import com.flurry.android.FlurryAgent;

import androidx.multidex.MultiDexApplication;

public class QuotesApp extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();

        // configure Flurry
        new FlurryAgent.Builder()
                .build(this, getString(R.string.flurry_id));
    }
}
