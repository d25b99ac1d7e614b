package com.allezo.quotes.util;

import android.content.Intent;
import android.widget.Toast;

/**
 * Runs on the UI thread. It dismisses the dialog first, so every outcome below ends with the
 * dialog closed.
 */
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
        Object temp = media;
        if (temp == null) {
            Toast.makeText(task.activity, "file is null", Toast.LENGTH_SHORT).show();
            return;
        }
        MediaShareTask wrapper = task;
        Intent temp1 =  AppUtils.buildShareIntent(wrapper.activity, temp, wrapper.multiple);
        if (temp1 != null) {
            // When the target app is missing, the chooser offers every matching app instead.
            if(AppUtils.isPackageInstalled(task.packageName,task.activity)){
                temp1.setPackage(task.packageName);
            }
            task.activity.startActivity(Intent.createChooser(temp1, "Share Via"));

        } else {
            Toast.makeText(task.activity, "Unbale to share. Something went wrong.", Toast.LENGTH_SHORT).show();
        }
    }
}
