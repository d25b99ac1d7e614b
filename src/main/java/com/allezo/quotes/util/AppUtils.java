/*
 * Static helpers for an Android activity: fetching a remote JSON config, writing media into a
 * scratch folder and wrapping it in share intents, setting a downloaded image as wallpaper or
 * handing it to another app, and registering a push token. fetchInitialData stores the config in
 * the shared static appConfig, and buildShareIntent later reads it for the share text, so sharing
 * before a successful fetch uses a fixed link instead. The image actions show a non-cancelable
 * progress dialog, download with Glide on a new thread, then use runOnUiThread to dismiss the
 * dialog and start the next activity. buildShareIntent and saveBitmapToUri both empty and recreate
 * the same ".love" folder on external storage, so each call removes the files written by earlier
 * calls.
 */
package com.allezo.quotes.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.google.android.gms.ads.AdRequest;
import com.allezo.quotes.activity.callback.SplashCallback;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.StringRequestListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

import org.json.JSONObject;

public class AppUtils {
    /**
     * Deletes depth-first because File.delete removes a directory only when it is empty. A null
     * listFiles result skips the loop, and the result of delete is ignored, so a failed delete is
     * silent.
     */
    private static void deleteRecursively(File file) {
        if (file.isDirectory() && file.listFiles() != null) {
            File[] files = file.listFiles();
            for (File f : files) {
                deleteRecursively(f);
            }
        }
        file.delete();
    }

    /**
     * Config from the last successful fetchInitialData call. It stays null until then, and
     * buildShareIntent reads its "shareMsg" key.
     */
    public static JSONObject appConfig;

    /**
     * Blocks the activity with a non-cancelable dialog while the config is requested at immediate
     * priority. Both listener paths dismiss the dialog before calling back. callback may be null,
     * in which case a success only updates appConfig.
     */
    public static void fetchInitialData(final Activity activity, final SplashCallback callback) {
        final ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage("Initializing...");
        dialog.setCancelable(false);
        dialog.show();


        String configUrl = "https://data.config-host.example/getdata.php?allezo";
        ANRequest.GetRequestBuilder req = AndroidNetworking.get(configUrl);
        req.setPriority(Priority.IMMEDIATE);
        req.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                dialog.dismiss();
                appConfig = jsonObject;
                if (callback != null) {
                    callback.onDataLoaded();
                }
            }

