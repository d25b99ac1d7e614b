/*
 * Two argument-less outcomes of the config load: it arrived or it failed.
 */
package com.allezo.quotes.activity.callback;

/**
 * Told by AppUtils.fetchInitialData whether the config arrived.
 */
public interface SplashCallback {
    void onDataLoaded();

    void onLoadFailed();
}
