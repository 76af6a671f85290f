/*
 * Hosts one content area (the container R.id.frag) with a left navigation drawer and a right
 * filter drawer, and routes navigation, search and language changes between fragments. onCreate
 * applies the saved language, loads the topic map, wires both drawers to one toggle and shows
 * HomeFragment. After that, left-menu clicks, search submissions and the filters action swap
 * fragments in that container or open the right drawer. The right drawer's list is filled through
 * the reload methods of Utils.CallBackFilter, and callers set its sort header listeners and colors
 * through public methods here. The left menu gets its adapter only when instantiateLateralMenu is
 * called, and the language setting is reapplied on every create and resume.
 */
package com.renreria.afpmobile;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renreria.afpmobile.adapters.MenuAdapter;
import com.renreria.afpmobile.async.DownloadSomething;
import com.renreria.afpmobile.fragments.AboutFragment;
import com.renreria.afpmobile.fragments.AddtopicFragment;
import com.renreria.afpmobile.fragments.FavoritesFragment;
import com.renreria.afpmobile.fragments.FiltersSearchFragment;
import com.renreria.afpmobile.fragments.HomeFragment;
import com.renreria.afpmobile.fragments.TermsConditionsFragment;
import com.renreria.afpmobile.fragments.TopicListFragment;
import com.renreria.afpmobile.model.FacetFieldSearch;
import com.renreria.afpmobile.model.MenuLateral;
import com.renreria.afpmobile.model.Topic;
import com.renreria.afpmobile.utils.Utils;
import com.flurry.android.FlurryAgent;
import com.tellalix.mvolveappcore.MMApplication;
import com.tellalix.mvolveappcore.MMLog;
import com.tellalix.mvolveappcore.MMReachability;
import com.tellalix.mvolveapphybrid.MMWebPageProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Activity that implements Utils.CallBackFilter so other code can swap the adapter shown in the
 * right drawer's expandable list.
 */
public class Main extends ActionBarActivity implements Utils.CallBackFilter{

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    /**
     * Static, so one reference is shared by every Main instance; each onCreate reassigns it to
     * that instance's view.
     */
    private static ExpandableListView mDrawerListRight;
    private ActionBarDrawerToggle mDrawerToggle;
    private MenuAdapter mAdapter;
    /**
     * Topic map exposed through the static getAllTopics; it starts empty and is replaced by
     * Utils.getAllTopicsAndSubTopics() in onCreate, so reads before the first onCreate see an
     * empty map; LinkedHashMap keeps insertion order.
     */
    private static LinkedHashMap<String, Topic> allTopics = new LinkedHashMap<String, Topic>();
    /**
     * Set for one second after a back press on an empty back stack; a second press inside that
     * window finishes the activity.
     */
    boolean mustquit = false;
    /**
     * The two header views of the right drawer that select sorting by occurrence or by label;
     * their click handlers come from the setBy...Listenner methods.
     */
    private TextView byOccurence;
    private TextView byLabel;


    public static LinkedHashMap<String,Topic> getAllTopics() {
        return allTopics;
    }

    /**
     * Returns the provider built in onCreate, so it is null until onCreate has run.
     */
    public MMWebPageProvider getProvider() {
        return provider;
    }

