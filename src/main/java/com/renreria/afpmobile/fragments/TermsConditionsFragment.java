/*
 * Shows a terms-and-conditions page in a WebView, fetched through MMWebPageProvider once the
 * fragment's slide-in animation ends. onCreateView binds the views, provider and handler that
 * loadUrl and its callbacks share, so it must run before any load. loadUrl switches to a loading
 * state and requests the page. On success the callback loads the HTML into the WebView, and on
 * failure it swaps in a no-connection layout whose retry text calls loadUrl again. The callbacks
 * post their view changes through handler.
 */
package com.renreria.afpmobile.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renreria.afpmobile.Main;
import com.renreria.afpmobile.R;
import com.renreria.afpmobile.utils.ProgressImageView;
import com.renreria.afpmobile.utils.Utils;
import com.tellalix.mvolveappcore.MMLog;
import com.tellalix.mvolveapphybrid.MMWebPageProvider;

import org.jsoup.nodes.Element;

public class TermsConditionsFragment extends Fragment{
	
	private WebView webview;
	private ProgressImageView progress;
	private MMWebPageProvider provider;
	private RelativeLayout layoutNoconnexion;
	private TextView reessayer;
	/**
	 * Created in onCreateView, so runnables posted to it run on that thread, not on whichever
	 * thread the provider's callbacks arrive on.
	 */
	private Handler handler;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
		// Inflated with a null root, so the container's layout params are not applied to the
		// returned view.
		View v = inflater.inflate(R.layout.webview, null);
		
		webview = (WebView)v.findViewById(R.id.webview);
		progress = (ProgressImageView)v.findViewById(R.id.webview_progressbar);
		layoutNoconnexion = (RelativeLayout)v.findViewById(R.id.webview_noconnexion);
		reessayer = (TextView)v.findViewById(R.id.webview_noconnexion_reset);
		provider = new MMWebPageProvider(getActivity());
		handler = new Handler();
		reessayer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				loadUrl();
			}
		});
	
	
			// The cast assumes the host activity is Main; any other host would throw
			// ClassCastException here.
			if (getActivity() != null)
			{
				
				((Main) getActivity()).showTitle(false, "");
			((Main) getActivity()).instantiateLateralMenu(true);
			}
		// Needed for onCreateOptionsMenu below to be called for this fragment.
		setHasOptionsMenu(true);
			
		WebSettings settings = webview.getSettings();
		// With JavaScript off, the fetched HTML renders as static markup only.
		settings.setJavaScriptEnabled(false);
		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(false);
		// The WebView's default user agent is handed to the provider's static setter before any
		// request, since loading starts only after the enter animation.
		MMWebPageProvider.setDefaultUserAgent(settings.getUserAgentString());
		
		webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
 		webview.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Back key navigates within the web view history when possible, once per press
				boolean ret = false;
				// When there is no history, false is returned so the back press reaches the
				// activity instead of being consumed.
				if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN && webview.canGoBack()) {
					webview.goBack();
					ret = true;
				}
				return ret;
			}
		});
 		
		return v;
	}
	
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		
		Animation anim;
		// Both branches assign anim, so the listener below is always attached to a non-null
		// animation.
		if (enter)
		{
			anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_fragment_in);
		}
		else
		{
			anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_fragment_out);
		}
		
		anim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {	
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// The page is fetched only when the entering slide ends, so loading never
				// overlaps the transition; leaving loads nothing.
				if (enter)
					loadUrl();
			}
		});
		
		return anim;
	}
	
	/**
	 * Called after the enter animation and from the retry text; each call resets the view to its
	 * loading state before requesting again.
	 */
	private void loadUrl()
	{
		progress.startProgress();
		layoutNoconnexion.setVisibility(View.GONE);
		webview.setVisibility(View.VISIBLE);
		// The page name ends with the value from Utils.getDefautLang(), so each language fetches
		// its own page.
		provider.getPage("http://content.example/pl/svt/si/afp/po/opfr/pa/android_tandc_"+Utils.getDefautLang(), getActivity().getApplicationContext(), new MMWebPageProvider.MMWebPageRequestInterface() {

			@Override
			public boolean mustPreloadLink(Element e) {
				// Any href containing ".jpg" anywhere matches, for example "img/a.jpg?size=2" as
				// well as "a.jpg".
				return (e.hasAttr("href") && e.attr("href").contains(".jpg"));
			}

			@Override
			public void MMWebPageRequestDidFinish(final String url, final String html) {
				MMLog.e("html", "MMWebPageRequestDidFinish");
				handler.post(new Runnable() {

					@Override
					public void run() {
						progress.stopProgress();
						layoutNoconnexion.setVisibility(View.GONE);
						webview.setVisibility(View.VISIBLE);
						// The fetched URL is the base URL, so relative links and images in the
						// HTML resolve against the page's own address.
						webview.loadDataWithBaseURL(url, html, "text/html", "utf-8", null);
					}
				});
			}

			@Override
			public void MMWebPageRequestDidFail(String error) {
				MMLog.e("", "MMWebPageRequestDidFail");
				handler.post(new Runnable() {

					@Override
					public void run() {
						// The retry layout replaces the WebView, and the progress indicator is
						// stopped in both outcomes.
						layoutNoconnexion.setVisibility(View.VISIBLE);
						webview.setVisibility(View.GONE);
						progress.stopProgress();
					}
				});
			}

			@Override
			public boolean mustParseLinks() {
				return true;
			}
		}, true);
	
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The favourites and article items are hidden, and every other item is set visible, so an
		// item left hidden earlier is shown again here.
		for (int i = 0; i < menu.size(); i++)
		{
			if (menu.getItem(i).getItemId()== R.id.action_addfavoris || menu.getItem(i).getItemId()== R.id.action_article)
			{
				menu.getItem(i).setVisible(false);
			}
			else
			{
				menu.getItem(i).setVisible(true);
			}
		}
	}
	
}
