/*
 * Fills a list with images whose file names come from the images list, each added to a fixed base
 * URL and loaded asynchronously with Glide. getView inflates or reuses a row and stores that row's
 * loading indicator and GIF icon in shared fields. It tints the indicator with the theme's
 * appColor from AppUtils.appConfig, then calls loadImage, which reads those fields at once. The
 * indicator is shown when a load starts and hidden by a Glide listener on success or failure. The
 * GIF icon appears only for URLs ending in .gif.
 */
package com.allezo.quotes.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.allezo.quotes.R;
import com.allezo.quotes.util.AppUtils;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Image list item adapter
 */

public class ImageListAdapter extends BaseAdapter {
    private Activity activity;
    private LayoutInflater inflater;
    private String category;
    private ArrayList<String> images;
    /**
     * Shared across rows and overwritten on every getView call, so they always refer to the row
     * bound most recently.
     */
    private ImageView gifIcon;
    private AVLoadingIndicatorView loadingIndicator;

    public ImageListAdapter(Activity activity, String category, ArrayList<String> images) {
        this.activity = activity;
        this.category = category;
        this.images = images;
    }

    private void loadImage(int position, ImageView target) {
        loadingIndicator.setVisibility(View.VISIBLE);
        // keep this row's indicator; the field is reassigned for every row
        final AVLoadingIndicatorView indicator = loadingIndicator;
        // For an entry cat.gif the URL is the base plus cat.gif, which ends in .gif and shows the
        // GIF icon, while cat.jpg hides it again on a recycled row.
        String url = "http://images.example/" + images.get(position);
        if(url.endsWith(".gif")) {
            gifIcon.setVisibility(View.VISIBLE);
        } else {
            gifIcon.setVisibility(View.GONE);
        }
        RequestBuilder<Drawable> requestBuilder = Glide.with(activity)
                .load(url);

        // hide the loading indicator once the image is ready or has failed
        requestBuilder.addListener(new RequestListener<Drawable>() {
            @Override
            public boolean onResourceReady(Drawable resource, Object model,
                             Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                indicator.setVisibility(View.GONE);
                // Returning false tells Glide the event is not consumed, so it still puts the
                // drawable into the target or runs its own failure handling.
                return false;
            }

            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                indicator.setVisibility(View.GONE);
                return false;
            }
        });
        requestBuilder.into(target);
    }

    public String getCategory() {
        return category;
    }

    public ArrayList<String> getImages() {
        return images;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object getItem(int position) {
        return images.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The inflater is fetched lazily for the first row and reused for all later rows.
        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null)
            convertView = inflater.inflate(R.layout.list_row_2, null);

        ImageView image = convertView.findViewById(R.id.image);
        loadingIndicator = convertView.findViewById(R.id.loading);
        JSONObject theme = AppUtils.appConfig.optJSONObject("theme");
        // appColor must be a string Color.parseColor accepts, such as #RRGGBB; when it is absent
        // the indicator keeps the colour it already has.
        if (theme.has("appColor")) {
            int color = Color.parseColor(theme.optString("appColor"));
            loadingIndicator.setIndicatorColor(color);
        }
        gifIcon = convertView.findViewById(R.id.gificon);
        // Must come after the field assignments above, because loadImage reads loadingIndicator
        // and gifIcon instead of taking them as parameters.
        loadImage(position, image);

        return convertView;
    }

}
