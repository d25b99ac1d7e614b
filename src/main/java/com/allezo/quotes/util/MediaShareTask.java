/*
 * Background job started by AppUtils.shareMedia. It downloads the media at url with Glide as a
 * File (the .mp4 beside a GIF), a GifDrawable or a Bitmap, then posts a ShareLaunchTask to the UI
 * thread. ShareLaunchTask reads this task's fields later for the activity, dialog, package and
 * multiple flag.
 */
package com.allezo.quotes.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.gif.GifDrawable;

final class MediaShareTask implements Runnable {
    final String url;
    final String packageName;
    final Activity activity;
    final boolean multiple;
    final ProgressDialog dialog;

    MediaShareTask(final String url, final String packageName, final Activity activity,final ProgressDialog dialog,final boolean multiple) {
        this.url = url;
        this.packageName = packageName;
        this.activity = activity;
        this.dialog = dialog;
        this.multiple = multiple;
    }

    @Override
    public void run() {
        try {
            Object media = null;
            // Only a url ending exactly in ".gif" takes this branch, and the check is
            // case-sensitive; anything else is loaded as a Bitmap bounded to 512 by 512.
            if(url.endsWith(".gif")){
                // WhatsApp gets the video version of a GIF
                if(packageName.contains("whatsapp")){
                  // Expects an .mp4 at the same path as the GIF, e.g. "a/b.gif" becomes "a/b.mp4".
                  media = Glide.with(activity).download(url.substring(0, url.length() - ".gif".length()) + ".mp4").submit(512,512).get();
                }else{
                    RequestBuilder<GifDrawable> builder = Glide.with(activity).asGif();
                    builder.load(url);
                    media = builder.submit(512,512).get();
                }
            }else{
                RequestBuilder<Bitmap> builder = Glide.with(activity).asBitmap();
                builder.load(url);
                media = builder.submit(512,512).get();
            }
            activity.runOnUiThread(new ShareLaunchTask(this, media));
        } catch (Exception e) {
            // Any download failure ends here; the dialog is closed and no message is shown.
            dialog.dismiss();
            e.printStackTrace();
        }
    }
}
