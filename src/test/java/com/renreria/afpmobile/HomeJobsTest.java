/*
 * Runs the home screen of Main against the answers StubServer gives. It covers the carousel of top
 * news and the grid of topic tiles built from the board, their reload by pull to refresh, the
 * reuse of a tile view, and opening a story from the carousel. Every test starts through home,
 * which launches Main and waits until the pull-to-refresh header is hidden, the sign that the
 * board download has ended. The cache, the network state and the server are shared across tests,
 * so each test begins with an empty cache and every test that cuts the network restores it in a
 * finally block.
 */
package com.renreria.afpmobile;

import static com.renreria.afpmobile.StartTest.carousel;
import static com.renreria.afpmobile.StartTest.launch;
import static com.renreria.afpmobile.StartTest.runUntil;
import static com.renreria.afpmobile.StartTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.renreria.afpmobile.adapters.HomeListAdapter;
import com.renreria.afpmobile.model.Topic;
import com.renreria.afpmobile.utils.Utils;
import com.tellalix.mvolveappcore.MMApplication;
import com.tellalix.mvolveappcore.MMCache;
import com.tellalix.mvolveappcore.MMReachability;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Scanner;

import stubserver.StubServer;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

/** The home: its board, its pull to refresh, its tiles and its carousel; and the helpers the other job tests share. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

	/** The feed storage is static: each test starts from an empty one, as a fresh install does. */
	@Before
	public void emptyStorage() {
		MMCache.empty();
	}

	/** A news API answer of the stub server, read as the contract gives it. */
	static JSONObject server(String path) throws Exception {
		// Reads the whole answer as one token, because the \A delimiter matches only at the start
		// of input, and parses it as JSON for the tests to compare with what is shown.
		return new JSONObject(new Scanner(new URL("http://www.newsfeed.example/appv3/" + path).openStream(), "UTF-8").useDelimiter("\\A").next());
	}

	/**
	 * Collects each item's title in order; an item without a title makes getString throw.
	 */
	static List<String> titles(JSONArray items) throws Exception {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < items.length(); i++)
			titles.add(items.getJSONObject(i).getString("title"));
		return titles;
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The first view of that class under root, depth first. */
	static <T extends View> T find(View root, Class<T> type) {
		// Tests the root itself before its children, so a matching ViewGroup wins over matches
		// inside it; returns null when nothing in the tree matches.
		if (type.isInstance(root))
			return type.cast(root);
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	/** The child of parent whose TextView of that id reads text. */
	static View child(View parent, int id, String text) {
		// Checks only direct children, and parent must be a ViewGroup or the cast throws; a null
		// result makes a caller's later performClick throw.
		for (int i = 0; i < ((ViewGroup) parent).getChildCount(); i++) {
			View v = ((ViewGroup) parent).getChildAt(i), t = v.findViewById(id);
			if (t instanceof TextView && ((TextView) t).getText().toString().equals(text))
				return v;
		}
		return null;
	}

	/** A finger drags down the whole height of the screen's pull-to-refresh layout and lifts. */
	static void pull(Activity main) {
		PullToRefreshLayout layout = (PullToRefreshLayout) main.findViewById(R.id.ptr_layout);
		long t = SystemClock.uptimeMillis();
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		// Events go 20 ms apart at the horizontal middle: down near the top, a short move to y 40,
		// then a move and a lift at the full height, which is enough travel for the refresh to
		// start.
		float[] ys = {1, 40, layout.getHeight(), layout.getHeight()};
		for (int i = 0; i < actions.length; i++)
			layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, actions[i], layout.getWidth() / 2f, ys[i], 0));
	}

	static boolean refreshing(Activity main) {
		// The refresh header stays visible while a download runs, so its visibility stands for the
		// refresh state.
		return ((PullToRefreshLayout) main.findViewById(R.id.ptr_layout)).getHeaderView().getVisibility() == View.VISIBLE;
	}

	/**
	 * Turns the network off or on: the active connection, the connectivity broadcast (handed to MMReachability's
	 * receiver, which the application of the test that first loaded it registered), and the server.
	 */
	static void network(boolean on) throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network reads as offline.
		shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		// get(null) reads the field because it is static, and the receiver is called directly with
		// a connectivity intent.
		Field receiver = MMReachability.class.getDeclaredField("_receiver");
		receiver.setAccessible(true);
		((BroadcastReceiver) receiver.get(null)).onReceive(RuntimeEnvironment.getApplication(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Stopping the server as well makes requests fail outright while offline.
		if (on)
			StubServer.start();
		else
			StubServer.stop();
	}

	/** Launches and waits until the home has downloaded the board. */
	static Activity home() throws Exception {
		final Activity main = launch();
		// runUntil must return true; otherwise the board never finished loading.
		assertTrue(runUntil(() -> !refreshing(main)));
		return main;
	}

	static List<String> grid(Activity main) {
		GridView grid = (GridView) main.findViewById(R.id.home_listview);
		return texts(grid.getAdapter(), R.id.list_item_topicTitle, grid);
	}

	@Test
	public void homeShowsTheBoardOfTheChosenLanguageAdvancesAndIsShownFromStorageOnTheNextStart() throws Exception {
		MMApplication.setStringSetting("lang", "fr");
		Activity main = home();
		// Fetches the French board as the server gives it: its topnews docs fill the carousel and
		// its topics fill the grid.
		JSONObject board = server("buildboard.json?lang=fr");
		List<String> top = titles(board.getJSONObject("topnews").getJSONObject("response").getJSONArray("docs"));
		List<String> topics = titles(board.getJSONArray("topics"));
		// The grid ends with the add tile, whose title reads as an empty string.
		topics.add("");
		assertEquals(top, carousel(main));
		assertEquals(topics, grid(main));
		GridView grid = (GridView) main.findViewById(R.id.home_listview);
		ListAdapter tiles = grid.getAdapter();
		// Builds the last tile fresh from the adapter and checks that its add marker shows.
		assertEquals(View.VISIBLE, tiles.getView(tiles.getCount() - 1, null, grid).findViewById(R.id.listitem_add).getVisibility());
		ViewPager pager = (ViewPager) main.findViewById(R.id.caroussel_pager);
		// The carousel starts on its last story, has wrapped to 0 after 4 s, and is on 1 after 4 s
		// more; with 5 stories, for example, it goes 4, 0, 1.
		assertEquals(top.size() - 1, pager.getCurrentItem());
		idle(4000);
		assertEquals(0, pager.getCurrentItem());
		idle(4000);
		assertEquals(1, pager.getCurrentItem());

		try {
			// Restarting while offline shows the updating-error toast and still fills the grid and
			// carousel from what the first run stored.
			network(false);
			Activity again = launch();
			assertEquals(again.getString(R.string.updatingerror), ShadowToast.getTextOfLatestToast());
			assertEquals(topics, grid(again));
			assertEquals(top, carousel(again));
		} finally {
			// Restores the network and the server for later tests, which share them.
			network(true);
		}
	}

	@Test
	public void pullDownloadsAndRedrawsAndWithoutNetworkKeepsWhatIsShown() throws Exception {
		Activity main = home();
		ViewPager pager = (ViewPager) main.findViewById(R.id.caroussel_pager);
		GridView grid = (GridView) main.findViewById(R.id.home_listview);
		List<String> top = carousel(main), topics = grid(main);
		Object shown = pager.getAdapter(), tiles = grid.getAdapter();
		// Emptying the cache first lets the final count prove that the pull wrote the articles
		// again, one for each carousel story.
		MMCache.empty();
		pull(main);
		assertTrue(refreshing(main));
		assertTrue(runUntil(() -> !refreshing(main)));
		// New adapters show that the views were rebuilt, and the content stays the same.
		assertNotSame(shown, pager.getAdapter());
		assertNotSame(tiles, grid.getAdapter());
		assertEquals(top, carousel(main));
		assertEquals(topics, grid(main));
		assertEquals(top.size(), Utils.getArticlesFromCache().size());

		shown = pager.getAdapter();
		try {
			network(false);
			pull(main);
			assertTrue(refreshing(main));
			assertTrue(runUntil(() -> !refreshing(main)));
			// Offline, the refresh still starts and ends, but the carousel keeps its adapter, so
			// nothing shown is replaced.
			assertSame(shown, pager.getAdapter());
			assertEquals(top, carousel(main));
			assertEquals(topics, grid(main));
		} finally {
			network(true);
		}
	}

	@Test
	public void reusedTileDropsThePictureOfTheTopicBefore() throws Exception {
		Activity main = home();
		GridView grid = (GridView) main.findViewById(R.id.home_listview);
		// The World tile has a picture; waiting until Glide has set it is what lets the reset be
		// seen.
		View tile = child(grid, R.id.list_item_topicTitle, "World");
		ImageView picture = (ImageView) tile.findViewById(R.id.list_item_img);
		assertTrue(ArticleJobsTest.run(() -> picture.getDrawable() instanceof GlideDrawable));
		// Two topics, a bare one with no picture followed by add as the last entry, the same shape
		// a home list has.
		LinkedHashMap<String, Topic> topics = new LinkedHashMap<String, Topic>();
		for (String uno : new String[] {"bare", "add"})
			topics.put(uno, Utils.getGson().fromJson("{'uno':'" + uno + "','title':'" + uno + "','lang':'en'}", Topic.class));
		// Binding position 0 into the used tile, as a grid does when it recycles views, must
		// replace the old picture with the default image.
		new HomeListAdapter(topics, (FragmentActivity) main).getView(0, tile, grid);
		assertEquals(R.drawable.default_img, shadowOf(picture.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void carouselStoryOpensTheArticlePagerOnItWithItsCounter() throws Exception {
		Activity main = home();
		List<String> top = carousel(main);
		ViewPager pager = (ViewPager) main.findViewById(R.id.caroussel_pager);
		// Jumps without animation to the third story; the short idle lets the pager lay out its
		// pages before the title is searched.
		pager.setCurrentItem(2, false);
		idle(10);
		child(pager, R.id.caroussel_item_title, top.get(2)).performClick();
		// A second of looper time lets the article pager come up.
		idle(1000);
		ViewPager articles = (ViewPager) main.findViewById(R.id.allarticle_pager);
		assertEquals(2, articles.getCurrentItem());
		assertEquals(top.size(), articles.getAdapter().getCount());
		// The counter is one-based: index 2 shows 3/N, and after moving to index 3 it shows 4/N.
		assertEquals("3/" + top.size(), ((TextView) main.findViewById(R.id.ab_text)).getText().toString());
		articles.setCurrentItem(3, false);
		idle(10);
		assertEquals("4/" + top.size(), ((TextView) main.findViewById(R.id.ab_text)).getText().toString());
	}
}
