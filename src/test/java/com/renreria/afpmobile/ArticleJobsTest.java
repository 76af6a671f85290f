/*
 * Helpers open an article from the home carousel, find the fragment the article pager shows, and
 * read what that fragment's WebView last loaded; run polls any of them while advancing the clock.
 * Several tests stop StubServer to reach the offline and failure paths and restart it in a finally
 * block, so later tests find it running. The tests cover paging through one day's articles and
 * their offline fallback, the back key, text size steps, rating, favourite folders and sharing.
 */
package com.renreria.afpmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings.TextSize;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.renreria.afpmobile.model.Article;
import com.renreria.afpmobile.model.Favoris;
import com.renreria.afpmobile.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** Reading, text size, rating, favourites and sharing of an article, reached as a user does. */
@RunWith(RobolectricTestRunner.class)
public class ArticleJobsTest {

	/** Like StartTest.runUntil, but lets the clock run too, for the fragment animations. */
	static boolean run(Callable<Boolean> condition) throws Exception {
		// At most 300 rounds of 50 ms of looper time each, so up to 15 s of the main clock; the
		// real 10 ms sleep gives work on other threads time between rounds.
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.call())
				return true;
			Thread.sleep(10);
		}
		return false;
	}

	/** Launches the app, waits for the home's download and taps that carousel story; returns Main showing it. */
	static Activity open(int story) throws Exception {
		final Activity main = HomeJobsTest.home();
		final ViewPager carousel = (ViewPager) main.findViewById(R.id.caroussel_pager);
		// The title is read first, and the carousel child is then found by that title, because the
		// pager's children include neighbouring pages and their order need not follow positions.
		String title = StartTest.carousel(main).get(story);
		carousel.setCurrentItem(story, false);
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < carousel.getChildCount(); i++)
			if (((TextView) carousel.getChildAt(i).findViewById(R.id.caroussel_item_title)).getText().toString().equals(title))
				carousel.getChildAt(i).performClick();
		assertTrue(run(() -> page(main) != null));
		return main;
	}

	/** The article fragment on screen in the article pager. */
	static Fragment fragment(Activity main) {
		ViewPager pager = (ViewPager) main.findViewById(R.id.allarticle_pager);
		// Only once the pager has made its pages: asking earlier would make one.
		return pager == null || pager.getChildCount() == 0 ? null : (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
	}

	static View view(Activity main, int id) {
		return fragment(main).getView().findViewById(id);
	}

	/** What the on-screen article's WebView was given last, or null. */
	static ShadowWebView.LoadDataWithBaseURL page(Activity main) {
		// Null while there is no fragment or its view is not built yet, so run can poll it.
		return fragment(main) == null || fragment(main).getView() == null ? null
				: shadowOf((WebView) view(main, R.id.article_webview)).getLastLoadDataWithBaseURL();
	}

	static boolean shows(Activity main, Article article) {
		ShadowWebView.LoadDataWithBaseURL page = page(main);
		// The base URL must be the article's href with the query "?hideDisclaimer&fontSize=12"
		// appended, and the data must contain its title.
		return page != null && page.baseUrl.equals(article.getHref() + "?hideDisclaimer&fontSize=12") && page.data.contains(article.getTitle());
	}

	static Article article(Activity main) {
		return (Article) fragment(main).getArguments().getSerializable("article");
	}

	static boolean toast(Activity activity, int text) {
		return activity.getString(text).equals(ShadowToast.getTextOfLatestToast());
	}

	static Intent started() throws Exception {
		final Intent[] intent = new Intent[1];
		// getNextStartedActivity hands each intent out once, so it is kept on the same call that
		// finds it; the array lets the lambda store it.
		assertTrue(run(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null));
		return intent[0];
	}

	/** Where the shortener stand-in sends a short link. */
	static String longUrl(String shortLink) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(shortLink).openConnection();
		// With redirects off, the short link's own answer is read and its Location header names
		// the target.
		c.setInstanceFollowRedirects(false);
		return c.getHeaderField("Location");
	}

	@Test
	public void articlesReadPageByPageAndAgainOffline() throws Exception {
		final Activity main = StartTest.launch();
		final GridView grid = (GridView) main.findViewById(R.id.home_listview);
		assertTrue(StartTest.runUntil(() -> grid.getAdapter() != null
				&& StartTest.texts(grid.getAdapter(), R.id.list_item_topicTitle, grid).contains("All the news")));
		// Each tile is built with getView and no recycled view; only tiles with a topic title view
		// titled "All the news" get their main area clicked.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View tile = grid.getAdapter().getView(i, null, grid);
			if (tile.findViewById(R.id.list_item_topicTitle) != null
					&& ((TextView) tile.findViewById(R.id.list_item_topicTitle)).getText().toString().equals("All the news"))
				tile.findViewById(R.id.list_item_main).performClick();
		}
		// The busiest day of the week bar holds at least four articles whatever the hour.
		assertTrue(run(() -> main.findViewById(R.id.topiclist_barre_date_content) != null
				&& ((ViewGroup) main.findViewById(R.id.topiclist_barre_date_content)).getChildCount() == 7));
		ViewGroup days = (ViewGroup) main.findViewById(R.id.topiclist_barre_date_content);
		View busiest = null;
		int most = 0;
		for (int i = 0; i < days.getChildCount(); i++) {
			String day = ((TextView) days.getChildAt(i).findViewById(R.id.topiclist_date_day)).getText().toString();
			// The day label ends with a count in brackets, so a label ending in "(5)" gives 5; any
			// other ending makes parseInt throw.
			int count = Integer.parseInt(day.replaceAll(".*\\((\\d+)\\)$", "$1"));
			// With >=, a tie goes to the later day.
			if (count >= most) {
				most = count;
				busiest = days.getChildAt(i);
			}
		}
		busiest.performClick();
		final int n = most;
		final ListView list = (ListView) main.findViewById(R.id.topiclist_list);
		// The list must hold exactly the count shown on the chosen day's label; the first four
		// articles are then kept for the paging checks.
		assertTrue(run(() -> list.getAdapter() != null && list.getAdapter().getCount() == n));
		final Article[] articles = new Article[4];
		for (int i = 0; i < 4; i++)
			articles[i] = (Article) list.getAdapter().getItem(i);
		list.performItemClick(null, 0, 0);

		final ViewPager pager = (ViewPager) main.findViewById(R.id.allarticle_pager);
		assertTrue(run(() -> shows(main, articles[0])));
		// The action bar text shows the position and the total as "position/total".
		assertEquals("1/" + n, ((TextView) main.findViewById(R.id.ab_text)).getText().toString());
		assertEquals("All the news", ((TextView) view(main, R.id.article_topic_title)).getText().toString());
		pager.setCurrentItem(1, false);
		assertTrue(run(() -> shows(main, articles[1]) && ("2/" + n).equals(((TextView) main.findViewById(R.id.ab_text)).getText().toString())));

		StubServer.stop();
		try {
			// Page 3 was never loaded, so with the server down it must show the no-connection view
			// and hide the WebView.
			pager.setCurrentItem(3, false);
			assertTrue(run(() -> fragment(main).getView() != null && view(main, R.id.article_noconnexion).getVisibility() == View.VISIBLE));
			assertEquals(View.GONE, view(main, R.id.article_webview).getVisibility());
			StubServer.start();
			// With the server back, the retry button reloads the article and hides the
			// no-connection view.
			view(main, R.id.article_noconnexion_reset).performClick();
			assertTrue(run(() -> shows(main, articles[3])));
			assertEquals(View.GONE, view(main, R.id.article_noconnexion).getVisibility());
			StubServer.stop();
			// Page 0 was loaded earlier, so it must show again while the server is down.
			pager.setCurrentItem(0, false);
			assertTrue(run(() -> shows(main, articles[0])));
			assertEquals(View.GONE, view(main, R.id.article_noconnexion).getVisibility());
		} finally {
			StubServer.start();
		}
	}

	@Test
	public void onlyBackGoesBackInThePageOrShowsTheTitle() throws Exception {
		Activity main = open(0);
		WebView web = (WebView) view(main, R.id.article_webview);
		// the key listener as the page's view delegate calls it on a device
		View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(web, "mListenerInfo"), "mOnKeyListener");
		KeyEvent volume = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
		// A volume key is not consumed, and the action bar title stays hidden.
		assertFalse(keys.onKey(web, volume.getKeyCode(), volume));
		assertEquals(0, ((Main) main).getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE);
		// Only once the page can go back is the back key consumed, making exactly one goBack call.
		shadowOf(web).setCanGoBack(true);
		assertFalse(keys.onKey(web, volume.getKeyCode(), volume));
		assertTrue(keys.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(web).getGoBackInvocations());
	}

	@Test
	public void textSizeStepsUpAndDownToTheEnds() throws Exception {
		Activity main = open(0);
		List<TextSize> sizes = new ArrayList<TextSize>();
		for (int i = 0; i < 3; i++) {
			view(main, R.id.article_bigger).performClick();
			sizes.add(((WebView) view(main, R.id.article_webview)).getSettings().getTextSize());
		}
		for (int i = 0; i < 5; i++) {
			view(main, R.id.article_smaller).performClick();
			sizes.add(((WebView) view(main, R.id.article_webview)).getSettings().getTextSize());
		}
		// The sizes imply a start at NORMAL: three steps up reach LARGEST and stay there, five
		// steps down pass NORMAL and stop at SMALLEST.
		assertEquals(Arrays.asList(TextSize.LARGER, TextSize.LARGEST, TextSize.LARGEST, TextSize.LARGER,
				TextSize.NORMAL, TextSize.SMALLER, TextSize.SMALLEST, TextSize.SMALLEST), sizes);
	}

	@Test
	public void ratingIsSentAndShownReadOnlyAfterARestart() throws Exception {
		final Activity main = open(0);
		// The vote count before voting; after the restart it must be one higher.
		int votes = Integer.parseInt(((TextView) view(main, R.id.article_anyvote)).getText().toString());
		view(main, R.id.article_ratestar).performClick();
		assertEquals(View.VISIBLE, view(main, R.id.article_ratingbar).getVisibility());
		RatingBar stars = (RatingBar) view(main, R.id.article_votebarselect);
		stars.setRating(4);
		view(main, R.id.article_votebarsend).performClick();
		assertTrue(run(() -> toast(main, R.string.ratesuccess)));
		// After a successful send the bar turns read-only.
		assertTrue(stars.isIndicator());

		// Opening the app again must show the stored rating of 4, still read-only.
		Activity again = open(0);
		stars = (RatingBar) view(again, R.id.article_votebarselect);
		assertEquals(4f, stars.getRating(), 0f);
		assertTrue(stars.isIndicator());
		assertEquals(votes + 1 + "", ((TextView) view(again, R.id.article_anyvote)).getText().toString());
	}

	@Test
	public void heartAddsToTheChosenFolderAndRemovesEverywhere() throws Exception {
		ArrayList<Favoris> folders = new ArrayList<Favoris>();
		folders.add(new Favoris("Main", new ArrayList<Article>()));
		folders.add(new Favoris("Later", new ArrayList<Article>()));
		// Two folders are stored before launch; the dialog shows the first under the mainfolder
		// string, not its stored name.
		Utils.putFavoris(folders);
		Activity main = open(0);
		ImageView heart = (ImageView) view(main, R.id.article_favorites);
		assertEquals(R.drawable.addtofavoris, shadowOf(heart.getDrawable()).getCreatedFromResId());
		heart.performClick();
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertArrayEquals(new CharSequence[] {main.getString(R.string.mainfolder), "Later"}, dialog.getItems());
		// Picking the second item puts the article only in "Later" and turns the heart into the
		// delete icon.
		dialog.clickOnItem(1);
		assertTrue(Utils.getFavoris().get(0).getArticles().isEmpty());
		assertEquals(article(main).getUno(), Utils.getFavoris().get(1).getArticles().get(0).getUno());
		assertEquals(R.drawable.deletefavorites, shadowOf(heart.getDrawable()).getCreatedFromResId());

		// A tap on a saved article removes it from every folder and brings back the add icon.
		heart.performClick();
		assertFalse(Utils.isArticleInFavorites(article(main)));
		assertEquals(R.drawable.addtofavoris, shadowOf(heart.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void shareOffersTheListedAppsAShortLink() throws Exception {
		// Three apps answer plain-text ACTION_SEND, but only the first two may appear among the
		// chooser's targets.
		for (String app : new String[] {"com.twitter.android", "com.google.android.gm", "org.example.notes"}) {
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = app;
			info.activityInfo.name = app + ".Share";
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
					.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
		}
		final Activity main = open(0);
		view(main, R.id.article_share).performClick();
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The targets are the chooser's initial intents plus its main intent; each one's text must
		// be a short link that redirects to the article's href.
		List<Parcelable> targets = new ArrayList<Parcelable>(Arrays.asList(chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)));
		targets.add(chooser.getParcelableExtra(Intent.EXTRA_INTENT));
		Set<String> apps = new HashSet<String>();
		for (Parcelable target : targets) {
			apps.add(((Intent) target).getPackage());
			assertEquals(article(main).getHref(), longUrl(((Intent) target).getStringExtra(Intent.EXTRA_TEXT)));
		}
		assertEquals(new HashSet<String>(Arrays.asList("com.twitter.android", "com.google.android.gm")), apps);

		// With the server down the short link cannot be made, and an errorshorturl toast appears.
		StubServer.stop();
		try {
			view(main, R.id.article_share).performClick();
			assertTrue(run(() -> toast(main, R.string.errorshorturl)));
		} finally {
			StubServer.start();
		}
	}
}