    private MMWebPageProvider provider;

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the "lang" setting whenever the activity comes back to the foreground.
        loadRightLanguage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView so the layout and its strings are inflated in the chosen
        // language.
        loadRightLanguage();
        setContentView(R.layout.main);
        allTopics = Utils.getAllTopicsAndSubTopics();
        provider = new MMWebPageProvider(this);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mDrawerListRight = (ExpandableListView) findViewById(R.id.right_list);
        byOccurence = (TextView) findViewById(R.id.right_drawer_byoccurency);
        byLabel = (TextView) findViewById(R.id.right_drawer_bylabel);
        // One toggle serves both drawers; its overrides limit the icon animation to the left
        // drawer and make the home button deal with the right drawer before the left one.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_navigation_drawer, R.string.addtopics, R.string.addtopics) {

            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // Invalidating reruns onCreateOptionsMenu, so the action bar items are rebuilt on
                // every open and close.
                supportInvalidateOptionsMenu();
                // A clickable drawer consumes taps so they do not fall through to the content
                // beneath; once closed it stops being clickable.
                view.setClickable(false);
            }
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                supportInvalidateOptionsMenu();
                drawerView.setClickable(true);
            }

            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Only the left drawer drives the indicator animation; sliding the right drawer
                // skips super and leaves the icon unchanged.
                if (drawerView == mDrawerList)
                    super.onDrawerSlide(drawerView, slideOffset);
            }

            @Override
            public boolean onOptionsItemSelected(MenuItem item) {
                // Returning true for the home button stops the activity's own handler there; every
                // other item returns false.
                if (item != null && item.getItemId() == android.R.id.home) {

                    if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) { // if right is open, close it
                        mDrawerLayout.closeDrawer(Gravity.RIGHT);
                    } else { // if not, then open or close left
                        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) mDrawerLayout.closeDrawer(Gravity.LEFT);
                        else mDrawerLayout.openDrawer(Gravity.LEFT);
                    }

                    return true;
                }
                return false;
            }
        };
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        getSupportActionBar().setLogo(R.drawable.logo);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#1d517d")));


        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Intent extras, including "mustUpdate" after a language switch, become HomeFragment's
        // arguments.
        Bundle defaultBundle = getIntent().getExtras();
        ft.replace(R.id.frag, Fragment.instantiate(this, HomeFragment.class.getName(), defaultBundle), "home");
        ft.commit();
        // Runs the replace now instead of on a later loop pass, so the home fragment is in the
        // container once onCreate returns.
        getSupportFragmentManager().executePendingTransactions();
    }

    private void loadRightLanguage() {
        // Reads the "lang" setting with "en" passed as fallback and makes it both the JVM default
        // locale and the resource configuration's locale, so string lookups and Locale-based
        // formatting agree.
        Locale locale = new Locale(MMApplication.getStringSetting("lang", "en"));
        Locale.setDefault(locale);
        Configuration config = getResources().getConfiguration();
        config.locale = locale;
        this.getBaseContext().getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Aligns the drawer indicator with the drawers' real state after any restore done in
        // onCreate.
        mDrawerToggle.syncState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toggle gets the first look; it claims only the home button, so every other item
        // falls through.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        // Three cases are checked in order: an open left drawer is closed, else an open right
        // drawer is closed, and only with both closed is the right one cleared and opened; from
        // left-open, two presses are needed to reach the filters.
        if (item.getItemId() == R.id.action_filters) {

            if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) { // if left is open, close it
                mDrawerLayout.closeDrawer(Gravity.LEFT);
            } else if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) { // if right is open, close it
                mDrawerLayout.closeDrawer(Gravity.RIGHT);
            } else {
                supportInvalidateOptionsMenu();
                // Null removes the previous adapter, so the right list stays empty until one of
                // the reload methods is given a new one.
                reloadFiltersMenu(null);
                mDrawerLayout.openDrawer(Gravity.RIGHT);
            }

        }

        // Every item, the filters action included, still reaches the superclass.
        return super.onOptionsItemSelected(item);
    }

    public void closeTheFilterMenu() {
        mDrawerLayout.closeDrawer(Gravity.RIGHT);
    }

    /**
     * The title appears only when status is true and title is non-null; any other case sets an
     * empty title, e.g. showTitle(true, null) enables the title area but shows no text.
     */
    public void showTitle(boolean status, String title) {
        getSupportActionBar().setDisplayShowTitleEnabled(status);
        if (status && title != null) {
            getSupportActionBar().setTitle(title);
        } else {
            getSupportActionBar().setTitle("");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        // Runs on each menu creation, including after every supportInvalidateOptionsMenu, so these
        // listeners are attached to each newly inflated SearchView.
        final SearchView searchView = (SearchView ) MenuItemCompat.getActionView(searchItem);

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean queryTextFocused) {
                // Losing focus empties the query without submitting it (second argument false).
                if (searchView != null && !queryTextFocused) {
                    searchView.setQuery("", false);
                }
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Only a non-blank query with a reachable network triggers a search; e.g. "  "
                // trims to length 0 and is ignored.
                if (query.trim().length() > 0 && MMReachability.isInternetReachable()) {
                    try {
                        // When the container already holds a FiltersSearchFragment, the query is
                        // added to it in place as a "news" filter; any other fragment, or none,
                        // makes the cast or the call throw and control moves to the catch.
                        FiltersSearchFragment frag = ((FiltersSearchFragment) getSupportFragmentManager().findFragmentById(R.id.frag));
                        frag.addFilterToHorizontalBar(new FacetFieldSearch("news", query));
                    } catch (Exception e) {
                        // Opens a new FiltersSearchFragment with the filter, a URL built for
                        // today's date and that same date string, animated and pushed on the back
                        // stack under "filters" so back returns to the previous screen.
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        Bundle b = new Bundle();
                        b.putSerializable("filter", new FacetFieldSearch("news", query));
                        Calendar c = Calendar.getInstance();
                        b.putString("url", DownloadSomething.getUrlFilter(null, "news", query, Utils.formatDate(c.getTime()), false));
                        b.putString("date", Utils.formatDate(c.getTime()));
                        MMLog.e("", "url call : " + DownloadSomething.getUrlFilter(null, "news", query, Utils.formatDate(c.getTime()), false));
                        ft.setCustomAnimations(R.anim.slide_fragment_in, R.anim.slide_fragment_out);
                        ft.replace(R.id.frag, Fragment.instantiate(Main.this, FiltersSearchFragment.class.getName(), b), "filters").addToBackStack("filters");
                        ft.commit();
                    }
                    // Hides the search field; the invalidate that follows rebuilds the menu.
                    searchView.setVisibility(View.INVISIBLE);
                    supportInvalidateOptionsMenu();
                } else {
                    // A blank query with the network up gets no message; the toast appears only
                    // when the network is unreachable.
                    if (MMReachability.isInternetNotReachable())
                        Toast.makeText(Main.this, getString(R.string.errorSearch), Toast.LENGTH_SHORT).show();
                }
                // Returning false lets SearchView also perform its default submit action.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Sets the click handler of the "by occurrence" header; the view is looked up in onCreate, so
     * this must be called after it.
     */
    public void setByOccurenceListenner(View.OnClickListener listener) {
        byOccurence.setOnClickListener(listener);
    }
    public void setByLabelListenner(View.OnClickListener listener) {
        byLabel.setOnClickListener(listener);
    }

    /**
     * Builds the left menu from five screen entries followed by six language entries and binds it
     * through MenuAdapter; withMenu changes where the header rows sit. The list is rebuilt and
     * rebound on every call, including calls from its own click handler.
     */
    public void instantiateLateralMenu(final boolean withMenu) {

        // Both typefaces are loaded from assets again on each call.
        Typeface typeHeader = Typeface.createFromAsset(getAssets(),"fonts/Roboto-BoldCondensed.ttf");
        Typeface typeItem = Typeface.createFromAsset(getAssets(),"fonts/Roboto-Condensed.ttf");

        ArrayList<MenuLateral> menus = new ArrayList<MenuLateral>();

            menus.add(new MenuLateral(getString(R.string.home), 0, R.drawable.m_home, HomeFragment.class.getName(), false, ""));
            menus.add(new MenuLateral(getString(R.string.addtopics), 0, R.drawable.m_add_topics, AddtopicFragment.class.getName(), false, ""));
            menus.add(new MenuLateral(getString(R.string.favorites), 1, R.drawable.m_favorites, FavoritesFragment.class.getName(), false, ""));
            menus.add(new MenuLateral(getString(R.string.termsconditions), 2, R.drawable.m_condition, TermsConditionsFragment.class.getName(), false, ""));
            menus.add(new MenuLateral(getString(R.string.about), 3, R.drawable.m_about, AboutFragment.class.getName(), false, ""));

            // Language entries carry true and a language code; they all name HomeFragment, but a
            // click stores the code instead of opening a fragment.
            menus.add(new MenuLateral(getString(R.string.english), 4, R.drawable.m_anglais, HomeFragment.class.getName(), true, "en"));
            menus.add(new MenuLateral(getString(R.string.francais), 5, R.drawable.m_francais, HomeFragment.class.getName(), true, "fr"));
            menus.add(new MenuLateral(getString(R.string.espana), 6, R.drawable.m_espagnole, HomeFragment.class.getName(), true, "es"));
            menus.add(new MenuLateral(getString(R.string.brazil), 7, R.drawable.m_brazil, HomeFragment.class.getName(), true, "pt"));
            menus.add(new MenuLateral(getString(R.string.deutsch), 8, R.drawable.m_allemand, HomeFragment.class.getName(), true, "de"));
            menus.add(new MenuLateral(getString(R.string.arabic), 9, R.drawable.m_arabe, HomeFragment.class.getName(), true, "ar"));

        mAdapter = new MenuAdapter(menus, typeHeader, typeItem, withMenu);
        mDrawerList.setAdapter(mAdapter);

        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // header rows (0 and 6 with menu, 0 and 5 without) are not clickable
                if (withMenu && (position > 0 && position < 6 || position > 6) || !withMenu && (position > 0 && position < 5 || position > 5)) {
                    // Maps a list row to an entry by skipping header rows: with the menu, rows 1-5
                    // map to entries 0-4 and rows from 7 map to row-2, e.g. row 3 gives entry 2
                    // (favorites) and row 7 gives entry 5 (English).
                    MenuLateral menu = (MenuLateral) adapterView.getItemAtPosition(withMenu ? (position < 6 ? position -1 : position - 2) : (position < 5 ? position -1 : position - 2));
                    view.setBackgroundColor(Color.TRANSPARENT);
                    if (menu.isItemLang()) {
                        // Saves the new language, then starts Main with CLEAR_TOP and a
                        // "mustUpdate" extra, so the started instance's onCreate applies the new
                        // locale.
                        MMApplication.setStringSetting("lang", menu.getValueLang());
                        Intent i = new Intent(Main.this, Main.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("mustUpdate", true);
                        startActivity(i);
                    } else {
                        mDrawerLayout.closeDrawers();
                        // Home rebuilds the menu in its no-menu form and empties the back stack;
                        // popBackStack only queues a pop, so the count does not change during the
                        // loop and one pop is queued per entry, e.g. 3 entries queue 3 pops.
                        if (menu.getFragmentName().equals(HomeFragment.class.getName())) {
                            instantiateLateralMenu(false);
                            for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++)
                                getSupportFragmentManager().popBackStack();
                        } else {
                            // Any other entry rebuilds the menu in its with-menu form and pushes
                            // its fragment, using the entry name as both fragment tag and back
                            // stack name.
                            instantiateLateralMenu(true);
                            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            ft.setCustomAnimations(R.anim.slide_fragment_in, R.anim.slide_fragment_out);
                            ft.replace(R.id.frag, Fragment.instantiate(getApplicationContext(), menu.getFragmentName()), menu.getName()).addToBackStack(menu.getName());
                            ft.commit();
                            getSupportFragmentManager().executePendingTransactions();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (mustquit) {
            finish();
        } else {
            // With fragments stacked, back pops one; with an empty stack the first press only
            // warns and arms mustquit, and a second press within 1000 ms finishes. E.g. presses at
            // 0 ms and 600 ms exit, while presses at 0 ms and 1500 ms just warn twice.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                final Toast toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
                toast.setText(getString(R.string.confirmexit));
                toast.show();
                mustquit = true;
                // The Handler is created on the UI thread, so the reset runs there, hiding the
                // toast and disarming the exit.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        toast.cancel();
                        mustquit = false;
                    }
                }, 1000);
            } else
                super.onBackPressed();
        }
    }

    /**
     * isCount true highlights "by occurrence" with a white background and dims "by label"; false
     * does the reverse.
     */
    public void switchLabelAndOccurence(boolean isCount) {
        if (isCount) {
            byOccurence.setTextColor(Color.parseColor("#24537c"));
            byOccurence.setBackgroundColor(Color.parseColor("#ffffff"));
            byLabel.setTextColor(Color.parseColor("#377dbe"));
            byLabel.setBackgroundColor(Color.parseColor("#24537c"));
        } else {
            byOccurence.setTextColor(Color.parseColor("#377dbe"));
            byOccurence.setBackgroundColor(Color.parseColor("#24537c"));
            byLabel.setTextColor(Color.parseColor("#24537c"));
            byLabel.setBackgroundColor(Color.parseColor("#ffffff"));
        }
    }

    @Override
    public void reloadFiltersMenu(FiltersSearchFragment.FilterAdapter adapter) {
        // The three reload methods differ only in adapter type; each replaces the right drawer's
        // list adapter, and null empties it without a notify.
        mDrawerListRight.setAdapter(adapter);
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    public void reloadTopicFiltersMenu(TopicListFragment.TopicFilterAdapter adapter) {
        mDrawerListRight.setAdapter(adapter);
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    public void reloadHomeFiltersMenu(HomeFragment.HomeFilterAdapter adapter) {
        mDrawerListRight.setAdapter(adapter);
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
