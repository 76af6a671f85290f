/*
 * Robolectric tests that drive the loaded home through the search box and the right-hand filters
 * drawer, checking the results screen against the stub server's own answers. The static helpers
 * read the screen: chips lists the filter bar, filters opens the drawer and collects one group's
 * rows, read turns those rows into "label count" strings, and facet builds the same strings
 * straight from the server's JSON so the two can be compared with equals. Each test starts from an
 * emptied MMCache and opens the home with home(). Taps load on the main looper and in background
 * tasks, so every step waits with runUntil or idle before it reads the screen. The day bar, list
 * rows and day counts come from TopicJobsTest's helpers.
 */
package com.renreria.afpmobile;

import static com.renreria.afpmobile.HomeJobsTest.child;
import static com.renreria.afpmobile.HomeJobsTest.find;
import static com.renreria.afpmobile.HomeJobsTest.home;
import static com.renreria.afpmobile.HomeJobsTest.idle;
import static com.renreria.afpmobile.HomeJobsTest.server;
import static com.renreria.afpmobile.MenuJobsTest.screen;
import static com.renreria.afpmobile.StartTest.runUntil;
import static com.renreria.afpmobile.TopicJobsTest.count;
import static com.renreria.afpmobile.TopicJobsTest.days;
import static com.renreria.afpmobile.TopicJobsTest.loaded;
import static com.renreria.afpmobile.TopicJobsTest.rows;
import static com.renreria.afpmobile.TopicJobsTest.tapDay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renreria.afpmobile.fragments.FiltersSearchFragment;
import com.renreria.afpmobile.fragments.HomeFragment;
import com.renreria.afpmobile.model.Article;
import com.tellalix.mvolveappcore.MMCache;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import stubserver.StubServer;

