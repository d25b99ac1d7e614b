/*
 * Drives ShareActivity, the viewer that HomeActivity starts, with the Life list from startViewer
 * and the config from loadConfig. Gestures are sent as raw MotionEvents, and a long press opens
 * the options dialog whose "item" argument tells which image is shown. Shares are checked through
 * the chooser intent they start and the file behind its content URI, which sharedFile maps back to
 * the .love folder on external storage. Other tests cover removed ads, the wallpaper confirmation,
 * a storage failure, and the extended options for gifs and the profile photo.
 */
package com.allezo.quotes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.allezo.quotes.activity.ShareActivity;
import com.allezo.quotes.share.ExtendedOptionsDialogFragment;
import com.allezo.quotes.util.AppUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 7 to 13: the viewer, its buttons, the option dialogs and what they share or set. */
public class ShareTest extends AppTest {
    private ShareActivity viewer;

    @Before
    public void config() throws Exception {
        loadConfig();
    }

    private void startViewer(int position) {
        Intent intent = new Intent(app, ShareActivity.class);
        intent.putExtra("category", "Life");
        // This is the list HomeActivity sends for the Life category, so positions 0 to 2 address
        // life/1.png to life/3.png.
        intent.putStringArrayListExtra("list", new ArrayList<>(Arrays.asList("life/1.png", "life/2.png", "life/3.png")));
        intent.putExtra("position", position);
        viewer = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
    }

    private void touch(View view, int action, float x, long downTime, long time) {
        // Every event is at y 500 with no meta state; only x and the times vary.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, time, action, x, 500, 0));
    }

    /** A horizontal fling by dx, then a long press, which opens the options dialog on the image shown. */
    private String swipeThenShownItem(float dx) {
        View image = viewer.findViewById(R.id.image);
        long t = SystemClock.uptimeMillis();
        // A down, a move halfway and an up within 20 ms make a fast horizontal fling of dx pixels;
        // a negative dx is a left swipe.
        touch(image, MotionEvent.ACTION_DOWN, 500, t, t);
        touch(image, MotionEvent.ACTION_MOVE, 500 + dx / 2, t, t + 10);
        touch(image, MotionEvent.ACTION_UP, 500 + dx, t, t + 20);
        // A second down with no up, followed by a second of looper time, passes the long-press
        // timeout and opens the dialog tagged "options".
        touch(image, MotionEvent.ACTION_DOWN, 500, t + 100, t + 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The item argument is the path shown after the fling; with dx 0 there is no swipe, so it
        // is the starting image.
        return viewer.getFragmentManager().findFragmentByTag("options").getArguments().getString("item");
    }

    /** Waits for the chooser the share started and returns the intent it offers. */
    private Intent awaitChooser() throws InterruptedException {
        // The share starts its chooser asynchronously, so the test waits until some activity has
        // been started.
        runUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static File sharedFile(Uri uri) {
        assertEquals("com.allezo.quotes.provider", uri.getAuthority());
        // The last segment of the URI is taken as the file name inside the hidden .love folder on
        // external storage.
        return new File(Environment.getExternalStorageDirectory(), ".love/" + uri.getLastPathSegment());
    }

    private void chooseRow(int row) {
        // Idling first lets the dialog that was just shown be created before its row is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(row);
    }

    @Test
    public void viewerShowsTheImageWrapsOnSwipesAndTakesTheThemeColour() throws Exception {
        startViewer(2);
        // Position 2 loads life/3.png from the server.
        runUntil(() -> server.fileRequests.contains("/life/3.png"));
        assertEquals(Color.parseColor("#00897B"), ((ColorDrawable) viewer.findViewById(R.id.linearLayout1).getBackground()).getColor());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.adView).getVisibility());

        // Swipes wrap around. A left swipe from the last image gives the first, and the next right
        // swipe, from that first image, gives the last again.
        assertEquals("left swipe from the last", "life/1.png", swipeThenShownItem(-400));
        assertEquals("right swipe from the first", "life/3.png", swipeThenShownItem(400));
    }

    @Test
    public void removedAdsHideTheBannerAndMakeNoInterstitial() throws Exception {
        // commit writes synchronously, so the flag is stored before the activity reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("IS_ADS_REMOVED", true).commit();
        startViewer(0);
        assertEquals(View.GONE, viewer.findViewById(R.id.adView).getVisibility());
        // The private field is read by reflection; null means no interstitial ad was created.
        java.lang.reflect.Field interstitial = ShareActivity.class.getDeclaredField("interstitialAd");
        interstitial.setAccessible(true);
        assertNull(interstitial.get(viewer));
    }

