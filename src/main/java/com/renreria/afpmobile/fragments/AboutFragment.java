/*
 * Shows a language-specific about page in a WebView. onCreateView wires the views, the retry
 * button and back-key navigation within the page history. Loading starts only when the enter
 * animation ends, and retry reloads the page. loadUrl fetches the page through MMWebPageProvider,
 * and both of its callbacks are posted through a Handler before they switch between the WebView
 * and the no-connection layout. The options menu hides the favourites and article actions.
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
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renreria.afpmobile.Main;
import com.renreria.afpmobile.R;
import com.renreria.afpmobile.utils.ProgressImageView;
import com.renreria.afpmobile.utils.Utils;
import com.tellalix.mvolveapphybrid.MMWebPageProvider;

import org.jsoup.nodes.Element;

public class AboutFragment extends Fragment {
	
	
	private WebView webview;
	private ProgressImageView progress;
	private RelativeLayout layoutNoconnexion;
	private TextView reessayer ;
	private MMWebPageProvider provider;
	/**
	 * Created in onCreateView, so posted runnables run on the thread that created the view.
	 */
	private Handler handler;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		
		View v = inflater.inflate(R.layout.webview, null);
		
		webview = (WebView) v.findViewById(R.id.webview);
		progress = (ProgressImageView) v.findViewById(R.id.webview_progressbar);
		layoutNoconnexion = (RelativeLayout) v.findViewById(R.id.webview_noconnexion);
		reessayer = (TextView) v.findViewById(R.id.webview_noconnexion_reset);
		// The spinner starts before any request. loadUrl starts it again for each attempt.
		progress.startProgress();
		provider = new MMWebPageProvider(getActivity());
		handler = new Handler();
		reessayer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
 
			    // Retry reuses the same provider and handler created above.
			    loadUrl();
			}
		});
		
		// The cast requires the host activity to be Main.
		if( getActivity() != null )
			((Main) getActivity()).showTitle(false, "");
		setHasOptionsMenu(true);
		webview.setOnKeyListener(new View.OnKeyListener() {
	        @Override
	        public boolean onKey(View v, int keyCode, KeyEvent event) {
	            // Back is consumed only on key down and only while the WebView has history.
	            // Otherwise it falls through to normal handling.
	            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && webview.canGoBack()) {
	                webview.goBack();
	                return true;
	            }
	            return false;
	        }
	    });

		
		return v;
	}
	

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		// Loading is deferred until the enter animation ends.
		Animation animation ;
		if(enter)
			animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_fragment_in);
		else
			animation =  AnimationUtils.loadAnimation(getActivity(), R.anim.slide_fragment_out);

		
		animation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				
				// Leaving loads nothing.
				if (enter)
					loadUrl( );
			}
		});
		
        return animation;
    }	
	
	private void loadUrl(){

		// Each attempt resets to the loading state and hides the no-connection layout.
		progress.startProgress();
		layoutNoconnexion.setVisibility(View.GONE);
		webview.setVisibility(View.VISIBLE);
		// The page address ends with the default language code.
		provider.getPage("http://pages.hybrid.example/pl/svt/si/app/po/opfr/pa/android_about_"+Utils.getDefautLang(), getActivity().getApplicationContext(), new MMWebPageProvider.MMWebPageRequestInterface() {
			
			@Override
			public boolean mustPreloadLink(Element element) {
				// Only links whose href contains ".jpg" anywhere, for example "a.jpg?x", are
				// preloaded.
				if ( element.hasAttr("href") ){
					String filename = element.attr("href");
					if( filename.contains(".jpg"))
								return true;
				}
				return false;
			}

			@Override
			public void MMWebPageRequestDidFinish(final String url, final String data) {
				// View changes are posted to the handler so they run on the thread that created
				// the views.
				handler.post(new Runnable() {
					public void run() {
						progress.stopProgress();
						layoutNoconnexion.setVisibility(View.GONE);
						webview.setVisibility(View.VISIBLE);
						// The page URL is used as the base, so relative links in the returned HTML
						// resolve against it.
						webview.loadDataWithBaseURL(url, data, "text/html", "utf-8", null) ;
					}
				});
			}

			@Override
			public boolean mustParseLinks() {
				return true;
			}

			@Override
			public void MMWebPageRequestDidFail(String error) {
				// On failure the retry layout replaces the WebView.
				handler.post(new Runnable() {
					public void run() {
						layoutNoconnexion.setVisibility(View.VISIBLE);
						webview.setVisibility(View.GONE);
						progress.stopProgress();
					}
				});
			}
		}, true);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu,inflater);
		
		// Every menu item is made visible except add-favourites and article, which are hidden.
		for( int i = 0 ; i < menu.size() ; i++ ){
			if( menu.getItem(i).getItemId() != R.id.action_addfavoris && menu.getItem(i).getItemId() != R.id.action_article )
				menu.getItem(i).setVisible(true);
			else
				menu.getItem(i).setVisible(false);
		}
	}
	
}
