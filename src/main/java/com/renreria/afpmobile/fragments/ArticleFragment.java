/*
 * Shows one news article in a WebView, with rating, favourites, text size and sharing controls
 * around it. onCreate builds the page provider, and onCreateView binds the views, reads the
 * serialized "article" argument, sets up the vote and favourite state, the listeners and the
 * WebView. onViewCreated then calls loadArticle, which fetches the page and loads it into the
 * WebView, or shows the no-connection panel whose retry text calls loadArticle again. Voting and
 * sharing run in AsyncTasks that post their results back with runOnUiThread and check
 * getActivity() for null first. The article field is set in onCreateView, and every listener and
 * loadArticle read it, so that method must run before them.
 */
package com.renreria.afpmobile.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renreria.afpmobile.ArticleSliderActivity;
import com.renreria.afpmobile.Main;
import com.renreria.afpmobile.R;
import com.renreria.afpmobile.async.DownloadSomething;
import com.renreria.afpmobile.model.Article;
import com.renreria.afpmobile.model.Favoris;
import com.renreria.afpmobile.utils.HTML;
import com.renreria.afpmobile.utils.ProgressImageView;
import com.renreria.afpmobile.utils.Utils;
import com.tellalix.mvolveappcore.MMLog;
import com.tellalix.mvolveappcore.MMReachability;
import com.tellalix.mvolveappcore.MMXMLDocument;
import com.tellalix.mvolveapphybrid.MMWebPageProvider;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Element;

public class ArticleFragment extends Fragment {
	
	
	 /**
	  * Built in onCreate and used by loadArticle; its user agent is set in onCreateView, before
	  * the first request.
	  */
	 private MMWebPageProvider provider;
	 
	 private WebView webview;
	 private RatingBar ratingBar;
	 private ProgressImageView progress;
	 
	 private ImageView triangle;
	private TextView topicTitle, anyVote,reessayer;
	/**
	 * Read from the fragment arguments in onCreateView; the arguments must carry it under
	 * "article", or the first use of it fails.
	 */
	private com.renreria.afpmobile.model.Article article;
	
	private ImageView sizeBigger,sizeSmaller,share,addtofavorites,star,sendvote;
	private RatingBar rateToSend;
	private RelativeLayout layoutRatingBar;
	