    @Test
    public void buttonsAskBeforeTheWallpaperToastForMissingAppsAndShareThePicture() throws Exception {
        startViewer(0);
        // Neither package is installed here, so each button only shows a toast.
        viewer.findViewById(R.id.whatsapp).performClick();
        assertEquals("Please install WhatsApp, to use this feature", ShadowToast.getTextOfLatestToast());
        viewer.findViewById(R.id.facebook).performClick();
        assertEquals("Please install Facebook, to use this feature", ShadowToast.getTextOfLatestToast());

        viewer.findViewById(R.id.share).performClick();
        Intent share = awaitChooser();
        // The share carries a text line and a .png file from the provider.
        assertEquals("Daily quotes for you: http://quotes.example/", share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(sharedFile(share.getParcelableExtra(Intent.EXTRA_STREAM)).getName().endsWith(".png"));

        viewer.findViewById(R.id.wallpaper).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to set as wallpaper?", shadowOf(ask).getTitle());
        // Before the confirmation, no wallpaper is set.
        assertNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runUntil(() -> shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM) != null);
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        // The wallpaper bitmap is sized to the display in both width and height.
        assertEquals(viewer.getResources().getDisplayMetrics().widthPixels, wallpaper.getWidth());
        assertEquals(viewer.getResources().getDisplayMetrics().heightPixels, wallpaper.getHeight());
    }

    @Test
    public void pictureThatCannotBeWrittenIsNotSharedAndTheUserIsTold() throws Exception {
        // The storage directory is set to a path beneath a plain file, so no folder can be made
        // there and writing the picture fails.
        ShadowEnvironment.setExternalStorageDirectory(File.createTempFile("storage", null).toPath().resolve("sdcard"));
        startViewer(0);
        viewer.findViewById(R.id.share).performClick();
        runUntil(() -> "Unable to share. Something went wrong.".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure toast, no activity has been started.
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void optionsShareRowSharesTheCategoryImage() throws Exception {
        startViewer(1);
        // A swipe of 0 leaves the viewer on position 1 and opens the options on life/2.png.
        swipeThenShownItem(0);
        chooseRow(0);
        Intent share = awaitChooser();
        // Row 0 shares the image fetched under /category/Life/, with the category path placed
        // before the item path.
        assertTrue(server.fileRequests.contains("/category/Life/life/2.png"));
        assertTrue(sharedFile(share.getParcelableExtra(Intent.EXTRA_STREAM)).getName().endsWith(".png"));
    }

    /**
     * Opens the extended options on a Love item without a long press, then clicks the given row.
     */
    private void extendedOptions(String item, int row) {
        ExtendedOptionsDialogFragment dialog = new ExtendedOptionsDialogFragment();
        android.os.Bundle arguments = new android.os.Bundle();
        arguments.putString("category", "Love");
        arguments.putString("item", item);
        dialog.setArguments(arguments);
        dialog.show(viewer.getFragmentManager(), "extended");
        chooseRow(row);
    }

    @Test
    public void gifGoesToWhatsAppAsItsVideoAndElsewhereAsGifBytes() throws Exception {
        // Both packages are installed so the extended options can target them.
        install("com.whatsapp");
        install("com.facebook.katana");
        startViewer(0);
        // Row 0 sends the gif to the WhatsApp package as video/mp4, using the bytes of the
        // matching .mp4 stored beside it on the server.
        extendedOptions("love/2.gif", 0);
        Intent whatsapp = awaitChooser();
        assertEquals("com.whatsapp", whatsapp.getPackage());
        assertEquals("video/mp4", whatsapp.getType());
        File video = sharedFile(whatsapp.getParcelableExtra(Intent.EXTRA_STREAM));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/files/category/Love/love/2.mp4")), Files.readAllBytes(video.toPath()));

        // Row 1 sends the gif file itself, byte for byte, to the Facebook package.
        extendedOptions("love/2.gif", 1);
        Intent facebook = awaitChooser();
        assertEquals("com.facebook.katana", facebook.getPackage());
        File gif = sharedFile(facebook.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(gif.getName().endsWith(".gif"));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/files/category/Love/love/2.gif")), Files.readAllBytes(gif.toPath()));
    }

    @Test
    public void profilePhotoIsOfferedToWhatsApp() throws Exception {
        startViewer(0);
        // Called directly with a full URL rather than a relative path.
        AppUtils.setAsProfilePhoto(viewer, "http://quotes.example/love/1.png");
        Intent attach = awaitChooser();
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals("com.whatsapp", attach.getPackage());
        // The attached file must exist and must not be empty.
        assertTrue(sharedFile(attach.getData()).length() > 0);
    }
}