            @Override
            public void onError(ANError anError) {
                dialog.dismiss();
                // Only a timeout shows a toast; any other error goes straight to onLoadFailed
                // without a message.
                if (anError.getCause() instanceof SocketTimeoutException) {
                    Toast.makeText(activity, "Server is unreachable right now. Try again later!", Toast.LENGTH_SHORT).show();
                }
                if (callback != null) {
                    callback.onLoadFailed();
                }
            }
        });



    }

    public static AdRequest createAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * Sizes the buffer from file.length(), cast to int, and fills it with a single read call. If
     * the file can't be opened or read, the stack trace is printed and the zero-filled buffer is
     * still returned.
     */
    private static byte[] readFileBytes(File file) {
        byte[] bytes = new byte[(int) file.length()];
        try {
            BufferedInputStream f = new BufferedInputStream(new FileInputStream(file));
            // Read file into an array of bytes
            f.read(bytes, 0, bytes.length);
            f.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bytes;
    }

    /**
     * Writes media into the freshly emptied folder and returns a send intent whose stream extra is
     * a FileProvider content URI. The runtime type of media decides the output: a Bitmap is
     * PNG-compressed at quality 100, a GifDrawable has its raw buffer copied, a File has its bytes
     * copied into an .mp4, and any other type leaves an empty .mp4. isBundle only switches the
     * action to ACTION_SEND_MULTIPLE; one stream is attached either way. Any exception returns
     * null.
     */
    static Intent buildShareIntent(Activity activity, Object media, boolean isBundle) {
        // saveBitmapToUri uses this same folder, so a URI it returned earlier no longer points at
        // a file once this runs.
        File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.love/");
        if (f.exists()) {
            deleteRecursively(f);
        }
        f.mkdirs();
        Intent intent = null;
        try {
            File file = null;
            if (media instanceof Bitmap) {
                // The file name is the current time in milliseconds, e.g. "1700000000000.png".
                // Bitmap gets .png, GifDrawable gets .gif, and anything else gets .mp4.
                file = new File(f, System.currentTimeMillis() + ".png");
            } else if (media instanceof GifDrawable) {
                file = new File(f, System.currentTimeMillis() + ".gif");
            } else {
                file = new File(f, System.currentTimeMillis() + ".mp4");
            }
            if (file.exists()) {
                file.delete();
            }

            intent = new Intent();
            if (!isBundle) {
                intent.setAction(Intent.ACTION_SEND);
            } else {
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            }

            // The config text is used only when it is present and not blank after trimming; for
            // example, "  " falls back to the fixed link.
            if (appConfig != null && appConfig.has("shareMsg") && appConfig.optString("shareMsg").trim().length() > 0) {
                intent.putExtra(Intent.EXTRA_TEXT, appConfig.optString("shareMsg"));
            } else {
                intent.putExtra(Intent.EXTRA_TEXT, "http://bit.ly/exampleshare");
            }

            if (media instanceof Bitmap || media instanceof GifDrawable) {
                intent.setType("image/*");
            } else {
                intent.setType("video/mp4");
            }
            FileOutputStream ostream = new FileOutputStream(file);
            if (media instanceof Bitmap) {
                ((Bitmap) media).compress(Bitmap.CompressFormat.PNG, 100, ostream);
            } else if (media instanceof GifDrawable) {
                // duplicate() gives a view of the buffer with its own position, and rewind() sets
                // that position to 0, so the whole buffer is written without moving the drawable's
                // own position.
                ostream.getChannel().write((ByteBuffer) ((GifDrawable) media).getBuffer().duplicate().rewind());
            } else if (media instanceof File) {
                ostream.write(readFileBytes((File) media));
            }
            ostream.flush();
            ostream.close();
            // This only marks the file for removal when the VM ends, so the receiving app can
            // still read it during the share.
            file.deleteOnExit();
            // getUriForFile throws when the file lies outside the paths the provider exposes; the
            // catch then returns null.
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, "com.allezo.quotes.provider", file));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return intent;
    }

    /**
     * Uses the same folder handling and PNG encoding as the Bitmap path in buildShareIntent, but
     * returns only the content URI, or null on any exception.
     */
    private static Uri saveBitmapToUri(Activity activity, Bitmap bitmap) {
        File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.love/");
        if (f.exists()) {
            deleteRecursively(f);
        }
        f.mkdirs();
        try {
            File file = new File(f, System.currentTimeMillis() + ".png");
            if (file.exists()) {
                file.delete();
            }
            FileOutputStream ostream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
            ostream.flush();
            ostream.close();
            file.deleteOnExit();
            return FileProvider.getUriForFile(activity, "com.allezo.quotes.provider", file);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * An active network that reports connected counts as online; no active network counts as
     * offline.
     */
    public static boolean isNetworkConnected(Context context) {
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
     * getPackageInfo throws NameNotFoundException for a package the device doesn't have, and the
     * catch turns that into false.
     */
    public static boolean isPackageInstalled(String packageName, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isOnMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }


    public static void rateApp(final Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id="+activity.getPackageName())));
        } catch (ActivityNotFoundException anfe) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id="
                            +activity.getPackageName())));
        }
    }

    /**
     * Glide's submit().get() blocks until the image is ready, so the download runs on a new
     * thread. Scaling and setting the wallpaper then run on the UI thread.
     */
    public static void setAsWallpaper(final Activity activity, final String url) {

        final ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setCancelable(false);
        dialog.setMessage("please wait...");
        dialog.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    RequestBuilder<Bitmap> builder = Glide.with(activity).asBitmap();
                    builder.load(url);
                    final Bitmap bitmap = builder.submit(720, 1280).get();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(bitmap==null){
                                Toast.makeText(activity, "Sorry! Unable to set wallpaper.", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            DisplayMetrics metrics = new DisplayMetrics();
                            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                            int width = metrics.widthPixels;
                            int height = metrics.heightPixels;
                            final WallpaperManager manager = WallpaperManager.getInstance(activity);
                            // Stretches the bitmap to exactly the display size without keeping the
                            // aspect ratio. For example, a 720 by 1280 bitmap on a 1080 by 2400
                            // display is scaled 1.5 times wide and 1.875 times tall.
                            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                            manager.suggestDesiredDimensions(width, height);
                            try {
                                manager.setBitmap(scaledBitmap);
                                Toast.makeText(activity, "Setted as wallpaper", Toast.LENGTH_SHORT).show();
                            } catch (IOException e) {
                                e.printStackTrace();
                                Toast.makeText(activity, "Sorry! Unable to set wallpaper.", Toast.LENGTH_SHORT).show();

                            }
                            dialog.dismiss();
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    // The toast is posted to the UI thread because this catch runs on the worker
                    // thread.
                    dialog.dismiss();

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, "Sorry! Unable to set wallpaper.", Toast.LENGTH_SHORT).show();
                        }
                    });

                }
            }
        }).start();
    }


    /**
     * Downloads a bitmap bounded to 512 by 512 and saves it through saveBitmapToUri. It is then
     * offered with ACTION_ATTACH_DATA, limited to the "com.whatsapp" package. A null bitmap or a
     * null URI ends with a toast instead.
     */
    public static void setAsProfilePhoto(final Activity activity, final String url) {

        final ProgressDialog dialog = new ProgressDialog(activity, ProgressDialog.THEME_HOLO_DARK);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(false);
        dialog.setMessage("Processing...");
        dialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    RequestBuilder<Bitmap> builder = Glide.with(activity).asBitmap();
                    builder.load(url);
                    final Bitmap bitmap = builder.submit(512, 512).get();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            if (bitmap == null) {
                                Toast.makeText(activity, "bitmap is null", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            Uri uri = saveBitmapToUri(activity, bitmap);
                            if (uri == null) {
                                Toast.makeText(activity, "Sorry!, Unable to process", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(uri, "image/*");
                            intent.setPackage("com.whatsapp");
                            activity.startActivity(Intent.createChooser(intent, "Set Profile Photo"));


                        }
                    });
                } catch (Exception e) {
                    // A failed download only closes the dialog; no message is shown.
                    dialog.dismiss();
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Follows the same download steps as setAsProfilePhoto, but passes the bitmap to
     * buildShareIntent as a single send and lets the user pick any target from a chooser.
     */
    public static void shareImage(final Activity activity, final String url) {
        final ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setCancelable(false);
        dialog.setMessage("Processing...");
        dialog.show();


        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    RequestBuilder<Bitmap> builder = Glide.with(activity).asBitmap();
                    builder.load(url);
                    final Bitmap bitmap = builder.submit(512, 512).get();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            if (bitmap == null) {
                                Toast.makeText(activity, "bitmap is null", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            Intent intent = buildShareIntent(activity, bitmap, false);
                            if (intent == null) {
                                Toast.makeText(activity, "Unable to share. Something went wrong.", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            activity.startActivity(Intent.createChooser(intent, "Share Picture"));

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    dialog.dismiss();
                }
            }
        }).start();
    }

    /**
     * Only shows the dialog and starts MediaShareTask on a new thread. That task chooses how to
     * download from url and packageName, and the dialog is dismissed on each path it reaches,
     * either in its catch or first thing in ShareLaunchTask.
     */
    public static void shareMedia(final Activity activity, final String packageName, final String url, final boolean multiple) {

        final ProgressDialog dialog = new ProgressDialog(activity, ProgressDialog.THEME_HOLO_DARK);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(false);
        dialog.setMessage("Processing...");
        dialog.show();

        new Thread(new MediaShareTask(url, packageName, activity, dialog, multiple)).start();
    }


    /**
     * Remembers the last token the server accepted under "token" in the "fcm" preferences. With no
     * stored token it sends cmd=add; with a different stored token it sends cmd=update with both
     * the old and the new token. An identical stored token returns before any request is sent. The
     * stored value changes only when the reply is exactly "success", so after a failed call the
     * next call sends the same request again.
     */
    public static void sendPushToken(final Context context, final String token) {
        final SharedPreferences sp = context.getSharedPreferences("fcm", Context.MODE_PRIVATE);
        String url = "https://push.config-host.example/posttoken.php";
        ANRequest.PostRequestBuilder request = AndroidNetworking.post(url);
        request.setPriority(Priority.IMMEDIATE);
        request.addBodyParameter("pkg", context.getPackageName());
        if (sp.getString("token", "").length() > 0) {
            if (sp.getString("token", "").equals(token)) {
                return;
            } else {
                request.addBodyParameter("cmd", "update");
                request.addBodyParameter("newtoken", token);
                request.addBodyParameter("token", sp.getString("token", ""));
            }
        } else {
            request.addBodyParameter("cmd", "add");
            request.addBodyParameter("token", token);
        }
        request.build().getAsString(new StringRequestListener() {
            @Override
            public void onResponse(String s) {
                if ("success".equals(s)) {
                    sp.edit().putString("token", token).apply();
                }
            }

            @Override
            public void onError(ANError anError) {

            }
        });
    }
}
