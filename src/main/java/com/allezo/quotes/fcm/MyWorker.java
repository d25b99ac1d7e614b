/*
 * Background job that fetches the image named by "img" in its input data and posts the big-picture
 * notification. If loading throws, it falls back to sendNotification with the same map. It reports
 * success either way, so WorkManager does not run it again.
 */
package com.allezo.quotes.fcm;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.FutureTarget;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MyWorker extends Worker {

    public MyWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {

        Map<String, Object> map = getInputData().getKeyValueMap();
        Map<String, String> data = new HashMap<>();
        Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> pair = it.next();
            // Input values come back as Object; toString turns the strings stored by
            // scheduleImageWork back into a String map.
            data.put(pair.getKey(), pair.getValue().toString());
        }
        try {
            String img = data.get("img");
            RequestBuilder<Bitmap> requestBuilder = Glide.with(getApplicationContext()).asBitmap();
            requestBuilder.load(img);
            FutureTarget<Bitmap> futureBitmap = requestBuilder.submit();
            // Blocking here is fine because doWork runs on a WorkManager background thread.
            Bitmap bmp = futureBitmap.get();
            if (bmp != null) {
                MyFirebaseMessagingService.showNotification(getApplicationContext(), bmp, data);
            }
        } catch (Exception e) {
            e.printStackTrace();
            MyFirebaseMessagingService.sendNotification(getApplicationContext(), data);
        }
        return Result.success();
    }
}
