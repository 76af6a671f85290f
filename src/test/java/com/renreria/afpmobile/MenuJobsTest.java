/*
 * Exercises the side menu and the Back key of Main, and supplies the menu helpers the other job
 * tests import. Opening a screen means toggling the drawer with the action bar's button and
 * finding the menu row by its shown title. It then clicks that row through the list's item-click
 * path. Each such step ends in frames, which advances the looper and the drawer's scroll together
 * so the drawer settles. screen reads the fragment in the frag container to tell which screen is
 * showing.
 */
package com.renreria.afpmobile;

import static com.renreria.afpmobile.StartTest.launch;
import static com.renreria.afpmobile.StartTest.runUntil;
import static com.renreria.afpmobile.StartTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.renreria.afpmobile.fragments.AboutFragment;
import com.renreria.afpmobile.fragments.AddtopicFragment;
import com.renreria.afpmobile.fragments.FavoritesFragment;
import com.renreria.afpmobile.fragments.HomeFragment;
import com.renreria.afpmobile.fragments.TermsConditionsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/** The side menu and Back, from the start; its helpers serve the other job tests. */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {

	/** Runs 40 frames of 16 ms; Robolectric does not draw, so each frame's computeScroll, which moves the drawers, is run here. */
	static void frames(Main main) {
		DrawerLayout drawers = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			drawers.computeScroll();
		}
	}

	static void tapNavigation(Main main) {
		// Clicks each ImageButton directly under the action bar; here that is the navigation
		// button, which toggles the drawer.
		ViewGroup bar = (ViewGroup) main.findViewById(android.support.v7.appcompat.R.id.action_bar);
		for (int i = 0; i < bar.getChildCount(); i++)
			if (bar.getChildAt(i) instanceof ImageButton)
				bar.getChildAt(i).performClick();
		frames(main);
	}

	/** The row of the side menu that shows that title (entry or header). */
	static View menuRow(Main main, String title) {
		ListView menu = (ListView) main.findViewById(R.id.left_drawer);
		for (int p = 0; p < menu.getAdapter().getCount(); p++) {
			// A ListView has child views only for visible rows, so each position is scrolled into
			// view and laid out before its row is read at p minus the first visible position.
			menu.setSelection(p);
			shadowOf(Looper.getMainLooper()).idle();
			View row = menu.getChildAt(p - menu.getFirstVisiblePosition());
			// Entry rows have a title view and header rows have a header view; whichever the row
			// has is compared.
			TextView text = (TextView) row.findViewById(row.findViewById(R.id.menulateral_title) != null ? R.id.menulateral_title : R.id.menulateral_header);
			if (text.getText().toString().equals(title))
				return row;
		}
		throw new AssertionError("no menu row " + title);
	}

	/** Opens the side menu with the navigation button and taps the entry of that title. */
	static void choose(Main main, int title) {
		tapNavigation(main);
		ListView menu = (ListView) main.findViewById(R.id.left_drawer);
		View row = menuRow(main, main.getString(title));
		// The click goes through the list's item-click path with the row's real position and id,
		// as a tap would.
		int position = menu.getPositionForView(row);
		menu.performItemClick(row, position, menu.getAdapter().getItemId(position));
		frames(main);
	}

	static Fragment screen(Main main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.frag);
	}

	@Test
	public void sideMenuOpensEachScreenAndHomeEmptiesTheBackStack() throws Exception {
		Main main = (Main) launch();
		DrawerLayout drawers = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		ListView menu = (ListView) main.findViewById(R.id.left_drawer);
		tapNavigation(main);
		assertTrue(drawers.isDrawerOpen(Gravity.LEFT));
		// The menu has two headers, navigation and the language choice, and its first five entries
		// are the four screens followed by English.
		assertEquals(Arrays.asList(main.getString(R.string.navigation), main.getString(R.string.chooselang)), texts(menu.getAdapter(), R.id.menulateral_header, menu));
		assertEquals(Arrays.asList(main.getString(R.string.addtopics), main.getString(R.string.favorites), main.getString(R.string.termsconditions), main.getString(R.string.about), main.getString(R.string.english)),
				texts(menu.getAdapter(), R.id.menulateral_title, menu).subList(0, 5));
		tapNavigation(main);
		assertFalse(drawers.isDrawerOpen(Gravity.LEFT));

		int[] titles = {R.string.addtopics, R.string.favorites, R.string.termsconditions, R.string.about};
		Class<?>[] screens = {AddtopicFragment.class, FavoritesFragment.class, TermsConditionsFragment.class, AboutFragment.class};
		for (int i = 0; i < titles.length; i++) {
			choose(main, titles[i]);
			assertFalse(drawers.isDrawerOpen(Gravity.LEFT));
			assertEquals(screens[i], screen(main).getClass());
			// Each screen chosen from the menu adds one back stack entry, so there are four after
			// the fourth screen.
			assertEquals(i + 1, main.getSupportFragmentManager().getBackStackEntryCount());
		}
		// Away from the home screen, the menu's first entry is Home.
		assertEquals(main.getString(R.string.home), texts(menu.getAdapter(), R.id.menulateral_title, menu).get(0));

		choose(main, R.string.home);
		// Choosing Home clears the back stack instead of pushing onto it, and the grid loads
		// again, as the World tile shows.
		assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
		assertEquals(HomeFragment.class, screen(main).getClass());
		final GridView grid = (GridView) main.findViewById(R.id.home_listview);
		assertTrue(runUntil(() -> texts(grid.getAdapter(), R.id.list_item_topicTitle, grid).contains("World")));
	}

	@Test
	public void backPopsTheScreensThenTwoPressesWithinASecondClose() throws Exception {
		Main main = (Main) launch();
		choose(main, R.string.about);
		choose(main, R.string.favorites);
		// Back pops Favorites to About, then About to Home.
		main.onBackPressed();
		frames(main);
		assertEquals(AboutFragment.class, screen(main).getClass());
		main.onBackPressed();
		frames(main);
		assertEquals(HomeFragment.class, screen(main).getClass());

		// On Home, a first Back only warns with a toast and does not finish Main.
		main.onBackPressed();
		assertEquals(main.getString(R.string.confirmexit), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		// After 1100 ms the warning has lapsed, so this press only warns again; the next press,
		// 900 ms later, falls within a second and finishes Main.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		main.onBackPressed();
		assertFalse(main.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}
}
