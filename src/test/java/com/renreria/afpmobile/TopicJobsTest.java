/*
 * Robolectric tests of a topic screen: the week's day bar, each day's list, pull-to-refresh, row
 * reuse in TopicListAdapter, and sorting before any answer has come in. The static readers here
 * are shared with the search tests. days reads the bar as "label (count)" with "*" on the marked
 * day, count parses that number, rows reads the adapter's items while the list is shown, and
 * loaded holds once the spinner is gone and the bar has seven days. Tests poll loaded and rows
 * through runUntil after each tap, because the screen fills in asynchronously.
 */
package com.renreria.afpmobile;

import static com.renreria.afpmobile.HomeJobsTest.child;
import static com.renreria.afpmobile.HomeJobsTest.home;
import static com.renreria.afpmobile.HomeJobsTest.pull;
import static com.renreria.afpmobile.HomeJobsTest.refreshing;
import static com.renreria.afpmobile.StartTest.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renreria.afpmobile.adapters.TopicListAdapter;
import com.renreria.afpmobile.model.Article;
import com.renreria.afpmobile.utils.Utils;
import com.tellalix.mvolveappcore.MMCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import stubserver.StubServer;

/** A topic's articles by day, and the day bar and list helpers of the screens that show articles by day. */
@RunWith(RobolectricTestRunner.class)
public class TopicJobsTest {

	@Before
	public void emptyStorage() {
		// This forces each test to download its topic instead of reading what an earlier test
		// stored.
		MMCache.empty();
	}

	/** The day bar: each day's label and count, the marked one ending with "*". */
	static List<String> days(Activity main) {
		LinearLayout bar = (LinearLayout) main.findViewById(R.id.topiclist_barre_date_content);
		List<String> days = new ArrayList<String>();
		// A missing bar gives an empty list, so loaded can be polled before the screen has
		// inflated.
		for (int i = 0; bar != null && i < bar.getChildCount(); i++)
			days.add(((TextView) bar.getChildAt(i).findViewById(R.id.topiclist_date_day)).getText()
					+ (bar.getChildAt(i).findViewById(R.id.topiclist_date_selector).getVisibility() == View.VISIBLE ? "*" : ""));
		return days;
	}

	/** The articles the list shows. */
	static List<Article> rows(Activity main) {
		ListView list = (ListView) main.findViewById(R.id.topiclist_list);
		List<Article> rows = new ArrayList<Article>();
		// A hidden list reads as empty, so a wait on non-empty rows lasts until the list is shown.
		for (int i = 0; list.isShown() && list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			rows.add((Article) list.getAdapter().getItem(i));
		return rows;
	}

	/** Whether the screen has finished loading: the day bar is drawn and the spinner stopped. */
	static boolean loaded(Activity main) {
		View progress = main.findViewById(R.id.topiclist_progress);
		// A bar still being built has fewer than seven days, so its count is not read too early.
		return progress != null && progress.getVisibility() == View.GONE && days(main).size() == 7;
	}

	/** The count a day label shows, as in "Wed 16/12 (3)". */
	static int count(String day) {
		// "Wed 16/12 (3)*" gives 3. The optional "*" lets the marked day parse as well.
		return Integer.parseInt(day.replaceAll(".*\\((\\d+)\\)\\*?$", "$1"));
	}

	static void tapDay(Activity main, int index) {
		((LinearLayout) main.findViewById(R.id.topiclist_barre_date_content)).getChildAt(index).performClick();
	}

	@Test
	public void topicShowsTheWeekAndEachDaysArticlesAndPullDownloadsAgain() throws Exception {
		final Activity main = home();
		child(main.findViewById(R.id.home_listview), R.id.list_item_topicTitle, "World").findViewById(R.id.list_item_main).performClick();
		assertTrue(runUntil(() -> loaded(main)));
		List<String> days = days(main);
		LocalDate today = LocalDate.now(ZoneOffset.UTC);
		for (int i = 0; i < 7; i++)
			assertTrue(days.get(i), days.get(i).startsWith(today.minusDays(6 - i).format(DateTimeFormatter.ofPattern("EEE dd/MM", Locale.getDefault())) + " ("));
		assertTrue(days.get(6).endsWith("*"));
		// Removing every character but "*" leaves one, so only one day is marked.
		assertEquals(1, String.join("", days).replaceAll("[^*]", "").length());
		List<Article> rows = rows(main);
		assertEquals(count(days.get(6)), rows.size());
		ListView list = (ListView) main.findViewById(R.id.topiclist_list);
		ListAdapter adapter = list.getAdapter();
		// The header shows a first run of non-spaces and " - " before the title; that prefix is
		// stripped before the titles are compared.
		assertEquals(rows.get(0).getTitle(), ((TextView) adapter.getView(0, null, list).findViewById(R.id.topiclist_header_title)).getText().toString().replaceFirst("^\\S+ - ", ""));
		// With storage emptied, the pull must download again. Afterwards, seven days of facets for
		// en-world are stored once more.
		MMCache.empty();
		pull(main);
		assertTrue(refreshing(main));
		assertTrue(runUntil(() -> !refreshing(main)));
		assertEquals(7, Utils.getFacetsOfTopic("en-world").size());
		assertEquals(rows.size(), rows(main).size());
		assertTrue(days(main).get(6).endsWith("*"));
		int day = 5;
		// Yesterday (index 5) or the nearest earlier day that has articles, as in the search test.
		while (count(days.get(day)) == 0)
			day--;
		tapDay(main, day);
		assertTrue(runUntil(() -> loaded(main) && !rows(main).isEmpty()));
		days = days(main);
		assertTrue(days.get(day).endsWith("*"));
		assertEquals(count(days.get(day)), rows(main).size());
		for (Article a : rows(main))
			assertTrue(a.getPublished().startsWith(today.minusDays(6 - day).toString()));
	}

	@Test
	public void reusedRowShowsNoDescriptionOrVideoOfTheArticleBefore() {
		ArrayList<Article> articles = new ArrayList<Article>();
		articles.add(Utils.getGson().fromJson("{'title':'Filmed','published':'2024-05-02T10:00:00Z','news':['The goal on video.'],"
				+ "'bagItem':[{'medias':[{'role':'Quicklook','href':'http://www.newsfeed.example/img/v.jpg','type':'video'}]}]}", Article.class));
		articles.add(Utils.getGson().fromJson("{'title':'Plain','published':'2024-05-02T09:00:00Z'}", Article.class));
		ListView list = new ListView(RuntimeEnvironment.getApplication());
		TopicListAdapter adapter = new TopicListAdapter(articles, false);
		// The plain article's row is built from the video article's row, passed as convertView, so
		// the video article's description and video icon must be cleared.
		View row = adapter.getView(1, adapter.getView(0, null, list), list);
		assertEquals("", ((TextView) row.findViewById(R.id.topiclist_item_desc)).getText().toString());
		assertEquals(View.GONE, row.findViewById(R.id.topiclist_item_video).getVisibility());
	}

	@Test
	public void aTopicSortsBeforeAnAnswer() throws Exception {
		final Main main = (Main) home();
		// With the server down and storage empty, opening the topic gets no facets and shows
		// errorFacet. Tapping sort by label then must not throw.
		StubServer.stop();
		try {
			child(main.findViewById(R.id.home_listview), R.id.list_item_topicTitle, "World").findViewById(R.id.list_item_main).performClick();
			assertTrue(runUntil(() -> main.getString(R.string.errorFacet).equals(ShadowToast.getTextOfLatestToast())));
			main.findViewById(R.id.right_drawer_bylabel).performClick();
		} finally {
			StubServer.start();
		}
	}
}