/** The filters drawer, the search and its results. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

	@Before
	public void emptyStorage() {
		// Stored topics, results and facets from one test would otherwise be on screen in the
		// next; the stored-result checks after onBackPressed rely on this.
		MMCache.empty();
	}

	static void search(Activity main, String query) {
		// Submit is true, so the call acts like pressing the search key; the query is passed as
		// written, spaces included.
		find(main.getWindow().getDecorView(), SearchView.class).setQuery(query, true);
	}

	static List<String> chips(Activity main) {
		// Each chip is one child of this bar, in the order its filter was added, so index 1 is the
		// second filter and the tests delete it there through filter_delete.
		LinearLayout bar = (LinearLayout) main.findViewById(R.id.topiclist_barre_filter_content);
		List<String> chips = new ArrayList<String>();
		for (int i = 0; i < bar.getChildCount(); i++)
			chips.add(((TextView) bar.getChildAt(i).findViewById(R.id.filter_name)).getText().toString());
		return chips;
	}

	/** Taps the filters button; the right drawer's rows of that group follow, each read as "label count". */
	static List<View> filters(Activity main, String group) {
		// The drawer is reopened on each call, so the rows reflect the current screen and not an
		// earlier one.
		main.findViewById(R.id.action_filters).performClick();
		idle(10);
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.right_list);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		List<View> rows = new ArrayList<View>();
		// A group is matched by a header that starts with its name and then " (", so "country"
		// matches "country (12)" but not a longer name that only begins with "country".
		for (int g = 0; g < adapter.getGroupCount(); g++)
			if (((TextView) adapter.getGroupView(g, true, null, list).findViewById(R.id.facetfield_name)).getText().toString().startsWith(group + " ("))
				for (int c = 0; c < adapter.getChildrenCount(g); c++)
					rows.add(adapter.getChildView(g, c, false, null, list));
		return rows;
	}

	static List<String> read(List<View> rows) {
		List<String> texts = new ArrayList<String>();
		// The count is the drawer's own text, such as "Belgium 2 occurrences", which is the form
		// that facet and number expect.
		for (View row : rows)
			texts.add(((TextView) row.findViewById(R.id.facetfield_child_name)).getText() + " " + ((TextView) row.findViewById(R.id.facetfield_child_nbr)).getText());
		return texts;
	}

	/** Taps the drawer's row of that value, in the group. */
	static void tapValue(Activity main, String group, String value) {
		// Every row whose label is exactly equal is clicked, and none is clicked if no label
		// matches; a second tap on the same value takes that filter off again, as the third test
		// shows.
		for (View row : filters(main, group))
			if (((TextView) row.findViewById(R.id.facetfield_child_name)).getText().toString().equals(value))
				row.findViewById(R.id.facetfield_parent).performClick();
	}

	static List<String> titles(List<Article> rows) {
		List<String> titles = new ArrayList<String>();
		for (Article a : rows)
			titles.add(a.getTitle());
		return titles;
	}

	static boolean holds(Article a, String word) {
		// Only the article text is lowercased, so the word must already be lowercase. "The" in a
		// title matches "the".
		return (a.getTitle() + " " + a.getNews()).toLowerCase(Locale.ROOT).contains(word);
	}

	/** A facet of the server's answer to that select, as the drawer reads it. */
	static List<String> facet(String select, String field) throws Exception {
		// rows=0 asks for no articles, only counts. Each field is a flat array of values and
		// counts in turn, so ["Belgium",2,"Japan",1] gives "Belgium 2 occurrences" and "Japan 1
		// occurrence".
		JSONArray values = server("topic2.json?rows=0&" + select).getJSONObject("facet_counts").getJSONObject("facet_fields").getJSONArray(field);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < values.length(); i += 2)
			texts.add(values.getString(i) + " " + values.getInt(i + 1) + (values.getInt(i + 1) > 1 ? " occurrences" : " occurrence"));
		return texts;
	}

	static int number(String value) {
		// "Japan 1 occurrence" gives 1. A string in any other form reaches parseInt unchanged and
		// throws NumberFormatException.
		return Integer.parseInt(value.replaceAll(".* (\\d+) occurrences?$", "$1"));
	}

	@Test
	public void filtersShowTheFacetsOfTheScreenSortThemAndOpenTheResultsOfAValue() throws Exception {
		final Activity main = home();
		// This is the UTC date, such as 2024-03-05. In the next line it becomes the URL-encoded
		// range [dayT00:00:00Z TO dayT23:59:59Z], matching the home's facets for today.
		String day = LocalDate.now(ZoneOffset.UTC).toString();
		assertEquals(facet("fq=topic:en-all&fq=published:%5B" + day + "T00:00:00Z%20TO%20" + day + "T23:59:59Z%5D", "country"), read(filters(main, "country")));
		// On a first start too, a topic value reads as the title of the topic that the board downloaded.
		assertTrue(read(filters(main, "topic")).get(0).startsWith("All the news "));
		// Tapping a topic value opens its results. The chip then shows the raw value "en-all", not
		// the title that the drawer shows.
		filters(main, "topic").get(0).findViewById(R.id.facetfield_parent).performClick();
		assertTrue(runUntil(() -> screen((Main) main) instanceof FiltersSearchFragment && loaded(main)));
		assertEquals(Arrays.asList("en-all"), chips(main));
		// Index 6 of the day bar is today, and the list shows exactly that day's count.
		assertEquals(count(days(main).get(6)), rows(main).size());
		// On the results screen, the drawer must follow the query of that screen and no longer the
		// home's.
		assertEquals(facet("lang=en&fq=(topic:(%22en-all%22))", "country"), read(filters(main, "country")));

		main.findViewById(R.id.right_drawer_bylabel).performClick();
		List<String> byLabel = read(filters(main, "country")), sorted = new ArrayList<String>(byLabel);
		// By label means a plain string sort of the whole "label count" text.
		Collections.sort(sorted);
		assertEquals(sorted, byLabel);
		main.findViewById(R.id.right_drawer_byoccurency).performClick();
		// By occurrence sorts counts in descending order. Collections.sort is stable and sorted
		// was already in label order, so ties stay in label order, which is what the drawer is
		// expected to show.
		Collections.sort(sorted, (x, y) -> number(y) - number(x));
		// If both orders happened to be equal, the occurrence check would prove nothing.
		assertTrue(!sorted.equals(byLabel));
		assertEquals(sorted, read(filters(main, "country")));

		main.onBackPressed();
		idle(1000);
		child(main.findViewById(R.id.home_listview), R.id.list_item_topicTitle, "World").findViewById(R.id.list_item_main).performClick();
		assertTrue(runUntil(() -> loaded(main) && !rows(main).isEmpty()));
		int sum = 0;
		for (String country : read(filters(main, "country")))
			sum += number(country);
		// On the World topic, the country counts add up to the number of rows listed.
		assertEquals(rows(main).size(), sum);
	}

	@Test
	public void searchOpensTheResultsOfTheQueryAndAddsTheNextQueryToThem() throws Exception {
		final Activity main = home();
		search(main, "   ");
		idle(1000);
		// A query of spaces alone opens no results.
		assertTrue(screen((Main) main) instanceof HomeFragment);

		search(main, "the");
		assertTrue(runUntil(() -> screen((Main) main) instanceof FiltersSearchFragment && loaded(main)));
		assertEquals(Arrays.asList("the"), chips(main));
		assertTrue(main.findViewById(R.id.topiclist_barre_filter).isShown());
		List<Article> rows = rows(main);
		// The day bar of a search marks today, and the list holds only today's matches.
		assertTrue(days(main).get(6).endsWith("*"));
		assertEquals(count(days(main).get(6)), rows.size());
		for (Article a : rows)
			assertTrue(a.getTitle(), holds(a, "the"));

		search(main, "plant");
		// A second query is added to the first as another chip, so the results narrow to articles
		// that hold both words.
		assertTrue(runUntil(() -> loaded(main)));
		assertEquals(Arrays.asList("the", "plant"), chips(main));
		assertTrue(rows(main).size() > 0 && rows(main).size() < rows.size());
		for (Article a : rows(main))
			assertTrue(a.getTitle(), holds(a, "the") && holds(a, "plant"));
	}

	@Test
	public void resultsNarrowAndWidenWithTheirFiltersShowEachDayAndComeBackFromStorage() throws Exception {
		final Activity main = home();
		search(main, "the");
		assertTrue(runUntil(() -> screen((Main) main) instanceof FiltersSearchFragment && loaded(main)));
		List<String> today = titles(rows(main));
		int day = 5;
		// The search starts from yesterday (index 5) and walks back to the nearest day with
		// articles; if no earlier day has any, get(-1) throws.
		while (count(days(main).get(day)) == 0)
			day--;
		tapDay(main, day);
		assertTrue(days(main).get(day).endsWith("*"));
		assertEquals(count(days(main).get(day)), rows(main).size());
		for (Article a : rows(main))
			assertTrue(a.getPublished().startsWith(LocalDate.now(ZoneOffset.UTC).minusDays(6 - day).toString()));
		// The first word of a listed title gives a second query that has at least one result on
		// that day.
		String word = rows(main).get(0).getTitle().split(" ")[0].toLowerCase(Locale.ROOT);
		search(main, word);
		assertTrue(runUntil(() -> chips(main).size() == 2 && loaded(main) && rows(main).size() > 0));
		// Adding a query keeps the chosen day.
		assertTrue(days(main).get(day).endsWith("*"));
		for (Article a : rows(main))
			assertTrue(holds(a, word) && a.getPublished().startsWith(LocalDate.now(ZoneOffset.UTC).minusDays(6 - day).toString()));
		((LinearLayout) main.findViewById(R.id.topiclist_barre_filter_content)).getChildAt(1).findViewById(R.id.filter_delete).performClick();
		assertTrue(runUntil(() -> chips(main).size() == 1 && loaded(main)));
		// Deleting the added query brings the marked day back to today.
		assertTrue(days(main).get(6).endsWith("*"));
		tapDay(main, 6);
		assertEquals(today, titles(rows(main)));

		// One fixture article matches "the" with Belgium; tapping the value again takes it off,
		// and after a third tap the chip's delete button takes it off.
		tapValue(main, "country", "Belgium");
		assertTrue(runUntil(() -> loaded(main)));
		assertEquals(Arrays.asList("the", "Belgium"), chips(main));
		assertEquals(Arrays.asList("EU ministers agree on a shared rail timetable"), titles(rows(main)));
		tapValue(main, "country", "Belgium");
		assertTrue(runUntil(() -> loaded(main)));
		assertEquals(Arrays.asList("the"), chips(main));
		assertEquals(today, titles(rows(main)));
		tapValue(main, "country", "Belgium");
		assertTrue(runUntil(() -> loaded(main)));
		LinearLayout bar = (LinearLayout) main.findViewById(R.id.topiclist_barre_filter_content);
		bar.getChildAt(1).findViewById(R.id.filter_delete).performClick();
		assertTrue(runUntil(() -> loaded(main)));
		assertEquals(Arrays.asList("the"), chips(main));
		assertEquals(today, titles(rows(main)));

		main.onBackPressed();
		idle(1000);
		// Earlier toasts are cleared, so the latest toast can only come from this repeat search.
		ShadowToast.reset();
		search(main, "the");
		assertTrue(runUntil(() -> screen((Main) main) instanceof FiltersSearchFragment && loaded(main)));
		// A query that was already run shows its stored list at once, with the updating toast,
		// while it downloads again.
		assertEquals(main.getString(R.string.updatingResult), ShadowToast.getTextOfLatestToast());
		assertEquals(today, titles(rows(main)));
	}

	@Test
	public void twoWordResultsDropAFilterKeepTheirStoredListAndSortBeforeAnAnswer() throws Exception {
		final Activity main = home();
		// Two words make a single query and a single chip.
		search(main, "rail timetable");
		assertTrue(runUntil(() -> screen((Main) main) instanceof FiltersSearchFragment && loaded(main)));
		List<String> rail = Arrays.asList("EU ministers agree on a shared rail timetable");
		assertEquals(rail, titles(rows(main)));
		tapValue(main, "country", "Belgium");
		assertTrue(runUntil(() -> chips(main).size() == 2 && loaded(main)));
		((LinearLayout) main.findViewById(R.id.topiclist_barre_filter_content)).getChildAt(1).findViewById(R.id.filter_delete).performClick();
		assertTrue(runUntil(() -> chips(main).size() == 1 && loaded(main)));
		assertEquals(rail, titles(rows(main)));

		main.onBackPressed();
		idle(1000);
		// With the server down, the stored list of a known query stays on screen with the error
		// toast.
		StubServer.stop();
		try {
			ShadowToast.reset();
			search(main, "rail timetable");
			assertTrue(runUntil(() -> main.getString(R.string.errorupdatingResult).equals(ShadowToast.getTextOfLatestToast())));
			assertEquals(rail, titles(rows(main)));
			main.onBackPressed();
			idle(1000);
			ShadowToast.reset();
			// This query was never stored, so no answer and no list exist. Tapping the sort button
			// must still not throw.
			search(main, "ministers");
			assertTrue(runUntil(() -> main.getString(R.string.errorupdatingResult).equals(ShadowToast.getTextOfLatestToast())));
			main.findViewById(R.id.right_drawer_bylabel).performClick();
		} finally {
			// Restarted in finally so that a failed assertion does not leave the server down for
			// the tests that follow.
			StubServer.start();
		}
	}
}
