/*
 * Shows a grid of topics for one language, with six flag icons to switch language and a
 * pull-to-refresh gesture to download fresh topics. onCreateView wires the views and listeners and
 * reads the saved "lang" setting. When the enter animation ends, getListTopicByLang fills topics
 * off the UI thread and loadGridView builds the grid. Pull-to-refresh runs loadTopics, which
 * downloads the board for lang and then rebuilds the grid. A flag click swaps lang and topics at
 * once, and every load path ends in loadGridView, which shares the lang and topics fields.
 */
package com.renreria.afpmobile.fragments;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renreria.afpmobile.Main;
import com.renreria.afpmobile.R;
import com.renreria.afpmobile.adapters.GridMainAdapter;
import com.renreria.afpmobile.async.DownloadSomething;
import com.renreria.afpmobile.model.Topic;
import com.renreria.afpmobile.utils.Utils;
import com.tellalix.mvolveappcore.MMApplication;
import com.tellalix.mvolveappcore.MMJSONDocument;

import java.util.LinkedHashMap;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.DefaultHeaderTransformer;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class AddtopicFragment extends Fragment implements OnRefreshListener {

	private GridView gridview; 
	/**
	 * Each load path replaces this map rather than changing it, and loadGridView hands its
	 * insertion order unchanged to a new adapter.
	 */
	private LinkedHashMap<String, Topic> topics = new LinkedHashMap<String, Topic>();
	private GridMainAdapter gadapter;
	private LinearLayout bottomBar;
	/**
	 * Stays 0 until global_listener measures the bar, and is used as the grid's bottom padding
	 * once its last item is visible.
	 */
	private int bottomBarHeight;
	/**
	 * Holds a language code that updateSelectedLang compares with "en", "fr", "es", "ar", "pt" and
	 * "de", and that the load calls use to pick topics.
	 */
	private String lang;
	private ImageView enFlag;
	private ImageView deFlag;
	private ImageView frFlag;
	private ImageView ptFlag;
	private ImageView esFlag;
	private ImageView arFlag;
	private PullToRefreshLayout mPullToRefreshLayout;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view =  inflater.inflate(R.layout.addtopic_frag, null);
		gridview = (GridView) view.findViewById(R.id.addtopics_grid);
		bottomBar = (LinearLayout) view.findViewById(R.id.addtopics_grid_lang_bar);
		gridview.setOnScrollListener(scroller_listener);

		// The cast needs the host activity to be Main, and the null check skips the title and menu
		// setup when the fragment is detached.
		if(getActivity() != null) {
			((Main)getActivity()).showTitle(false, "");
			((Main)getActivity()).instantiateLateralMenu(true);
		}

		// Without this call, onCreateOptionsMenu below is never invoked for this fragment.
		setHasOptionsMenu(true);
		
		mPullToRefreshLayout = (PullToRefreshLayout) view.findViewById(R.id.ptr_layout);
		// noMinimize keeps the header fully shown, every child can start the pull, and this
		// fragment's onRefreshStarted receives the gesture.
		ActionBarPullToRefresh.from(getActivity())
		.options(Options.create().noMinimize().build())
		.allChildrenArePullable()
		.listener(this)
		.setup(mPullToRefreshLayout);
		
		mPullToRefreshLayout.getHeaderView().findViewById(R.id.ptr_content).setBackgroundColor(Color.parseColor("#24537c"));
		((DefaultHeaderTransformer) mPullToRefreshLayout.getHeaderTransformer()).setProgressBarHeight(5);

		//compute the bottom bar height
		ViewTreeObserver observer = bottomBar.getViewTreeObserver();
		// The bar has no height before layout, so the height is read in a listener after the first
		// layout pass instead of here.
		observer.addOnGlobalLayoutListener(global_listener);

		enFlag = (ImageView) view.findViewById(R.id.addtopics_en);
		frFlag = (ImageView) view.findViewById(R.id.addtopics_fr);
		esFlag = (ImageView) view.findViewById(R.id.addtopics_es);
		deFlag = (ImageView) view.findViewById(R.id.addtopics_de);
		ptFlag = (ImageView) view.findViewById(R.id.addtopics_pt);
		arFlag = (ImageView) view.findViewById(R.id.addtopics_ar);
		// All six flags share one listener, which tells them apart only by each view's tag.
		enFlag.setOnClickListener(click_listener);
		frFlag.setOnClickListener(click_listener);
		esFlag.setOnClickListener(click_listener);
		deFlag.setOnClickListener(click_listener);
		ptFlag.setOnClickListener(click_listener);
		arFlag.setOnClickListener(click_listener);

		// Falls back to "en" when no setting is stored, and runs after the flag lookups because
		// updateSelectedLang touches every flag field.
		lang = MMApplication.getStringSetting("lang", "en");
		updateSelectedLang();

		return view;
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Animation anim;
		if (enter)
			anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_fragment_in);
		else
			anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_fragment_out);

		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {}	
			@Override
			public void onAnimationRepeat(Animation arg0) {}
			@Override
			public void onAnimationEnd(Animation arg0) {
				// Loads topics only when the enter animation ends, so the grid fills after the
				// slide. This listener is attached on both enter and exit, but leaving loads nothing.
				if (enter)
					new getListTopicByLang().execute();
			}
		});
		return anim;
	}

	private ViewTreeObserver.OnGlobalLayoutListener global_listener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override public void onGlobalLayout() {
			// The listener removes itself, so the height is read once, at the first layout.
			bottomBarHeight = bottomBar.getHeight();
			bottomBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		}
	};

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		for(int i = 0; i < menu.size(); i++) {
			// Hides the add-favourite and article-counter items and shows every other item in the
			// menu.
			if(menu.getItem(i).getItemId() != R.id.action_addfavoris && menu.getItem(i).getItemId() != R.id.action_article)
				menu.getItem(i).setVisible(true);
			else
				menu.getItem(i).setVisible(false);
		}
	}

	private AbsListView.OnScrollListener scroller_listener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView arg0, int scrollState) {}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// All three counts are 0 before the grid has items, and returning leaves the padding
			// as it was.
			if(firstVisibleItem == 0 && visibleItemCount == 0 && totalItemCount == 0)
				return;

			// For example, first=6, visible=6 and total=12 gives 12 == 12, so the end is reached
			// and the padding becomes bottomBarHeight; first=0 with the same counts gives 6, so
			// the padding goes back to 0.
			if ((firstVisibleItem + visibleItemCount) == totalItemCount)
				gridview.setPadding(0, 0, 0, bottomBarHeight);
			else gridview.setPadding(0, 0, 0, 0);
		}
	};

	private View.OnClickListener click_listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The cast throws if a flag's tag is not a String.
			lang = (String) v.getTag();
			updateSelectedLang();
			// Runs on the UI thread and uses getHashMapTopicsByLang, while the entry load uses
			// getAddTopicsByLang.
			topics = Utils.getHashMapTopicsByLang(lang);
			loadGridView();
		}
	}; 

	/**
	 * Highlights the flag whose code equals lang and clears the other five. For example, "pt"
	 * colours only ptFlag, and a code outside the six leaves every flag cleared.
	 */
	private void updateSelectedLang() {
		//Background en fonction de la langue choisie
		if(lang.equals("en"))
			enFlag.setBackgroundColor(Color.parseColor("#99377dbe"));
		else
			enFlag.setBackgroundColor(Color.TRANSPARENT);
		
		if(lang.equals("fr"))
			frFlag.setBackgroundColor(Color.parseColor("#99377dbe"));
		else
			frFlag.setBackgroundColor(Color.TRANSPARENT);
		
		if(lang.equals("es"))
			esFlag.setBackgroundColor(Color.parseColor("#99377dbe"));
		else
			esFlag.setBackgroundColor(Color.TRANSPARENT);
		
		if(lang.equals("ar"))
			arFlag.setBackgroundColor(Color.parseColor("#99377dbe"));
		else
			arFlag.setBackgroundColor(Color.TRANSPARENT);
		
		if(lang.equals("pt"))
			ptFlag.setBackgroundColor(Color.parseColor("#99377dbe"));
		else
			ptFlag.setBackgroundColor(Color.TRANSPARENT);
		
		if(lang.equals("de"))
			deFlag.setBackgroundColor(Color.parseColor("#99377dbe"));
		else
			deFlag.setBackgroundColor(Color.TRANSPARENT);
	}

	private void loadTopics() {
		DownloadSomething.getBuildBoardWithLang(lang, new MMJSONDocument.MMJSONDocumentDelegate() {

			@Override
			public void didFinish(final MMJSONDocument document) {
				// didFinish hands parsing to an AsyncTask, so doInBackground runs off the UI
				// thread and onPostExecute touches the views back on it.
				new AsyncTask<Object, Object, Object>() {

					@Override
					protected Object doInBackground(Object... params) {
						try {
							Utils.PutAllTopicsAllLanguages(document.getJSONObject("sites"),true);
							topics = Utils.getHashMapTopicsByLang(lang);
						} catch (Exception e) {
							// A parse failure is handed to onPostExecute, which reports it on the
							// UI thread as a failed download instead of rebuilding the grid.
							return e;
						}
						return null;
					}

					@Override
					protected void onPostExecute(Object result) {
						// A non-null result is always the exception caught above.
						if (result != null) didFail(document, (Throwable) result);
						else loadGridView();
					};
				}.execute();
			}

			@Override
			public void didFail(MMJSONDocument document, Throwable error) {
				// Failure only stops the refresh indicator, and the grid keeps its current adapter
				// and topics.
				mPullToRefreshLayout.setRefreshComplete();
			}

		});
	}

	private class getListTopicByLang extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			// Runs on a worker thread and only swaps the field, while onPostExecute does the view
			// work on the UI thread.
			topics = Utils.getAddTopicsByLang(lang);
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			loadGridView();
		}
	}

	private void loadGridView () {
		// A new adapter is built from the current map on each call, instead of the old one being
		// updated.
		gadapter = new GridMainAdapter(getActivity(), topics);
		gridview.setAdapter(gadapter);
		// Every load path ends here, so a running refresh indicator is stopped by whichever load
		// finishes.
		mPullToRefreshLayout.setRefreshComplete();
	}

	@Override
	public void onRefreshStarted(View view) {
		loadTopics();
	}
}
