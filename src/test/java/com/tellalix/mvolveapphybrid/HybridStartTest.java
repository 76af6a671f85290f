package com.tellalix.mvolveapphybrid;

import static com.renreria.afpmobile.StartTest.follow;
import static com.renreria.afpmobile.StartTest.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowWebView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/**
 * The start of the example app (HybridExampleApplication), which stands in for an app built on the hybrid
 * library. It does the device's part: it launches the launcher and follows the splash screen, which checks the
 * version, downloads the newer configuration, asks for the bridge's scripts and preloads the first tab, to the
 * hybrid activity; then it acts as a user and a page would, and prints what the web view is given.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HybridExampleApplication.class)
public class HybridStartTest {

	/** The page that the fragment's visible web view was last given, once it has one (its base URL and text). */
	static String shown(final MMHybridFragment fragment) throws Exception {
		assertTrue(runUntil(() -> fragment.getVisibleWebView() != null && shadowOf(fragment.getVisibleWebView()).getLastLoadDataWithBaseURL() != null));
		ShadowWebView web = shadowOf(fragment.getVisibleWebView());
		Document page = Jsoup.parse(web.getLastLoadDataWithBaseURL().data);
		return web.getLastLoadDataWithBaseURL().baseUrl + " " + page.body().text();
	}

	/** The first link of the page that the web view was last given. */
	static String link(ShadowWebView web) {
		return Jsoup.parse(web.getLastLoadDataWithBaseURL().data).select("a").attr("href");
	}

	/** What a page does: navigates to that URL, here a link or a bridge call, through the fragment's web view client. */
	static void navigate(MMHybridFragment fragment, String url) {
		WebView web = fragment.getVisibleWebView();
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
	}

	/** What the page does once a web view has drawn it: its web view client's onPageFinished with its URL. */
	static void finish(WebView web) {
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
	}

	/** Does what the page does, then finishes the page that this gives one of the fragment's two web views, and returns that web view. */
	static WebView finishNext(MMHybridFragment fragment, String url) throws Exception {
		ViewGroup switcher = (ViewGroup) fragment.getVisibleWebView().getParent();
		final ShadowWebView[] webs = { shadowOf((WebView) switcher.getChildAt(0)), shadowOf((WebView) switcher.getChildAt(1)) };
		final Object[] before = { webs[0].getLastLoadDataWithBaseURL(), webs[1].getLastLoadDataWithBaseURL() };
		navigate(fragment, url);
		assertTrue(runUntil(() -> webs[0].getLastLoadDataWithBaseURL() != before[0] || webs[1].getLastLoadDataWithBaseURL() != before[1]));
		WebView web = (WebView) switcher.getChildAt(webs[0].getLastLoadDataWithBaseURL() != before[0] ? 0 : 1);
		finish(web);
		return web;
	}

	@Test
	public void exampleStartsShowsItsTabsAndAnswersTheBridge() throws Exception {
		MMHybridActivity activity = (MMHybridActivity) follow(MMHybridActivity.class);
		String tab1 = shown(activity.getActiveFragment());
		System.out.println("Tab 1: " + tab1);
		assertEquals("http://pages.hybrid.example/example/news News The example's first tab, from its downloaded configuration.", tab1);

		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onPrepareOptionsMenu(menu));
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++)
			names.add(menu.getItem(i).getTitle().toString());
		System.out.println("Menu: " + names);
		assertEquals(Arrays.asList("News", "Guide"), names);
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(1));
		MMHybridFragment fragment = activity.getActiveFragment();
		String tab2 = shown(fragment);
		System.out.println("Tab 2: " + tab2);
		assertEquals("http://pages.hybrid.example/example/guide Guide The example's second tab. More", tab2);

		final ShadowWebView web = shadowOf(fragment.getVisibleWebView());
		final String link = link(web);
		navigate(fragment, link);
		assertTrue(runUntil(() -> web.getLastLoadDataWithBaseURL().baseUrl.equals(link)));
		System.out.println("Link: " + shown(fragment));

		navigate(fragment, "MVolveAppCallsManager:MVolveAppCallsApplication.getTabs:7:%5B%5D");
		String tabs = web.getLastLoadedUrl();
		navigate(fragment, "MVolveAppCallsManager:MVolveAppCallsDevice.getOrientation:8:%5B%5D");
		String orientation = web.getLastLoadedUrl();
		System.out.println("Callbacks: " + tabs + " " + orientation);
		assertEquals("javascript:MVolveAppCallsManager.callback(7,[2]);", tabs);
		assertEquals("javascript:MVolveAppCallsManager.callback(8,[1]);", orientation);

		try {
			StubServer.stop();
			navigate(fragment, link(web));
			assertTrue(runUntil(() -> web.getLastLoadDataWithBaseURL().baseUrl.isEmpty()));
			String noData = shown(fragment);
			System.out.println("No data: " + noData);
			assertEquals(" No connection. Please try again later.", noData);
		} finally {
			StubServer.start();
		}
	}

	@Test
	public void pagesFinishAfterAnOrientationWatchAndZoomedGoes() throws Exception {
		MMHybridFragment fragment = ((MMHybridActivity) follow(MMHybridActivity.class)).getActiveFragment();
		shown(fragment);
		finish(fragment.getVisibleWebView());
		navigate(fragment, "MVolveAppCallsManager:MVolveAppCallsDevice.startOrientationWatch:9:%5B%5D");
		finishNext(fragment, "http://pages.hybrid.example/example/guide");

		for (String[] go : new String[][] { { "http://pages.hybrid.example/example/more", "8" }, { "http://pages.hybrid.example/example/news", "9" } }) {
			WebView web = finishNext(fragment, "MVolveAppCallsManager:MVolveAppCallsWeb.go:10:" + URLEncoder.encode("[\"" + go[0] + "\",\"" + go[1] + "\",\"1\",\"0\"]", "UTF-8"));
			assertEquals(go[0], shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
			assertEquals(web, fragment.getVisibleWebView());
		}
	}
}