	private RelativeLayout layoutNoconnexion;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		provider = new MMWebPageProvider(getActivity().getApplicationContext());
	}
	
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) { 
		View view = inflater.inflate(R.layout.article_frag, null);
		webview = (WebView)view.findViewById(R.id.article_webview);
		ratingBar = (RatingBar)view.findViewById(R.id.article_votebar);
		topicTitle = (TextView)view.findViewById(R.id.article_topic_title);
		anyVote = (TextView)view.findViewById(R.id.article_anyvote);
		reessayer = (TextView) view.findViewById(R.id.article_noconnexion_reset);
		addtofavorites = (ImageView)view.findViewById(R.id.article_favorites);
		sizeBigger = (ImageView)view.findViewById(R.id.article_bigger);
		sizeSmaller = (ImageView)view.findViewById(R.id.article_smaller);
		share = (ImageView)view.findViewById(R.id.article_share);
		star= (ImageView)view.findViewById(R.id.article_ratestar);
		triangle= (ImageView)view.findViewById(R.id.article_triangle);
		layoutRatingBar= (RelativeLayout)view.findViewById(R.id.article_ratingbar);
		sendvote= (ImageView)view.findViewById(R.id.article_votebarsend);
		rateToSend= (RatingBar)view.findViewById(R.id.article_votebarselect);
		layoutNoconnexion = (RelativeLayout)view.findViewById(R.id.article_noconnexion);
		progress = (ProgressImageView)view.findViewById(R.id.article_progressbar);
		article = (com.renreria.afpmobile.model.Article) getArguments().getSerializable("article");
		// Puts the triangle under the middle of the star by setting its right padding to star
		// width / 2 - triangle width / 2, for example 48 / 2 - 16 / 2 = 16 px. The listener
		// removes itself, so this runs once, after the first layout, when both widths are known.
		star.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		    public void onGlobalLayout() {
		          triangle.setPadding(0, 0,  star.getWidth() / 2 - triangle.getWidth() / 2, 0);
		          star.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		    }
		});

		// With zero votes, the count and the average keep whatever the layout gives them.
		if (article.getNbvotes() > 0) {
			anyVote.setText(article.getNbvotes()+"");
			ratingBar.setRating(article.getRated());
		}
		
		// Votes are keyed by the article's uno; an article already voted on shows the stored
		// rating as a read-only bar and gets no send listener.
		if (Utils.getVotedArticles().containsKey(article.getUno())) {
			sendvote.setClickable(false);
			rateToSend.setRating(Utils.getVotedArticles().get(article.getUno()));
			rateToSend.setIsIndicator(true);
			sendvote.setOnClickListener(null);
		} else {
			sendvote.setOnClickListener(sendvoteListener);
		}
		
		if (getArguments().containsKey("title")) {
			topicTitle.setText(getArguments().getString("title"));
		}
		loadFavorisIcon();
		reessayer.setOnClickListener(ressayerListener);
		addtofavorites.setOnClickListener(addtofavListener);
		share.setOnClickListener(shareListener);
		star.setOnClickListener(starListener);
		sizeBigger.setOnClickListener(biggerListener);
		sizeSmaller.setOnClickListener(smallerListener);
		// The host activity is cast to Main, so this fragment only works inside that activity.
		if (getActivity() != null){
			((Main)getActivity()).showTitle(false, getArguments().getString("title"));
			((Main)getActivity()).instantiateLateralMenu(true);
		}
		
	    setHasOptionsMenu(true);
	    
	    webview.getSettings().setJavaScriptEnabled(true);
	    webview.getSettings().setSupportZoom(false);
	    webview.getSettings().setBuiltInZoomControls(false);
	    webview.getSettings().setDomStorageEnabled(true);
	    webview.getSettings().setLoadWithOverviewMode(true);
	    webview.getSettings().setPluginState(WebSettings.PluginState.ON);
	    webview.getSettings().setAllowFileAccess(true);
	    webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

	    // The agent is set on this provider as well as the default, so it applies to the load
	    // started from onViewCreated.
	    MMWebPageProvider.setDefaultUserAgent("AFPMobile 2.0");
	    provider.setUserAgent("AFPMobile 2.0");

	    webview.setWebChromeClient(new WebChromeClient() {
	    });
	    
	    webview.setWebViewClient(new WebViewClient() {

		
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean ret = false;
				
				MMLog.e("","url : "+url);
				// Links ending in jpg, png or jpeg (case-sensitive) open ArticleSliderActivity
				// with the article and the image URL, and returning true keeps the WebView from
				// navigating. Any other URL gets the default WebViewClient handling.
				if (url.endsWith("jpg") || url.endsWith("png") || url.endsWith("jpeg")) {
					ret = true;
					Intent i = new Intent(getActivity().getApplicationContext(), ArticleSliderActivity.class);
					// NEW_TASK is set because the intent is built from the application context
					// rather than the activity.
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.putExtra("article", ArticleFragment.this.article);
					i.putExtra("image", url);
					startActivity(i);
				} else {
					ret = super.shouldOverrideUrlLoading(view, url);
				}
				
				return ret;
			}
	    	
	    });

	    webview.setOnKeyListener(new View.OnKeyListener() {
	        @Override
	        public boolean onKey(View v, int keyCode, KeyEvent event) {
	            // Only Back is handled here. Returning false when there is no history lets the
	            // activity handle it, after the title bar is shown again; other keys pass on.
	            if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
	                if(webview.canGoBack()) {
	                	webview.goBack(); // goes back in history
	                    return true;
	                }  else {
	                	if (getActivity() != null){
	               		 ((Main)getActivity()).showTitle(true, getArguments().getString("title"));
	               	 }
	                }
	            }
	            return false;
	        }
	    });
	    webview.requestFocus();
	    
		return view;
	}
	
	
	
	private View.OnClickListener ressayerListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			loadArticle();
		}
	};
	
	/**
	 * Shows or hides the rating panel and its pointer together; any visibility other than
	 * INVISIBLE, including GONE, counts as shown and is hidden.
	 */
	private View.OnClickListener starListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (layoutRatingBar.getVisibility() == View.INVISIBLE) {
				layoutRatingBar.setVisibility(View.VISIBLE);
				triangle.setVisibility(View.VISIBLE);
			} else {
				layoutRatingBar.setVisibility(View.INVISIBLE);
				triangle.setVisibility(View.INVISIBLE);
			}
		}
	};
	
	/**
	 * The toast appears only when the network is reachable, but the vote task starts either way,
	 * and its result decides which message follows.
	 */
	private View.OnClickListener sendvoteListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			layoutRatingBar.setVisibility(View.INVISIBLE);
			triangle.setVisibility(View.INVISIBLE);
			 if(MMReachability.isInternetReachable()){
				 Toast.makeText(getActivity(), getString(R.string.sendingvote), Toast.LENGTH_SHORT).show();
			 }
			new sendVote().execute(rateToSend.getRating());
		}
	};
	
	
	/**
	 * Each click creates a new task, so success starts out false for every vote. doInBackground
	 * only issues the request; all result handling happens in the delegate, and the task itself
	 * returns null and has no onPostExecute.
	 */
	private class sendVote extends AsyncTask<Float, Integer, Object>{
		private boolean success = false;
		@Override
		protected Object doInBackground(final Float... params) {
			DownloadSomething.sendVote(article.getUno(), 0, params[0], article.getLang(), new MMXMLDocument.MMXMLDocumentDelegate() {
				
				@Override
				public void MMXMLDocumentDidFinish(MMXMLDocument document) {
					// A vote counts as accepted only when RatingResult/Rate carries result="1".
					// Any other answer, or a failed request, ends in the failure toast.
					if (document != null && document.getElementForKey("RatingResult") != null && document.getElementForKey("RatingResult").getElementForKey("Rate") != null) {
						String result = document.getElementForKey("RatingResult").getElementForKey("Rate").getAttributes().get("result");
						if (result != null && result.equals("1")) {
							success = true;
						}
					}
					// The result is only shown if the fragment is still attached; the toasts and
					// view changes must run on the UI thread.
					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								if (success) {
									Toast.makeText(getActivity(), getString(R.string.ratesuccess), Toast.LENGTH_SHORT).show();
									// Records the rating for this uno and locks the bar, so the
									// same view can't send a second vote.
									Utils.insertVote(article.getUno(), params[0]);
									sendvote.setOnClickListener(null);
									rateToSend.setIsIndicator(true);
								} else {
									Toast.makeText(getActivity(), getString(R.string.ratefailure), Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
				}
				
				@Override
				public void MMXMLDocumentDidFail(MMXMLDocument document,
						Throwable error) {
					success = false;
					// With no document the failure toast is shown, as for a refused vote.
					MMXMLDocumentDidFinish(null);
				}
			});
			return null;
		}
		
	}
	
	
	private View.OnClickListener biggerListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// One click moves the text up one level; at LARGEST getBigger returns the same size,
			// so extra clicks do nothing.
			webview.getSettings().setTextSize(getBigger(webview.getSettings().getTextSize()));
		}
	};
	
	private View.OnClickListener smallerListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			webview.getSettings().setTextSize(getSmaller(webview.getSettings().getTextSize()));
		}
	};
	
	private View.OnClickListener addtofavListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The dialog labels follow the favoris indices: index 0 is shown with the main-folder
			// string, every other folder by its name. The index the user picks is therefore used
			// directly on favoris.
			final ArrayList<Favoris>favoris = Utils.getFavoris();
			String[] items = new String[favoris.size()];
			for (int i = 0; i  < favoris.size(); i++) {
				if (i == 0) {
					items[i] = getString(R.string.mainfolder);
				} else {
					items[i] = favoris.get(i).getName();
				}
				
			}
			// A second press on the icon removes the article at once, with no dialog; only adding
			// asks for a folder.
			if (Utils.isArticleInFavorites(article)) {
				Utils.removeArticleFromFavorites(favoris,article);
				loadFavorisIcon();
				Toast.makeText(getActivity(), R.string.removetofavoritessuccess, Toast.LENGTH_SHORT).show();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                    
					@Override
					public void onClick(DialogInterface dialog, int position) {
						// The article goes into the chosen folder and the whole list is saved with
						// putFavoris; the icon is refreshed afterwards so it shows the delete
						// state.
						favoris.get(position).getArticles().add(article);
						Utils.putFavoris(favoris);
						Toast.makeText(getActivity(), R.string.addtofavoritessuccess, Toast.LENGTH_SHORT).show();
						dialog.dismiss();
						loadFavorisIcon();
					}
                	
                });
				builder.setTitle(R.string.addtofavorites);
				builder.show();
			}
			
		}
	};
	
	private View.OnClickListener shareListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			new getBitlyLink().execute();
		}
	};
	
	/**
	 * onPreExecute shows its toast on the UI thread. doInBackground shortens the article link,
	 * builds one share intent per allowed app and starts a chooser. Any exception on that path
	 * becomes the errorshorturl toast, posted to the UI thread.
	 */
	private class getBitlyLink extends AsyncTask<Object, Object, Object> {
		
		@Override
		protected void onPreExecute() {
			Toast.makeText(getActivity(), getString(R.string.getshorturl), Toast.LENGTH_SHORT).show();
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			
			try {
				String url = Utils.urlShorten(article.getHref(), getActivity());

	            final List<Intent> intents = new ArrayList<Intent>();
	            Intent mainIntent = new Intent();
	            mainIntent.setAction(Intent.ACTION_SEND);
	            mainIntent.setType("text/plain");
	            // Lists every installed activity that accepts ACTION_SEND with text/plain.
	            List<ResolveInfo> resInfos = getActivity().getPackageManager().queryIntentActivities(mainIntent, 0);
	            if(!resInfos.isEmpty()){
	                //Add each matching ResolveInfo to an intent, and add intent to list
				    Intent targetShareIntent;
	                for(ResolveInfo resInfo : resInfos){
	                    final String packageName = resInfo.activityInfo.packageName;
	                    
	                    // Only packages whose name contains one of these six substrings are kept;
	                    // every other handler is skipped.
	                    if (!packageName.contains("android.email") && !packageName.contains("twitter")
	                    		&& !packageName.contains("facebook.katana") && !packageName.contains("mms")
	                    		&& !packageName.contains("android.gm") && !packageName.contains("android.apps.plus")) {
	                    	continue;
	                    }
	                    
	                    // The explicit component and package make each chooser entry open that
	                    // exact app. Subject and title carry the article title and the text
	                    // carries the short URL; appending "" turns a null into the text "null".
	                    targetShareIntent = new Intent();
	                    targetShareIntent.setComponent(new ComponentName(packageName, resInfo.activityInfo.name));
	                    targetShareIntent.setAction(Intent.ACTION_SEND);
	                    targetShareIntent.setType("text/plain");
	         		    targetShareIntent.putExtra(Intent.EXTRA_SUBJECT, article.getTitle()+"");
	         		    targetShareIntent.putExtra(Intent.EXTRA_TEXT, url+"");
	         		    targetShareIntent.putExtra(Intent.EXTRA_TITLE, article.getTitle()+"");
	         		    targetShareIntent.setPackage(packageName);
	                    intents.add(targetShareIntent);
	                }
	                // The first intent becomes the chooser's base and the rest are added as
	                // initial intents. If no package matched, nothing is started and no message is
	                // shown.
	                if(!intents.isEmpty()){
	                    //Create a chooser from the first intent
	                    Intent chooserIntent = Intent.createChooser(intents.remove(0), getString(R.string.sharevia));
	                    //Set the remaining intents as initial intents
	                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[0]));
	                    //Fire the intent
	                    startActivity(chooserIntent);
	                }
	                
	            }
		
			} catch (final Exception e) {
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// Checked again because the fragment can detach between posting the
							// runnable and its running.
							if (getActivity() != null) {
								Toast.makeText(getActivity(), getString(R.string.errorshorturl), Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			}
			return null;
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Loading waits for the view because loadArticle uses progress, layoutNoconnexion and
		// webview.
		loadArticle();
	}
	/**
	 * Appended to the article href for every load, for example "…/a.html" becomes
	 * "…/a.html?hideDisclaimer&fontSize=12". It is public and mutable, so a change applies to the
	 * next load.
	 */
	public String parameters = "?hideDisclaimer&fontSize=12";
	private void loadArticle() {
		// Each attempt, including a retry, starts in the loading state: the WebView is shown and
		// the no-connection panel is hidden.
		progress.startProgress();
		layoutNoconnexion.setVisibility(View.GONE);
		webview.setVisibility(View.VISIBLE);
		// The callbacks post their view changes with runOnUiThread and drop the result when the
		// fragment has no activity. Exceptions from posting are ignored.
		provider.getPage(article.getHref()+parameters, getActivity().getApplicationContext(), new MMWebPageProvider.MMWebPageRequestInterface() {
			
			@Override
			public void MMWebPageRequestDidFinish(final String url, final String html) {
				if (getActivity() != null) {
					try {
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								progress.stopProgress();
								layoutNoconnexion.setVisibility(View.GONE);
								webview.setVisibility(View.VISIBLE);
								// The request URL is the base, so relative links and images in the
								// decoded HTML resolve against it and reach
								// shouldOverrideUrlLoading as full URLs.
								webview.loadDataWithBaseURL(url, HTML.htmlEntityDecode(html, ""),"text/html", "utf-8", null);
							}
						});
					} catch (Exception e) {
					}
				}
			}
			
			@Override
			public void MMWebPageRequestDidFail(String error) {
				if (getActivity() != null) {
					try {
						getActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// On failure the WebView is swapped for the no-connection panel,
								// whose reessayer text calls loadArticle again.
								layoutNoconnexion.setVisibility(View.VISIBLE);
								webview.setVisibility(View.GONE);
								progress.stopProgress();
							}
						});
					} catch (Exception e) {
					}
				}
			}
			
			@Override
			public boolean mustPreloadLink(Element link) {
				// Only links whose href contains ".jpg" are preloaded; png and jpeg links aren't,
				// although clicks on them still open the slider.
				return link.hasAttr("href") && link.attr("href").contains(".jpg");
			}
			
			@Override
			public boolean mustParseLinks() {
				return true;
			}
		}, true);
	}
	/**
	 * Called after the view is built and after each add or remove, so the icon follows the current
	 * favourites state.
	 */
	private void loadFavorisIcon() {
		if (Utils.isArticleInFavorites(article)) {
			addtofavorites.setImageResource(R.drawable.deletefavorites);
		} else {
			addtofavorites.setImageResource(R.drawable.addtofavoris);
		}
	}
	
	
	/**
	 * Moves up one level, for example NORMAL becomes LARGER. LARGEST, or any value not listed, is
	 * returned unchanged.
	 */
	private WebSettings.TextSize getBigger(WebSettings.TextSize textSize) {
		if (textSize == WebSettings.TextSize.SMALLEST) {
			textSize = WebSettings.TextSize.SMALLER;
		} else if (textSize == WebSettings.TextSize.SMALLER) {
			textSize = WebSettings.TextSize.NORMAL;
		} else if (textSize == WebSettings.TextSize.NORMAL) {
			textSize = WebSettings.TextSize.LARGER;
		} else if (textSize == WebSettings.TextSize.LARGER) {
			textSize = WebSettings.TextSize.LARGEST;
		}
		return textSize;
	}
	
	
	/**
	 * The mirror of getBigger: LARGER becomes NORMAL, and SMALLEST is returned unchanged, so the
	 * size can't go past either end.
	 */
	private WebSettings.TextSize getSmaller(WebSettings.TextSize textSize) {
		if (textSize == WebSettings.TextSize.LARGEST) {
			textSize = WebSettings.TextSize.LARGER;
		} else if (textSize == WebSettings.TextSize.LARGER) {
			textSize = WebSettings.TextSize.NORMAL;
		} else if (textSize == WebSettings.TextSize.NORMAL) {
			textSize = WebSettings.TextSize.SMALLER;
		} else if (textSize == WebSettings.TextSize.SMALLER) {
			textSize = WebSettings.TextSize.SMALLEST;
		}
		return textSize;
	}
}
