/*
 * Robolectric tests of the add-topics grid. The first test drives GridMainAdapter directly with a
 * reordered topic map and checks each tile's home mark. The second goes through the app menu: it
 * switches languages, adds a topic to the home and removes one, pulls to refresh, opens a topic
 * and backs out to the home. tile finds a grid tile by its title, and mark reads which drawable
 * resource its add-to-home icon was made from.
 */
package com.renreria.afpmobile;

import static com.renreria.afpmobile.HomeJobsTest.pull;
import static com.renreria.afpmobile.MenuJobsTest.choose;
import static com.renreria.afpmobile.MenuJobsTest.frames;
import static com.renreria.afpmobile.MenuJobsTest.screen;
import static com.renreria.afpmobile.StartTest.launch;
import static com.renreria.afpmobile.StartTest.runUntil;
import static com.renreria.afpmobile.StartTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.renreria.afpmobile.adapters.GridMainAdapter;
import com.renreria.afpmobile.fragments.AddtopicFragment;
import com.renreria.afpmobile.fragments.TopicListFragment;
import com.renreria.afpmobile.model.Topic;
import com.renreria.afpmobile.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AddTopicsJobsTest {

	/** The grid's child view that shows that topic title. */
	static View tile(GridView grid, String title) {
		// A GridView has child views only for visible positions, so each position is selected and
		// the main looper idled to lay it out; the child index is the position minus the first
		// visible one, so position 5 with position 3 first gives child 2.
		for (int p = 0; p < grid.getAdapter().getCount(); p++) {
			grid.setSelection(p);
			shadowOf(Looper.getMainLooper()).idle();
			View tile = grid.getChildAt(p - grid.getFirstVisiblePosition());
			if (((TextView) tile.findViewById(R.id.grid_item_topicTitle)).getText().toString().equals(title))
				return tile;
		}
		// Fails the test when no position shows that title.
		throw new AssertionError("no tile " + title);
	}

	static int mark(View tile) {
		return shadowOf(((ImageView) tile.findViewById(R.id.grid_item_addtohome)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void refreshedGridMarksEachTopicByItsOwnHomeFlag() throws Exception {
		Main main = (Main) launch();
		GridMainAdapter adapter = new GridMainAdapter(main, Utils.getHashMapTopicsByLang("en"));
		// The topics are put back in reverse order; a LinkedHashMap keeps insertion order, so
		// adapter position i holds reversed.get(i) and its mark must follow that topic's own flag.
		List<Topic> reversed = new ArrayList<Topic>(Utils.getHashMapTopicsByLang("en").values());
		Collections.reverse(reversed);
		LinkedHashMap<String, Topic> topics = new LinkedHashMap<String, Topic>();
		for (Topic t : reversed)
			topics.put(t.getUno(), t);
		adapter.refreshAdapter(topics);
		GridView grid = new GridView(main);
		for (int i = 0; i < adapter.getCount(); i++)
			assertEquals("1".equals(reversed.get(i).getPreferred()) ? R.drawable.addtopics_checked : R.drawable.addtopics_plus, mark(adapter.getView(i, null, grid)));
	}

	@Test
	public void addTopicsShowsEachLanguageAndPutsTopicsOnTheHome() throws Exception {
		Main main = (Main) launch();
		choose(main, R.string.addtopics);
		final GridView grid = (GridView) main.findViewById(R.id.addtopics_grid);
		// Waits until the grid has an adapter with at least one topic before reading titles.
		assertTrue(runUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0));
		assertEquals(Arrays.asList("All the news", "World", "Business", "Sport", "Science", "Culture"), texts(grid.getAdapter(), R.id.grid_item_topicTitle, grid));
		assertEquals(R.drawable.m_anglais, shadowOf(((ImageView) tile(grid, "Culture").findViewById(R.id.grid_item_langImg)).getDrawable()).getCreatedFromResId());

		// The French flag swaps the grid to the French topics and the French language image.
		main.findViewById(R.id.addtopics_fr).performClick();
		assertEquals(Arrays.asList("Toute l'actualité", "Monde", "France", "Économie", "Sport", "Culture"), texts(grid.getAdapter(), R.id.grid_item_topicTitle, grid));
		assertEquals(R.drawable.m_francais, shadowOf(((ImageView) tile(grid, "Monde").findViewById(R.id.grid_item_langImg)).getDrawable()).getCreatedFromResId());
		// Back to English, so the edits below act on the English topics.
		main.findViewById(R.id.addtopics_en).performClick();

		// Science joins the home, World leaves it
		View science = tile(grid, "Science");
		assertEquals(R.drawable.addtopics_plus, mark(science));
		// Tapping a tile opens its menu and a shadow image that must hold a bitmap; the menu
		// offers adding for a topic not on the home and removing for one on it.
		science.performClick();
		View menu = science.findViewById(R.id.grid_item_menu);
		assertEquals(View.VISIBLE, menu.getVisibility());
		assertEquals(View.VISIBLE, science.findViewById(R.id.grid_item_addtohome_shadow).getVisibility());
		assertNotNull(((BitmapDrawable) ((ImageView) science.findViewById(R.id.grid_item_addtohome_shadow)).getDrawable()).getBitmap());
		assertEquals(main.getString(R.string.ajouterbuildboard), ((TextView) menu.findViewById(R.id.grid_menu_modifiertext)).getText().toString());
		menu.findViewById(R.id.grid_item_layout_modifier).performClick();
		assertEquals(View.GONE, menu.getVisibility());
		assertEquals(R.drawable.addtopics_checked, mark(science));
		View world = tile(grid, "World");
		world.performClick();
		assertEquals(main.getString(R.string.supprimerbuildboard), ((TextView) world.findViewById(R.id.grid_menu_modifiertext)).getText().toString());
		world.findViewById(R.id.grid_item_layout_modifier).performClick();
		assertEquals(R.drawable.addtopics_plus, mark(world));

		// a pull downloads the board for the flag's language; the choices survive it
		main.findViewById(R.id.addtopics_fr).performClick();
		// The current adapter is kept so the wait can notice the adapter that the pull installs.
		ListAdapter before = grid.getAdapter();
		// Leaves the grid at position 0, the first French title, before the pull.
		tile(grid, "Toute l'actualité");
		pull(main);
		assertTrue(runUntil(() -> grid.getAdapter() != before));
		assertEquals(Arrays.asList("Toute l'actualité", "Monde", "France", "Économie", "Sport", "Culture"), texts(grid.getAdapter(), R.id.grid_item_topicTitle, grid));
		main.findViewById(R.id.addtopics_en).performClick();
		// After the pull and the switch back to English, Science is still marked and World still
		// is not.
		assertEquals(R.drawable.addtopics_checked, mark(tile(grid, "Science")));
		assertEquals(R.drawable.addtopics_plus, mark(tile(grid, "World")));

		// "voir" opens the topic
		View culture = tile(grid, "Culture");
		culture.performClick();
		// The menu's "voir" entry opens the topic list, titled with the topic.
		culture.findViewById(R.id.grid_item_layout_voir).performClick();
		frames(main);
		assertEquals(TopicListFragment.class, screen(main).getClass());
		assertEquals("Culture", main.getSupportActionBar().getTitle());

		// The first back returns to the add-topics screen, the second to the home.
		main.onBackPressed();
		frames(main);
		assertEquals(AddtopicFragment.class, screen(main).getClass());
		main.onBackPressed();
		frames(main);
		final GridView home = (GridView) main.findViewById(R.id.home_listview);
		// The home must now list Science and no longer World, followed by a tile with an empty
		// title.
		assertTrue(runUntil(() -> texts(home.getAdapter(), R.id.list_item_topicTitle, home).equals(Arrays.asList("All the news", "Business", "Sport", "Science", ""))));
	}
}
