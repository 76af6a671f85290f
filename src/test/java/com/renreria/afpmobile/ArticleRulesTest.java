/*
 * Checks the rules behind the article jobs, mostly below the UI: favourites and votes stored by
 * uno, HTML entity decoding, the page provider serving a cached page while StubServer is down, and
 * a vote the server refuses. article builds a minimal Article through Gson, and fetch loads a page
 * through MMWebPageProvider and waits for either callback.
 */
package com.renreria.afpmobile;

import static com.renreria.afpmobile.ArticleJobsTest.run;
import static com.renreria.afpmobile.ArticleJobsTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.RatingBar;

import com.renreria.afpmobile.fragments.AllArticlesFragment;
import com.renreria.afpmobile.model.Article;
import com.renreria.afpmobile.model.Favoris;
import com.renreria.afpmobile.utils.HTML;
import com.renreria.afpmobile.utils.Utils;
import com.tellalix.mvolveapphybrid.MMWebPageProvider;

import org.jsoup.nodes.Element;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import stubserver.StubServer;

/** The rules the article jobs rest on: favourites and votes storage, entity decoding, the offline page, a refused vote. */
@RunWith(RobolectricTestRunner.class)
public class ArticleRulesTest {

	static Article article(String uno) {
		// The uno serves as the title too, and the href is built from it.
		return Utils.getGson().fromJson("{\"uno\":\"" + uno + "\",\"title\":\"" + uno + "\",\"lang\":\"en\",\"bagItem\":[],"
				+ "\"href\":\"http://www.newsfeed.example/news/" + uno + ".html\"}", Article.class);
	}

	@Test
	public void favouritesAndVotesAreKeptByUno() {
		ArrayList<Favoris> folders = Utils.getFavoris();
		// A fresh store holds one folder, named with the mainfolder string.
		assertEquals(1, folders.size());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.mainfolder), folders.get(0).getName());
		folders.get(0).getArticles().add(article("en01"));
		folders.add(new Favoris("Later", new ArrayList<Article>(Arrays.asList(article("en01"), article("en02")))));
		Utils.putFavoris(folders);
		assertTrue(Utils.isArticleInFavorites(article("en01")));
		// Removing en01 drops it from both folders, while both folders remain, one of them now
		// empty.
		Utils.removeArticleFromFavorites(Utils.getFavoris(), article("en01"));
		folders = Utils.getFavoris();
		assertEquals(2, folders.size());
		assertTrue(folders.get(0).getArticles().isEmpty());
		assertEquals("en02", folders.get(1).getArticles().get(0).getUno());
		assertEquals(1, folders.get(1).getArticles().size());
		assertFalse(Utils.isArticleInFavorites(article("en01")));

		Utils.insertVote("en01", 4f);
		Utils.insertVote("en02", 2.5f);
		assertEquals(4f, Utils.getVotedArticles().get("en01"), 0f);
		assertEquals(2.5f, Utils.getVotedArticles().get("en02"), 0f);
	}

	@Test
	public void entitiesAreDecodedButMarkupStays() {
		// Named, decimal and hex entities decode and &nbsp; becomes U+00A0, but the expected text
		// keeps &quot;, &lt;, &gt;, &amp;, &#39; and unknown names as written, and &amp;amp; is
		// not decoded twice.
		assertEquals("<p title=\"a&quot;b\">été é\u00a0x &lt;b&gt; &amp;amp; &#39; &nosuch;</p>",
				HTML.htmlEntityDecode("<p title=\"a&quot;b\">&eacute;t&#233; &#xE9;&nbsp;x &lt;b&gt; &amp;amp; &#39; &nosuch;</p>", ""));
	}

	static String fetch(String url) throws Exception {
		final Context context = RuntimeEnvironment.getApplication();
		final String[] result = new String[1];
		// Success stores the HTML and failure stores "failed"; the callbacks ask for no link
		// parsing or preloading.
		new MMWebPageProvider(context).getPage(url, context, new MMWebPageProvider.MMWebPageRequestInterface() {
			public void MMWebPageRequestDidFinish(String url, String html) {
				result[0] = html;
			}

			public void MMWebPageRequestDidFail(String msg) {
				result[0] = "failed";
			}

			public boolean mustPreloadLink(Element a) {
				return false;
			}

			public boolean mustParseLinks() {
				return false;
			}
		}, false);
		// Waits for either callback, so the result may be "failed".
		assertTrue(run(() -> result[0] != null));
		return result[0];
	}

	@Test
	public void pageFetchedOnceComesFromTheCacheWhenTheServerIsDown() throws Exception {
		StubServer.start();
		String page = fetch("http://www.newsfeed.example/news/en03.html");
		assertTrue(page.contains("Late header sends Santos into the cup final"));
		StubServer.stop();
		try {
			// With the server down, the second fetch must return exactly the HTML of the first.
			assertEquals(page, fetch("http://www.newsfeed.example/news/en03.html"));
		} finally {
			StubServer.start();
		}
	}

	@Test
	public void voteRefusedByTheServerShowsFailure() throws Exception {
		final Activity main = StartTest.launch();
		Bundle b = new Bundle();
		// A one-article list for en99, whose vote the test expects the server to refuse.
		b.putSerializable("articles", new ArrayList<Article>(Arrays.asList(article("en99"))));
		b.putInt("index", 0);
		b.putString("title", "");
		((FragmentActivity) main).getSupportFragmentManager().beginTransaction()
				.add(R.id.frag, Fragment.instantiate(main, AllArticlesFragment.class.getName(), b), "article").commit();
		assertTrue(run(() -> ArticleJobsTest.fragment(main) != null && ArticleJobsTest.fragment(main).getView() != null));
		view(main, R.id.article_ratestar).performClick();
		RatingBar stars = (RatingBar) view(main, R.id.article_votebarselect);
		stars.setRating(5);
		view(main, R.id.article_votebarsend).performClick();
		assertTrue(run(() -> ArticleJobsTest.toast(main, R.string.ratefailure)));
		// After the refusal the bar stays editable and no vote is stored for en99.
		assertFalse(stars.isIndicator());
		assertFalse(Utils.getVotedArticles().containsKey("en99"));
	}
}
