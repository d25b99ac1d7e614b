/*
 * Runs the splash screen: it starts the initial data fetch through AppUtils and lets the
 * SplashCallback decide what happens next. When data arrives and the theme config has a
 * "splashUrl", the image is shown as the layout background, read from the app's internal files if
 * cached or downloaded with Glide and cached first. The image is then held for a two-second timer
 * before HomeActivity opens. If the data load fails, the home screen opens at once with no splash
 * image or timer. The timer field must be built in onCreate before the fetch starts, because every
 * success path calls startSplashTimer.
 */
package com.allezo.quotes.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.WindowManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.allezo.quotes.R;
import com.allezo.quotes.activity.callback.SplashCallback;
import com.allezo.quotes.alarm.AlarmScheduler;
import com.allezo.quotes.util.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public class MainActivity extends Activity {
	private CountDownTimer splashTimer;
	
	/**
	 * Writes the bitmap as a full-quality PNG into internal storage under the given name,
	 * replacing any older file; errors are only printed, so the caller still shows the image and
	 * starts the timer.
	 */
	private void saveBitmap(Bitmap bitmap, String name){
		File file = new File(getFilesDir(), name);
		if(file.exists()){
			file.delete();
		}
		try{
			FileOutputStream out = new FileOutputStream(file);
			
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			
			out.flush();
			out.close();		
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Only checks that a file is present, not that it still decodes as an image.
	 */
	private boolean fileExists(String name){
		File file = new File(getFilesDir(), name);
		return file.exists();
	}
	
	/**
	 * Returns null when the file cannot be opened; BitmapFactory also yields null for data it
	 * cannot decode.
	 */
	protected Bitmap loadBitmap(String name){
		try (FileInputStream in = new FileInputStream(new File(getFilesDir(), name))) {
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Posts to the UI thread so it can be called from the Glide listener or the data callback
	 * whatever thread they run on.
	 */
	protected void showSplashBitmap(final Bitmap bitmap){
		 runOnUiThread(new Runnable() {
			public void run() {
				Drawable drawable = new BitmapDrawable(getResources(), bitmap);
				findViewById(R.id.splashLayout).setBackground(drawable);
			}
		});
	}
	
	/**
	 * Only valid after onCreate has assigned splashTimer.
	 */
	protected void startSplashTimer(){
		splashTimer.start();
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {     
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Total 2000 ms; ticks every 1000 ms are ignored and only onFinish acts.
		splashTimer = new CountDownTimer(2000, 1000) {
			public void onTick(long millisUntilFinished) {}
			
			public void onFinish() {
				runOnUiThread(new Runnable() {
					public void run() {
						startActivity(new Intent(MainActivity.this, HomeActivity.class));
						// Finishing removes the splash from the back stack, so Back from home does
						// not return here.
						finish();
					}
				});
			}
		};
		
		SplashCallback callback = new SplashCallback() {
			public void onLoadFailed() {
				runOnUiThread(new Runnable() {
					public void run() {
						startActivity(new Intent(MainActivity.this, HomeActivity.class));
						finish();
					}
				});
			}
			
			public void onDataLoaded() {
				final JSONObject theme = AppUtils.appConfig.optJSONObject("theme");
				
				// Without a splash key the layout keeps its default background but the same
				// two-second delay applies.
				if(theme.has("splashUrl")){
					try {
						// the splash image is cached under its URL with the path separators removed
						if(!fileExists(theme.optString("splashUrl").replace("/", "").replace("\\", ""))){
							// On a cache miss the image is downloaded, e.g. "img/splash.png" is
							// fetched from the base address and stored as "imgsplash.png".
							RequestBuilder<Bitmap> requestBuilder = Glide.with(MainActivity.this).asBitmap();
							requestBuilder.load("http://quotes.example/" + theme.optString("splashUrl"));
							requestBuilder.listener(new RequestListener<Bitmap>() {
								@Override
								public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource,
										boolean isFirstResource) {								
									// Saved under the same stripped name that fileExists checks,
									// so the next launch takes the cached branch.
									saveBitmap(resource, theme.optString("splashUrl").replace("/", "").replace("\\", ""));
									showSplashBitmap(resource);
									
									startSplashTimer();
									
									// Returning true marks the result as handled; there is no view
									// target because the request is only submitted.
									return true;
								}
								
								@Override
								public boolean onLoadFailed(GlideException glideException, Object model, Target<Bitmap> target,
										boolean isFirstResource) {
									// A failed download still leads to the home screen after the
									// normal delay.
									startSplashTimer();
									return false;
								}
							});
							// submit() starts the load without a view, so the listener above is
							// the only consumer of the result.
							requestBuilder.submit();
						}
						else{
							Bitmap bitmap = loadBitmap(theme.optString("splashUrl").replace("/", "").replace("\\", ""));	
							showSplashBitmap(bitmap);
							
							startSplashTimer();
						}
					} catch (Exception e) {
						// Any exception here closes the splash without opening the home screen.
						e.printStackTrace();
						finish();
					}
				}
				else{
					startSplashTimer();
				}
			}
		};
		
		AppUtils.fetchInitialData(MainActivity.this, callback);
		
		// Runs on every launch, whatever the data fetch later reports.
		AlarmScheduler.schedule(MainActivity.this);
    }
    
    @TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Re-applied each time the window regains focus, only on API 19 and above where immersive
		// sticky mode exists.
		if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }
}
