/*
 * Drives the favourites screen end to end on a launched Main. An article from the cache is filed
 * in folder zero through Utils storage before the screen opens, so the screen reads it from
 * storage. Folders are then added through the toolbar dialog and removed by swiping, and the main
 * folder is opened down to the article's WebView. Both static helpers act through real views and
 * dialogs, and each ends by idling the main looper so the UI has settled before the test reads it.
 */
package com.renreria.afpmobile;

import static com.renreria.afpmobile.MenuJobsTest.choose;
import static com.renreria.afpmobile.MenuJobsTest.frames;
import static com.renreria.afpmobile.MenuJobsTest.screen;
import static com.renreria.afpmobile.StartTest.launch;
import static com.renreria.afpmobile.StartTest.runUntil;
import static com.renreria.afpmobile.StartTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.renreria.afpmobile.fragments.ArticleFragment;
import com.renreria.afpmobile.fragments.FavoritesArticlesFragment;
import com.renreria.afpmobile.model.Article;
import com.renreria.afpmobile.model.Favoris;
import com.renreria.afpmobile.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FavoritesJobsTest {

	/**
	 * Taps the toolbar's add-folder action, fills the name field of the dialog that action opens
	 * and confirms. The latest dialog is taken to be that one, so no other dialog may open in
	 * between.
	 */
	static void addFolder(Main main, String name) {
		((Toolbar) main.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu().performIdentifierAction(R.id.action_addfavoris, 0);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.fav_et_foldername)).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the list redraw with the new folder before callers read its rows.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Swipes the row to the left, as a finger does, and taps the delete button it shows. */
	static void swipeAndDelete(ListView list, int position) {
		View row = list.getChildAt(position);
		// The finger starts 10 px inside the right edge, at the row's vertical middle; all events
		// share the one time stamp t.
		float y = row.getTop() + row.getHeight() / 2f, x = list.getWidth() - 10;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Ten moves of 25 px each carry the finger 250 px to the left, and the lift happens there.
		for (int i = 1; i <= 10; i++)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x - i * 25, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x - 250, y, 0));
		// One second of looper time lets the slide animation finish before the row is measured.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The title must then sit a quarter of the list width to the left, within 1 px; for
		// example, a 480 px list gives -120.
		assertEquals(-list.getWidth() / 4, row.findViewById(R.id.fav_list_item_title).getTranslationX(), 1);
		row.findViewById(R.id.fav_list_item_delete).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void favoritesAddDeleteAndOpenFolders() throws Exception {
		Main main = (Main) launch();
		// Waits until launch has filled the article cache, then files its first article in folder
		// zero before the favourites screen is opened.
		assertTrue(runUntil(() -> !Utils.getArticlesFromCache().isEmpty()));
		Article article = Utils.getArticlesFromCache().get(0);
		ArrayList<Favoris> stored = Utils.getFavoris();
		stored.get(0).getArticles().add(article);
		Utils.putFavoris(stored);

		choose(main, R.string.favorites);
		final ListView folders = (ListView) main.findViewById(R.id.fav_list);
		String mainfolder = main.getString(R.string.mainfolder);
		assertTrue(runUntil(() -> folders.getAdapter() != null));
		assertEquals(Arrays.asList(mainfolder), texts(folders.getAdapter(), R.id.fav_list_item_title, folders));

		addFolder(main, "Trips");
		// A blank name adds no folder, as the next assertion shows.
		addFolder(main, "  ");
		assertEquals(Arrays.asList(mainfolder, "Trips"), texts(folders.getAdapter(), R.id.fav_list_item_title, folders));
		assertEquals("Trips", Utils.getFavoris().get(1).getName());

		// Trips at position 1 is removed, while a swipe on position 0 leaves the main folder in
		// place, and storage still holds exactly one folder.
		swipeAndDelete(folders, 1);
		swipeAndDelete(folders, 0);
		assertEquals(Arrays.asList(mainfolder), texts(folders.getAdapter(), R.id.fav_list_item_title, folders));
		assertEquals(1, Utils.getFavoris().size());

		// Opening the main folder swaps in its article list under the same fav_list id; the first
		// row's title ends with the filed article's title.
		folders.performItemClick(folders.getChildAt(0), 0, 0);
		frames(main);
		assertEquals(FavoritesArticlesFragment.class, screen(main).getClass());
		final ListView articles = (ListView) main.findViewById(R.id.fav_list);
		assertTrue(texts(articles.getAdapter(), R.id.topiclist_item_title, articles).get(0).endsWith(article.getTitle()));

		articles.performItemClick(articles.getChildAt(0), 0, 0);
		frames(main);
		assertEquals(ArticleFragment.class, screen(main).getClass());
		final WebView page = (WebView) main.findViewById(R.id.article_webview);
		// The article screen hands the page to the WebView as data, and its body holds the
		// article's first news text.
		assertTrue(runUntil(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null));
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains(article.getNews().get(0)));
	}
}
