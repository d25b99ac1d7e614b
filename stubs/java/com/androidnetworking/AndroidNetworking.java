/*
 * Stand-in for Fast Android Networking (com.amitshekhar.android:android-networking), which no
 * registry here serves: the members this app calls, written for it. See stubs/ in the README.
 */
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

/**
 * Only get and post; the library also has upload and download.
 */
public class AndroidNetworking {

    public static ANRequest.GetRequestBuilder get(String url) {
        return new ANRequest.GetRequestBuilder(url);
    }

    public static ANRequest.PostRequestBuilder post(String url) {
        return new ANRequest.PostRequestBuilder(url);
    }
}
