/*
 * Fills a list with app entries from a JSON array, one row per element. Each row takes its name
 * from app_name, shows a new badge when is_new is true, and loads its icon from icon_url with
 * Glide. Rows are recycled, so each visible property is set again for every position.
 */
package com.allezo.quotes.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.allezo.quotes.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppListAdapter extends BaseAdapter {

    private Context context;
    private JSONArray apps;

    public AppListAdapter(Context context, JSONArray apps) {
        this.context = context;
        this.apps = apps;
    }


    @Override
    public int getCount() {
        // A null array counts as empty, so the list simply shows no rows.
        if (apps == null) {
            return 0;
        } else {
            return apps.length();
        }
    }

    @Override
    public Object getItem(int position) {
        return apps.optJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // inflate the layout
        if (convertView == null) {
            // Inflation happens only when there is no recycled row; a reused row arrives with the
            // previous item's badge, text and icon still set.
            convertView = LayoutInflater.from(context).inflate(R.layout.mapp_layout, null);
        }

        JSONObject app = (JSONObject) getItem(position);

        ImageView icon = convertView.findViewById(R.id.icon);
        TextView name = convertView.findViewById(R.id.appName);
        View newBadge = convertView.findViewById(R.id.newimage);
        if (newBadge != null) {
            // Both branches are needed because a recycled row keeps its old badge state; an entry
            // without is_new falls back to false and hides the badge.
            if (app.optBoolean("is_new", false)) {
                newBadge.setVisibility(View.VISIBLE);
            } else {
                newBadge.setVisibility(View.GONE);
            }
        }

        // The icon request below uses DiskCacheStrategy.NONE, so Glide keeps no disk copy and
        // fetches the icon over the network again whenever its memory cache misses.
        name.setText(app.optString("app_name"));

        // async load remote image
        Glide.with(context)
                .load(app.optString("icon_url"))
                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE))
                .into(icon);

        return convertView;
    }
}
