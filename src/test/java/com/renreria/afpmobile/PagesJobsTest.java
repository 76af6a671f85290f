/*
 * Checks the web pages reached from Main's side menu: About and Terms load into a WebView, a
 * failed load shows a retry panel, and choosing a language restarts Main in that language. Every
 * page check goes through page. It chooses the menu entry, waits for either a load in the WebView
 * or the retry panel, and returns null when the panel shows. Tests that stop StubServer start it
 * again in finally so later steps and tests find it running.
 */
package com.renreria.afpmobile;

import static com.renreria.afpmobile.MenuJobsTest.choose;
import static com.renreria.afpmobile.MenuJobsTest.menuRow;
import static com.renreria.afpmobile.MenuJobsTest.tapNavigation;
import static com.renreria.afpmobile.StartTest.carousel;
import static com.renreria.afpmobile.StartTest.launch;
import static com.renreria.afpmobile.StartTest.runUntil;
import static com.renreria.afpmobile.StartTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;

import com.tellalix.mvolveappcore.MMApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;

import stubserver.StubServer;

/** About, Terms and the language choice, from the start. */
@RunWith(RobolectricTestRunner.class)
public class PagesJobsTest {

	/** Opens the page from the side menu and waits for the page or the retry panel; returns what the WebView was given, or null. */
	static ShadowWebView.LoadDataWithBaseURL page(Main main, int title) throws Exception {
		choose(main, title);
		final WebView web = (WebView) main.findViewById(R.id.webview);
		final View retry = main.findViewById(R.id.webview_noconnexion);
		// Whichever shows first ends the wait; a run that sees neither fails the assertion.
		assertTrue(runUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null || retry.getVisibility() == View.VISIBLE));
		return shadowOf(web).getLastLoadDataWithBaseURL();
	}

	@Test
	public void aboutAndTermsShowTheirPages() throws Exception {
		Main main = (Main) launch();
		ShadowWebView.LoadDataWithBaseURL about = page(main, R.string.about);
		// Each page comes from its own English base URL, and its HTML holds the page's heading.
		assertEquals("http://pages.hybrid.example/pl/svt/si/app/po/opfr/pa/android_about_en", about.baseUrl);
		assertTrue(about.data.contains("<h1>About this app</h1>"));
		ShadowWebView.LoadDataWithBaseURL terms = page(main, R.string.termsconditions);
		assertEquals("http://content.example/pl/svt/si/afp/po/opfr/pa/android_tandc_en", terms.baseUrl);
		assertTrue(terms.data.contains("<h1>Terms and conditions</h1>"));
	}

	@Test
	public void termsRunNoScript() throws Exception {
		Main main = (Main) launch();
		page(main, R.string.termsconditions);
		// Terms are shown with JavaScript turned off in the WebView settings.
		assertFalse(((WebView) main.findViewById(R.id.webview)).getSettings().getJavaScriptEnabled());
	}

	@Test
	public void aLanguageRestartsMainInItAndAsksForItsPages() throws Exception {
		Main main = (Main) launch();
		choose(main, R.string.francais);
		// The choice is saved as the lang setting before Main restarts.
		assertEquals("fr", MMApplication.getStringSetting("lang", "en"));
		Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Main.class.getName(), restart.getComponent().getClassName());
		// The restart intent carries CLEAR_TOP, and the test builds the new Main from that intent
		// itself.
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		final Main fr = Robolectric.buildActivity(Main.class, restart).setup().get();
		// the board is downloaded in French: its top news fill the carousel
		assertTrue(runUntil(() -> carousel(fr).contains("Le Parlement adopte la réforme des transports régionaux")));
		final GridView home = (GridView) fr.findViewById(R.id.home_listview);
		// The French grid lists four topics followed by the empty-titled add tile.
		assertTrue(runUntil(() -> texts(home.getAdapter(), R.id.list_item_topicTitle, home).equals(Arrays.asList("Toute l'actualité", "Monde", "France", "Économie", ""))));

		tapNavigation(fr);
		// The check mark shows beside Français and not beside English.
		assertEquals(View.VISIBLE, menuRow(fr, fr.getString(R.string.francais)).findViewById(R.id.menulateral_check).getVisibility());
		assertNotEquals(View.VISIBLE, menuRow(fr, fr.getString(R.string.english)).findViewById(R.id.menulateral_check).getVisibility());
		tapNavigation(fr);

		assertTrue(page(fr, R.string.about).data.contains("<h1>À propos de l'application</h1>"));
		// no Terms in French: the retry panel shows
		assertEquals(null, page(fr, R.string.termsconditions));
		assertEquals(View.GONE, fr.findViewById(R.id.webview).getVisibility());
	}

	@Test
	public void withoutNetworkTheRetryPanelShowsAndRetryLoadsThePage() throws Exception {
		Main main = (Main) launch();
		// With the server down the Terms load fails; the server is back before retry is tapped, so
		// the retry succeeds.
		StubServer.stop();
		try {
			assertEquals(null, page(main, R.string.termsconditions));
		} finally {
			StubServer.start();
		}
		final WebView web = (WebView) main.findViewById(R.id.webview);
		// Retry reloads the page into the WebView and hides the panel.
		main.findViewById(R.id.webview_noconnexion_reset).performClick();
		assertTrue(runUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null));
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h1>Terms and conditions</h1>"));
		assertEquals(View.GONE, main.findViewById(R.id.webview_noconnexion).getVisibility());
	}
}
