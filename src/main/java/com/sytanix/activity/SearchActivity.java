/*
 * Hosts one of three search-list fragments, chosen by an integer in the launch extras, and routes
 * every query to it. onCreate reads the type, titles the action bar and swaps the chosen fragment
 * into the container. onCreateOptionsMenu wires the toolbar search view to queryTextListener, and
 * both typing and submitting call performSearch. An ACTION_SEARCH intent, at creation or through
 * onNewIntent, also reaches performSearch. The fragment field is the shared target of all of these
 * paths, so it has to be assigned in onCreate before any query arrives.
 */
package com.sytanix.activity;

import android.app.SearchManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.sytanix.R;
import com.sytanix.fragment.AbstractSearchFragment;
import com.sytanix.fragment.ExpenseCategoryFragment;
import com.sytanix.fragment.ExpenseCurrencyFragment;
import com.sytanix.fragment.LocationFragment;
import com.sytanix.nativeui.Keyboard;
import com.sytanix.view.CustomSearchView;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

@ContentView(R.layout.search_layout)
public class SearchActivity extends BaseActivity {

    @InjectView(R.id.container) FrameLayout container;

    /**
     * Target of every query; performSearch calls it directly.
     */
    private AbstractSearchFragment fragment;
    private CustomSearchView searchView;

    /**
     * Both callbacks run the same filter on each keystroke and on submit. Each returns true, which
     * tells the SearchView that the listener handled the event.
     */
    private SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

        @Override
        public final boolean onQueryTextSubmit(String query) {
            performSearch(query);
            return true;
        }

        @Override
        public final boolean onQueryTextChange(String query) {
            performSearch(query);
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without extras there is no search type, so the activity closes at once.
        Bundle args = getIntent().getExtras();
        if(args == null) {
            Ln.e("Started SearchActivity without extras");
            finish();
        } else {
            // getInt yields 0 when the key is absent, which matches no case below, so no fragment
            // is shown.
            int searchType = args.getInt("com.sytanix.extra.search.type");

            ActionBar actionBar = getSupportActionBar();
            if(actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);

                // Each case hands its fragment the full launch extras, so the fragment sees the
                // search type and anything else the caller put there.
                switch(searchType) {
                    case 7:
                        actionBar.setTitle(getString(R.string.expense_type));
                        fragment = new ExpenseCategoryFragment();
                        fragment.setArguments(getIntent().getExtras());
                        showFragment(fragment);
                        break;
                    case 8:
                        actionBar.setTitle(getString(R.string.general_search_location));
                        fragment = new LocationFragment();
                        fragment.setArguments(getIntent().getExtras());
                        showFragment(fragment);
                        break;
                    case 9:
                        actionBar.setTitle(getString(R.string.currency));
                        fragment = new ExpenseCurrencyFragment();
                        fragment.setArguments(getIntent().getExtras());
                        showFragment(fragment);
                        break;
                }
            }
            // Runs after the fragment is chosen, because an ACTION_SEARCH launch forwards its
            // query to that fragment.
            handleSearchIntent(getIntent());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The slide-right exit plays only on a real finish, not when another screen merely covers
        // this one.
        if (isFinishing()) {
            //Animate activity finish as if it's right swipe
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent keeps getIntent current, so later reads of the extras see the newest intent.
        setIntent(intent);
        handleSearchIntent(intent);
    }

    private void handleSearchIntent(Intent intent) {
        final String action = intent.getAction();
        if (Intent.ACTION_SEARCH.equals(action)) {
            performSearch(intent.getStringExtra(SearchManager.QUERY));
        }
    }

    private void performSearch(String query) {
        fragment.applySearch(query);
    }

    private void showFragment(Fragment fragment) {
        // replace drops whatever fragment the container held, so a second call swaps fragments
        // rather than stacking them.
        getSupportFragmentManager().beginTransaction().replace(container.getId(), fragment).commit();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the unbounded width after a configuration change so the search view can still
        // fill the toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);

        // Get the search menu.
        MenuItem searchMenuItem = menu.findItem(R.id.search);

        // The item collapses to an icon and expands into the search field when tapped.
        searchMenuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_IF_ROOM);

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        // The menu layout must declare CustomSearchView as this item's action view, or this cast
        // fails.
        searchView = (CustomSearchView) searchMenuItem.getActionView();

        // Applies the searchable configuration registered for this activity's component to the
        // view.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.setOnQueryTextListener(queryTextListener);


        return true;
    }

    @Override
    public void onBackPressed() {
        // Hides the soft keyboard before leaving so it does not stay over the previous screen.
        Keyboard.hideActivityKeyboard(this);
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The up arrow acts as back, so it also hides the keyboard and plays the finish
            // animation.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
