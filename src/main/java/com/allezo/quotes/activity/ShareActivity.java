/*
 * Shows one image at a time from the list of relative paths passed in the "list" extra, starting
 * at the "position" extra. Every action joins the shared base address to the path at the current
 * index. Horizontal and vertical flings move to the neighbouring image, wrapping at both ends, and
 * a long press opens the options dialog. Buttons set the current image as wallpaper or send it to
 * a sharing app through AppUtils. Banner and interstitial ads are loaded unless the
 * "IS_ADS_REMOVED" preference is set, and the theme colour from the app config tints the button
 * bar.
 */
package com.allezo.quotes.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.allezo.quotes.R;
import com.allezo.quotes.share.OptionsDialogFragment;
import com.allezo.quotes.util.AppUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class ShareActivity extends Activity {
	private ImageView imageView;
	private SharedPreferences preferences;
	/**
	 * Index into imageUrls that the navigation methods keep between 0 and size - 1; every share
	 * and dialog action reads it.
	 */
	private int position;
	private ArrayList<String> imageUrls;
	private AdView adView;
	/**
	 * Stays null when ads are removed, which is why onBackPressed checks it first.
	 */
	private InterstitialAd interstitialAd;
	
	private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
        public boolean onDown(MotionEvent e) {
            // Returning true claims the down event; GestureDetector then keeps receiving the rest
            // of the gesture so onFling can fire.
            return true;
        }
		
		@Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {        	
            // Picks the dominant axis, then requires over 100 px of travel and over 100 px/s of
            // speed on it. For example, diffX -150, diffY 40 and velocityX -300 is a horizontal
            // left swipe and goes to the next image. A downward vertical swipe goes to the
            // previous image. The result is true even when the thresholds are not met.
            boolean result = false;
            
            try{
            	float diffY = event2.getY() - event1.getY();
				float diffX = event2.getX() - event1.getX();
				
	            if(Math.abs(diffX) > Math.abs(diffY)){
	            	if (Math.abs(diffX) > 100 && Math.abs(velocityX) > 100){
                        if (diffX > 0){
                            goToPreviousImage();
                        }
                        else{
                        	goToNextImage();
                        }
                    }
	            }
	            else{
	            	if (Math.abs(diffY) > 100 && Math.abs(velocityY) > 100){
                        if (diffY > 0){
                            showPreviousImage();
                        }
                        else{
                        	showNextImage();
                        }
                    }
	            }
	            
	            result = true;
            }
            catch(Exception e){
            	e.printStackTrace();
            }
            
			return result;
        }
		
		@Override
		public void onLongPress(MotionEvent e) {			
			super.onLongPress(e);
			
			showOptionsDialog();
		}
	}
	
	/**
	 * Tries the main app package first, then the lite package, and shows a toast if neither is
	 * installed; the ad flag is always false here.
	 */
	private void shareToFacebook(){
		if(AppUtils.isPackageInstalled("com.facebook.katana", getApplicationContext())){
			AppUtils.shareMedia(ShareActivity.this, "com.facebook.katana", "http://quotes.example/" + imageUrls.get(position), false);
		}
		else if(AppUtils.isPackageInstalled("com.facebook.lite", getApplicationContext())){
			AppUtils.shareMedia(ShareActivity.this, "com.facebook.lite", "http://quotes.example/" + imageUrls.get(position), false);
		}
		else{
			Toast.makeText(getApplicationContext(), "Please install Facebook, to use this feature", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * The ad flag is passed straight through to AppUtils.shareMedia.
	 */
	private void shareToWhatsApp(boolean ad){
		if(AppUtils.isPackageInstalled("com.whatsapp", getApplicationContext())){
			AppUtils.shareMedia(ShareActivity.this, "com.whatsapp", "http://quotes.example/" + imageUrls.get(position), ad);
		}
		else{
			Toast.makeText(getApplicationContext(), "Please install WhatsApp, to use this feature", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Shows the loading view and hides it again on success or failure; the listeners return false
	 * so Glide still puts the drawable or error handling into the view itself.
	 */
	private void loadImage(final ImageView target, final String imageUrl){
		final View loadingView = findViewById(R.id.loading);
		loadingView.setVisibility(View.VISIBLE);    
		
		RequestBuilder<Drawable> requestBuilder = Glide.with(ShareActivity.this).load(imageUrl);
		requestBuilder.addListener(new RequestListener<Drawable>() {
			public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> glideTarget, boolean isFirstResource) {
				loadingView.setVisibility(View.GONE);
				return false;
			}
			
			public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> glideTarget, DataSource dataSource, boolean isFirstResource) {
				loadingView.setVisibility(View.GONE);
				
				// Enables the image view again once a picture has loaded.
				target.setEnabled(true);

				return false;
			}
		});
		requestBuilder.into(target);
	}
	
	/**
	 * Alias of goToPreviousImage, used by the vertical swipe direction.
	 */
	public void showPreviousImage(){
		goToPreviousImage();
	}
	
	public void goToNextImage(){
		// Wraps with modulo, e.g. with 5 images position 4 becomes 5 % 5 = 0.
		++position;
		position = position % imageUrls.size();
		String imageUrl = "http://quotes.example/" + imageUrls.get(position);
		loadImage(imageView, imageUrl);
	}
	
	public void goToPreviousImage(){
		--position;
		
		// Stepping back from 0 gives -1, which wraps to the last index, e.g. 4 for 5 images.
		if(position < 0){
			position = imageUrls.size() - 1;
		}
		
		String imageUrl = "http://quotes.example/" + imageUrls.get(position);
		loadImage(imageView, imageUrl);
	}
	
	/**
	 * Alias of goToNextImage for vertical swipes.
	 */
	public void showNextImage(){
		goToNextImage();
	}
	
	public void showOptionsDialog(){
		FragmentManager manager = getFragmentManager();
		DialogFragment dialogFragment = new OptionsDialogFragment();
		
		// The dialog gets the category from the launching intent and the current path without the
		// base address.
		Bundle bundle = new Bundle();
		bundle.putString("category", getIntent().getStringExtra("category"));
		bundle.putString("item", imageUrls.get(position));
		dialogFragment.setArguments(bundle);
		
		dialogFragment.show(manager, "options");
	}
	
	@Override
	public void onBackPressed() {		
		// super finishes the activity first; the interstitial is then shown only if it has
		// finished loading and ads were not removed since onCreate.
		super.onBackPressed();
		
		if(interstitialAd != null){
			if(!preferences.getBoolean("IS_ADS_REMOVED", false)){
				if(interstitialAd.isLoaded()){
					interstitialAd.show();
				}
			}
		}
	}
	
	public void onClick(View v){
		// Dispatches on the clicked view's id; each action uses the image at the current position.
		switch(v.getId()){
			case R.id.wallpaper:
				AlertDialog.Builder builder;
				
				// Below API 11 the builder is made without the Holo light theme.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
					builder = new AlertDialog.Builder(this);
				}
				else{
					builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
				}
			
				builder.setTitle("Do you want to set as wallpaper?");
				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						AppUtils.setAsWallpaper(ShareActivity.this, "http://quotes.example/" + imageUrls.get(position));
					}
				});
				builder.setNegativeButton("No", null);
				builder.show();
			break;
			case R.id.facebook:
				shareToFacebook();
			break;
			case R.id.whatsapp:
				shareToWhatsApp(false);
			break;
			case R.id.share:
				AppUtils.shareImage(ShareActivity.this, "http://quotes.example/" + imageUrls.get(position));
			break;
		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        imageView = findViewById(R.id.image);
        
        // Falls back to the first image when no position is passed.
        position = getIntent().getIntExtra("position", 0);
        imageUrls = getIntent().getStringArrayListExtra("list");
        
        String imageUrl = "http://quotes.example/" + imageUrls.get(position);
        loadImage(imageView, imageUrl);
        
        final GestureDetector gestureDetector = new GestureDetector(this, new GestureListener());
        
        // Sends every touch on the image to the gesture detector, whose return value decides
        // whether the view keeps the event.
        imageView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});
        
        adView = findViewById(R.id.adView);
        
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        
        // With ads enabled, both the banner and a fresh interstitial start loading now, so the
        // interstitial may be ready by the time Back is pressed.
        if(!preferences.getBoolean("IS_ADS_REMOVED", false)){			
	        adView.loadAd(AppUtils.createAdRequest());
	        interstitialAd = new InterstitialAd(this);
	        interstitialAd.setAdUnitId(getString(R.string.admob_interstitial_id));
	        interstitialAd.loadAd(AppUtils.createAdRequest());
        }
        else{
        	adView.setVisibility(View.GONE);
        }
        
        JSONObject appConfig = AppUtils.appConfig;
		// The colour is applied only when the config has already been fetched and the theme
		// defines "appColor".
		if(appConfig != null){
			JSONObject theme = appConfig.optJSONObject("theme");
			if(theme.has("appColor")){
				ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor(theme.optString("appColor")));
				findViewById(R.id.linearLayout1).setBackgroundDrawable(colorDrawable);
			}
		}
    }
	
	 @Override
	    protected void onDestroy() {
	        super.onDestroy();
	        // The banner is paused, resumed and destroyed along with the activity's own lifecycle.
	        if (adView != null) {
	            adView.destroy();
	        }
	    }

	    @Override
	    protected void onPause() {
	        super.onPause();
	        if (adView != null) {
	            adView.pause();
	        }
	    }

	    @Override
	    protected void onResume() {
	        super.onResume();
	        if (adView != null) {
	            adView.resume();
	        }
	    }
    
    @TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Re-applies immersive full-screen mode each time focus returns, on API 19 and above only.
		if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }
}
