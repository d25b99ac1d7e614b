/*
 * Runs on the UI thread to dismiss the progress dialog and open a chooser for the media that a
 * MediaShareTask downloaded.
 */
package com.allezo.quotes.util;

import android.content.Intent;
import android.widget.Toast;

class ShareLaunchTask implements Runnable {
    final MediaShareTask task;
    final Object media;

    ShareLaunchTask(MediaShareTask task, final Object media) {
        this.task = task;
        this.media = media;

    }

    @Override
    public void run() {
        task.dialog.dismiss();
        if (media == null) {
            Toast.makeText(task.activity, "file is null", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = AppUtils.buildShareIntent(task.activity, media, task.multiple);
        // The intent is limited to task.packageName only when that package is installed; otherwise
        // the chooser lists every app that matches.
        if (intent != null) {
            if(AppUtils.isPackageInstalled(task.packageName,task.activity)){
                intent.setPackage(task.packageName);
            }
            task.activity.startActivity(Intent.createChooser(intent, "Share Via"));

        } else {
            Toast.makeText(task.activity, "Unbale to share. Something went wrong.", Toast.LENGTH_SHORT).show();
        }
    }
}
