package com.allezo.quotes;

import com.flurry.android.FlurryAgent;

import d.n.b;

public class QuotesApp extends b {
    @Override
    public void onCreate() {
        // Superclass setup completes before Flurry starts with the resource id.
        super.onCreate();

        // configure Flurry
        new FlurryAgent.Builder()
                .build(this, getString(R.string.flurry_id));
    }
}
