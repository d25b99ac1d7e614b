/*
 * Shows a grid of image paths for one category taken from the shared config, and lets the drawer
 * switch category. onCreate reads the "categories" array once. It adds one menu item per category,
 * using the category's index as the item id, and fills the adapter with category 0. Choosing a
 * menu item refills that same adapter from the chosen index. A tap hands the current category, the
 * whole path list and the position to ShareActivity, and a long press opens the options dialog for
 * one path.
 */
package com.allezo.quotes.activity;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.allezo.quotes.R;
import com.allezo.quotes.adapters.ImageListAdapter;
import com.allezo.quotes.share.ExtendedOptionsDialogFragment;
import com.allezo.quotes.util.AppUtils;
import com.allezo.quotes.util.CustomNavigationView;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Home screen: a grid of the chosen category's images, with the categories, more apps and social
 * links in the drawer. Without a config the grid stays empty.
 */
public class HomeActivity extends Activity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, NavigationView.OnNavigationItemSelectedListener {
    private DrawerLayout drawerLayout;
    private ImageListAdapter adapter;
    /**
     * Set in onCreate from AppUtils.appConfig; it is null when no config has been loaded, and
     * adapter then stays null as well.
     */
    private JSONArray categories;

    /**
     * The relative image paths of the category at this index.
     */
    private ArrayList<String> imagesOf(int index) {
        ArrayList<String> images = new ArrayList<>();
        // If a category has no "images" array, the null check in the loop guard gives an empty
        // list. For example, {"name":"Love","images":["love/1.png","love/2.gif"]} yields those two
        // paths in order.
        JSONArray array = categories.optJSONObject(index).optJSONArray("images");
        for (int i = 0; array != null && i < array.length(); i++) {
            images.add(array.optString(i));
        }
        return images;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        drawerLayout = findViewById(R.id.drawer_layout);
        CustomNavigationView navigationView = findViewById(R.id.nav_view);
        GridView gridView = findViewById(R.id.gridView);

        // The menu and the grid are filled only for a non-empty array, so a missing config leaves
        // both empty instead of failing here.
        categories = AppUtils.appConfig == null ? null : AppUtils.appConfig.optJSONArray("categories");
        if (categories != null && categories.length() > 0) {
            // one menu item a category, its index as the item id
            for (int i = 0; i < categories.length(); i++) {
                navigationView.getMenu().add(Menu.NONE, i, i, categories.optJSONObject(i).optString("name"));
            }
            // The grid opens on category 0, which is also the category the first menu item stands
            // for.
            adapter = new ImageListAdapter(this, categories.optJSONObject(0).optString("name"), imagesOf(0));
            gridView.setAdapter(adapter);
        }
        navigationView.setNavigationItemSelectedListener(this);
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);

        navigationView.loadMoreApps(drawerLayout);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // The item id is the category index set in onCreate, so id 1 picks the second category.
        adapter.setCategory(categories.optJSONObject(item.getItemId()).optString("name"));
        // The adapter's list is emptied and refilled in place rather than replaced, and
        // notifyDataSetChanged then makes the grid redraw from it.
        adapter.getImages().clear();
        adapter.getImages().addAll(imagesOf(item.getItemId()));
        adapter.notifyDataSetChanged();
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, ShareActivity.class);
        intent.putExtra("category", adapter.getCategory());
        // The whole list goes with the position so the viewer can move between the category's
        // images; position indexes this same list.
        intent.putStringArrayListExtra("list", adapter.getImages());
        intent.putExtra("position", position);
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        DialogFragment dialogFragment = new ExtendedOptionsDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("category", adapter.getCategory());
        // position indexes the adapter's current list, which was last filled by onCreate or by a
        // menu choice.
        bundle.putString("item", adapter.getImages().get(position));
        dialogFragment.setArguments(bundle);
        dialogFragment.show(getFragmentManager(), "options");
        // Returning true consumes the long press, so no item click follows it.
        return true;
    }
}
