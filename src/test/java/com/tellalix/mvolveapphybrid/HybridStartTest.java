package com.tellalix.mvolveapphybrid;

import static com.renreria.afpmobile.StartTest.follow;
import static com.renreria.afpmobile.StartTest.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tellalix.mvolveappcore.MMReachability;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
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

	/** Does that step (what the page or the user does), then finishes the page that this gives one of the fragment's two web views, and returns that web view. */
	static WebView finishNext(MMHybridFragment fragment, Runnable step) throws Exception {
		ViewGroup switcher = (ViewGroup) fragment.getVisibleWebView().getParent();
		final ShadowWebView[] webs = { shadowOf((WebView) switcher.getChildAt(0)), shadowOf((WebView) switcher.getChildAt(1)) };
		final Object[] before = { webs[0].getLastLoadDataWithBaseURL(), webs[1].getLastLoadDataWithBaseURL() };
		step.run();
		assertTrue(runUntil(() -> webs[0].getLastLoadDataWithBaseURL() != before[0] || webs[1].getLastLoadDataWithBaseURL() != before[1]));
		WebView web = (WebView) switcher.getChildAt(webs[0].getLastLoadDataWithBaseURL() != before[0] ? 0 : 1);
		finish(web);
		return web;
	}

	@Test
	public void exampleStartsShowsItsTabsAndAnswersTheBridge() throws Exception {
		// its downloaded configuration leaves the splash screen to its defaults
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
			// with its picture, whose configuration gives one plain URL
			assertEquals(1, Jsoup.parse(web.getLastLoadDataWithBaseURL().data).select("img").size());
		} finally {
			StubServer.start();
		}
	}

	@Test
	public void pagesFinishAfterAFailedFirstLoadWatchesZoomedGoesAndBack() throws Exception {
		final MMHybridFragment fragment = ((MMHybridActivity) follow(MMHybridActivity.class)).getActiveFragment();
		shown(fragment);
		// the first load fails, and the screen turns before its no-data page has finished
		WebView first = fragment.getVisibleWebView();
		shadowOf(first).getWebViewClient().onReceivedError(first, WebViewClient.ERROR_HOST_LOOKUP, "no host", "http://pages.hybrid.example/example/news");
		fragment.onSaveInstanceState(new Bundle());
		finish(first);
		String call = "MVolveAppCallsManager:MVolveAppCalls";
		for (String watch : new String[] { "Device.startOrientationWatch:9", "Device.startConnectionTypeWatch:11", "Push.startMPEWatch:12", "Push.startMPEStatusWatch:13" })
			navigate(fragment, call + watch + ":%5B%5D");
		finishNext(fragment, () -> navigate(fragment, "http://pages.hybrid.example/example/guide"));

		// watches started again after a finished load are called back: on a connection change, on a status set, on an update
		for (String watch : new String[] { "Device.startConnectionTypeWatch:21", "Push.startMPEStatusWatch:23", "Push.startMPEWatch:22" })
			navigate(fragment, call + watch + ":%5B%5D");
		// the system's connectivity broadcast, handed to the receiver that MMReachability registered once per sandbox
		Field receiver = MMReachability.class.getDeclaredField("_receiver");
		receiver.setAccessible(true);
		((BroadcastReceiver) receiver.get(null)).onReceive(fragment.getActivity(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowWebView web = shadowOf(fragment.getVisibleWebView());
		assertEquals("javascript:MVolveAppCallsManager.callback(21,[" + MMReachability.getStatus() + "]);", web.getLastLoadedUrl());
		navigate(fragment, call + "Push.setMPEStatus:24:%5B%221%22%5D");
		assertEquals("javascript:MVolveAppCallsManager.callback(22,[0,'Success',0,0,0]);", web.getLastLoadedUrl());
		navigate(fragment, call + "Push.stopMPEWatch:22:%5B%5D");
		navigate(fragment, call + "Push.updateMPE:25:%5B%5D");
		assertEquals("javascript:MVolveAppCallsManager.callback(23,[1]);", web.getLastLoadedUrl());

		for (final String[] go : new String[][] { { "http://pages.hybrid.example/example/more", "8" }, { "http://pages.hybrid.example/example/news", "9" }, { "http://pages.hybrid.example/example/more", null } }) {
			// a zoom in, a zoom out, then Back, which plays the zoom out backwards
			WebView next = finishNext(fragment, go[1] == null
					? () -> fragment.getActivity().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
					: () -> navigate(fragment, call + "Web.go:10:" + Uri.encode("[\"" + go[0] + "\",\"" + go[1] + "\",\"1\",\"0\"]")));
			assertEquals(go[0], shadowOf(next).getLastLoadDataWithBaseURL().baseUrl);
			assertEquals(next, fragment.getVisibleWebView());
		}
	}

	@Test
	public void aPageKeepsItsFilesAndALinkedApkOpensItsOwnDownload() throws Exception {
		MMHybridActivity activity = (MMHybridActivity) follow(MMHybridActivity.class);
		MMHybridFragment fragment = activity.getActiveFragment();
		shown(fragment);
		final ShadowWebView web = shadowOf(fragment.getVisibleWebView());
		navigate(fragment, "http://pages.hybrid.example/example/styled");
		assertTrue(runUntil(() -> web.getLastLoadDataWithBaseURL().baseUrl.endsWith("styled")));
		// its script, its stylesheet and the stylesheet's picture (named twice) point to their files in the cache
		Document page = Jsoup.parse(web.getLastLoadDataWithBaseURL().data);
		for (String file : new String[] { page.select("script[src$=/app.js]").attr("src"), page.select("link").attr("href") })
			assertTrue(file, file.startsWith("file://" + MMWebPageCache.getDir()));
		String picture = "url(\"file://" + MMWebPageCache.getLocalPath("bg.png") + "\")";
		assertEquals("h1{background:" + picture + "}a{background:" + picture + "}", new String(Files.readAllBytes(Paths.get(page.select("link").attr("href").substring(7)))).trim());

		// an apk whose name is taken in Downloads is saved under another name, and that file is installed once its own download ends
		File taken = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "app.apk");
		taken.getParentFile().mkdirs();
		taken.createNewFile();
		navigate(fragment, "http://pages.hybrid.example/example/app.apk");
		ShadowDownloadManager downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
		long id = downloads.getRequestCount() - 1;
		shadowOf(downloads.getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		for (long ended : new long[] { id + 1, id }) // another app's download ends first
			activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, ended));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(new File(taken.getParent(), "app(1).apk").getPath(), shadowOf(activity).getNextStartedActivity().getData().getPath());
	}
}
