package com.renreria.afpmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

/**
 * The start: does the device's part. It starts the stub server, launches the manifest's launcher activity,
 * follows the activities it starts, runs the main looper until the home has loaded and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Launches the manifest's launcher as a device does and follows the activities it starts, second by second
	 * (a splash screen may wait for the network), until one of that class is open; returns it.
	 */
	public static Activity follow(Class<? extends Activity> last) throws Exception {
		StubServer.start();
		Intent next = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity activity = null;
		while (next != null) {
			activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			next = null;
			for (int second = 0; second < 500 && next == null && !last.isInstance(activity); second++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
				next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				Thread.sleep(20);
			}
		}
		return activity;
	}

	/** Launches the app as a device does and returns the activity that stays open, once its home has loaded. */
	public static Activity launch() throws Exception {
		Activity activity = follow(Main.class);
		// the home shows what it has stored, then the board it downloads: the refresh header hides when that is in
		final View header = ((PullToRefreshLayout) activity.findViewById(R.id.ptr_layout)).getHeaderView();
		runUntil(() -> header.getVisibility() != View.VISIBLE);
		return activity;
	}

	/** Runs the main looper, the network and the background tasks until the condition holds (10 s at most). */
	public static boolean runUntil(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return true;
			Thread.sleep(20);
		}
		return false;
	}

	/** The text of the view of that id in each row that the adapter draws (rows without it, such as headers, are skipped). */
	public static List<String> texts(ListAdapter adapter, int id, ViewGroup parent) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView text = (TextView) adapter.getView(i, null, parent).findViewById(id);
			if (text != null)
				texts.add(text.getText().toString());
		}
		return texts;
	}

	/** The titles of the carousel, page by page. */
	public static List<String> carousel(Activity main) throws Exception {
		ViewPager pager = (ViewPager) main.findViewById(R.id.caroussel_pager);
		LinkedHashSet<String> titles = new LinkedHashSet<String>();
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			pager.setCurrentItem(i, false);
			shadowOf(Looper.getMainLooper()).idle();
			for (int c = 0; c < pager.getChildCount(); c++)
				titles.add(((TextView) pager.getChildAt(c).findViewById(R.id.caroussel_item_title)).getText().toString());
		}
		return new ArrayList<String>(titles);
	}

	@Test
	public void homeFillsFromTheServer() throws Exception {
		final Activity main = launch();
		GridView grid = (GridView) main.findViewById(R.id.home_listview);
		List<String> carousel = carousel(main);
		List<String> topics = texts(grid.getAdapter(), R.id.list_item_topicTitle, grid);
		System.out.println("Carousel: " + carousel);
		System.out.println("Home topics: " + topics);
		assertEquals(HomeJobsTest.titles(HomeJobsTest.server("buildboard.json?lang=en").getJSONObject("topnews").getJSONObject("response").getJSONArray("docs")), carousel);
		assertTrue(topics.size() > 1);
	}
}
