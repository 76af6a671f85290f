/*
 * Shows the articles of one topic for a chosen day, with a horizontal bar of days built from the
 * topic's facets, an article list, a filter adapter handed to the activity's filter menu, and
 * pull-to-refresh. Cached facets, articles and filters come from Utils; fresh ones are fetched
 * through DownloadSomething, stored with the Utils put methods on a background path, and then
 * rendered on the UI thread. The fields facets, articles, filters and tagSelected are shared by
 * the UI code and those download callbacks, and each load replaces them. onAttach must have run
 * before loading, because the activity reference drives menus, runOnUiThread and pull-to-refresh.
 */
package com.renreria.afpmobile.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseExpandableListAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renreria.afpmobile.Main;
import com.renreria.afpmobile.R;
import com.renreria.afpmobile.adapters.TopicListAdapter;
import com.renreria.afpmobile.async.DownloadSomething;
import com.renreria.afpmobile.model.Article;
import com.renreria.afpmobile.model.Facet;
import com.renreria.afpmobile.model.FacetField;
import com.renreria.afpmobile.model.FacetFieldChild;
import com.renreria.afpmobile.model.FacetFieldSearch;
import com.renreria.afpmobile.utils.ProgressImageView;
import com.renreria.afpmobile.utils.Utils;
import com.renreria.afpmobile.utils.Utils.CallBackFilter;
import com.tellalix.mvolveappcore.MMJSONDocument;
import com.tellalix.mvolveappcore.MMJSONDocument.MMJSONDocumentDelegate;
import com.tellalix.mvolveappcore.MMLog;
import com.tellalix.mvolveappcore.MMReachability;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.DefaultHeaderTransformer;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Implements OnRefreshListener so activatePullToRefresh can register this fragment, and a pull
 * then calls onRefreshStarted.
 */
@SuppressLint("SimpleDateFormat")
public class TopicListFragment extends Fragment implements OnRefreshListener{


	/**
	 * Days of the topic, sorted by extractFilterDate with Utils.sortFacets; the last element is
	 * the day loaded and selected by default.
	 */
	private ArrayList<Facet> facets;
	/**
	 * Facet fields of the day being shown; replaced on every load and sorted in place by the label
	 * and occurrence listeners.
	 */
	private ArrayList<FacetField> filters;
	/**
	 * Only read here: getChildView checks it to choose the minus or the plus icon, relying on
	 * FacetFieldSearch equality.
	 */
	private ArrayList<FacetFieldSearch> childs;
	private ArrayList<Article> articles;
	/**
	 * Tag of the selected day view, produced by Utils.getDateWithDeca; stays null until
	 * extractFilterDate selects a day.
	 */
	private String tagSelected;
	private String topicUID,topicTitle;
	private TopicListAdapter adapter;
	/**
	 * Rebuilt by loadArticles; null until articles have been shown once, and passed to the
	 * activity as it is when the filters action is chosen.
	 */
	private TopicFilterAdapter filterAdapter;
	/**
	 * Set in onAttach; the download callbacks use it to post work to the UI thread.
	 */
	private Activity activity;
	private HorizontalScrollView scrollView,scrollFilters;
	/**
	 * One view per day, in the order of the sorted facets; updateScrollBar treats its last entry
	 * as the default day.
	 */
	private ArrayList<View> datesViews;
	private ProgressImageView progress;
	private ListView listview;
	private PullToRefreshLayout mPullToRefreshLayout;
	/**
	 * Opens the article pager at the tapped row, passing the row position as the start index.
	 */
	private OnItemClickListener itemListener = new OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
		{

			Article article = (Article) adapterView.getItemAtPosition(position);
			loadArticleDetails(article,position);
		}
	};
	private TextView empty;
	private Typeface typeHeader;
	private CallBackFilter listener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loaded once and applied to every group header in getGroupView.
		typeHeader = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-BoldCondensed.ttf");
		childs = new ArrayList<FacetFieldSearch>();
		filters = new ArrayList<FacetField>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.topiclist_frag,null);
		scrollView 	= (HorizontalScrollView) v.findViewById(R.id.topiclist_barre_date);
		scrollFilters 	= (HorizontalScrollView) v.findViewById(R.id.topiclist_barre_filter);
		listview = (ListView) v.findViewById(R.id.topiclist_list);
		empty 		= (TextView) v.findViewById(R.id.topiclist_empty);
		progress	= (ProgressImageView) v.findViewById(R.id.topiclist_progress);
		mPullToRefreshLayout = ((PullToRefreshLayout) v.findViewById(R.id.ptr_layout));
		// The filter bar starts hidden; filters are shown through the activity's menu, which
		// receives filterAdapter.
		scrollFilters.setVisibility(View.GONE);
		// Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
		setHasOptionsMenu(true);
		return v;
	}



	/**
	 * Uses the same slide pair for every transition, ignoring transit and nextAnim, and attaches a
	 * listener that starts loading.
	 */
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Animation anim;

		if(enter)
		{
			anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_fragment_in);
		}
		else
		{
			anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_fragment_out);
		}

		anim.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {

			}
			@Override
			public void onAnimationEnd(Animation animation) {

				// Content loading starts when the enter animation ends, rather than in
				// onCreateView; leaving loads nothing.
				if(enter)
					loadContent();
			}

		});

		return anim;
	}

	/**
	 * Wires the activity's sort buttons, then chooses a data path. With cached facets it shows the
	 * cached last day and fetches only when Utils.mustUpdateFacet allows it and the device is
	 * online. With no cached facets it downloads when online or shows an error when offline. Any
	 * exception thrown inside is swallowed, so the screen keeps whatever was already shown.
	 */
	public void loadContent()
	{

		// Without an attached activity the title and menu wiring is skipped, but the data loading
		// below still runs.
		if(activity != null)
		{
			((Main)activity).showTitle(true,getArguments().getString("title"));
			((Main)activity).instantiateLateralMenu(true);

			((Main)activity).setByOccurenceListenner(new OnClickListener() {

				@Override
				public void onClick(View v) {
					((Main)activity).switchLabelAndOccurence(true);
					// Sorts by count, highest first: counts 3, 7, 5 become 7, 5, 3; equal counts
					// return 0 and keep their order because Collections.sort is stable.
					for(FacetField filter : filters)
					{
						Collections.sort(filter.getChilds(), new Comparator<FacetFieldChild>() {

							@Override
							public int compare(FacetFieldChild lhs, FacetFieldChild rhs) {
								int i1 = lhs.getNbr();
								int i2 = rhs.getNbr();

								if (i1>i2) {
									return -1;
								} else if (i1 == i2) {
									return 0;
								} else {
									return 1;
								}
							}
						});

					}
					// The adapter does not exist before the first load; when it does, the notify
					// redraws the newly sorted children.
					if(filterAdapter != null)
						filterAdapter.notifyDataSetChanged();
				}
			});

			((Main)activity).setByLabelListenner( new OnClickListener() {

				@Override
				public void onClick(View v) {
					((Main)activity).switchLabelAndOccurence(false);
					for(FacetField filter : filters)
					{
						// String.compareTo is case-sensitive, so "Zeta" sorts before "alpha"
						// because capital letters come first.
						Collections.sort(filter.getChilds(), new Comparator<FacetFieldChild>() {

							@Override
							public int compare(FacetFieldChild lhs, FacetFieldChild rhs) {
								return lhs.getField().compareTo(rhs.getField());
							}
						});

					}
					if(filterAdapter != null)
						filterAdapter.notifyDataSetChanged();
				}
			});
		}

		Bundle b = getArguments();
		try
		{
			if(b != null)
			{
				topicUID = getArguments().getString("topicUID");
				topicTitle = getArguments().getString("title");
				facets = Utils.getFacetsOfTopic(topicUID);

				String date;

				if(facets.size() > 0)
				{
					// The last facet's date picks the day whose articles and filters are read from
					// the cache.
					date = facets.get(facets.size()-1).getDate();
				}
				else
				{
					date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(Calendar.getInstance().getTime());
				}
				if(facets.size() > 0)
				{
					articles = Utils.getArticlesOfTopic(topicUID,date);
					filters = Utils.getFilters(topicUID,date);

					try {
						// Refresh is enabled because the default day is the last one, matching
						// updateScrollBar, which allows refresh only on the last day.
						activatePullToRefresh();
					} catch (Exception e) {
					}


					// A download starts only when the cache is due for an update and the network
					// is up; otherwise the cached data is rendered at once.
					if(Utils.mustUpdateFacet(topicUID) && MMReachability.isInternetReachable() )
					{
						progress.startProgress();	
						updateFacetAndArticles();
					}
					else
						loadArticlesAfterUpdate();

				}
				else
				{
					// With nothing cached and no network nothing can be shown, but pull-to-refresh
					// is still set up so the user can retry.
					if(MMReachability.isInternetNotReachable())
					{
						progress.stopProgress();
						Toast.makeText(getActivity(), R.string.errorFacet, Toast.LENGTH_LONG).show();
						try {
							activatePullToRefresh();
						} catch (Exception e) {
						}
					}
					else
					{
						try {
							activatePullToRefresh();
						} catch (Exception e) {
						}
						
						// The spinner stays on until loadArticlesAfterUpdate or showErrorFacet
						// stops it.
						progress.startProgress();
						updateFacetAndArticles();

					}
				}
			}
		}
		catch(Exception e)
		{

		}
	}

	/**
	 * Hides the add-to-favourites and article actions and shows every other item in the menu.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		for(int i=0;i<menu.size();i++)
		{
			if(menu.getItem(i).getItemId() == R.id.action_addfavoris||menu.getItem(i).getItemId() == R.id.action_article)
				menu.getItem(i).setVisible(false);
			else
				menu.getItem(i).setVisible(true);
		}

	}

	/**
	 * Stops the spinner, rebuilds the day bar, ends any refresh, then shows either the list or the
	 * empty text. The list adapter and a new filterAdapter are attached only on a first load, or
	 * when the facet at index has the date held in tagSelected; otherwise only the existing
	 * adapter's data is refreshed.
	 */
	private void loadArticles(boolean firstLoad,int index)
	{

		progress.stopProgress(); 
		// Runs before the list update, so a first load has already set tagSelected to the last
		// day.
		extractFilterDate(firstLoad);
		try {
			mPullToRefreshLayout.setRefreshComplete();
		} catch (Exception e) {
		}

		if(articles.size() > 0)
		{
			try
			{
				listview.setVisibility(View.VISIBLE);
				empty.setVisibility(View.GONE);

				// The flag tells the adapter whether this is the last day: loadArticlesAfterUpdate
				// passes facets.size()-1, so that call passes true.
				if(index == facets.size()-1)
				{
					if(adapter == null)
						adapter = new TopicListAdapter(articles,true);
					else
						adapter.refreshAdapter(articles,true);
				}
				else
				{
					if(adapter == null)
						adapter = new TopicListAdapter(articles,false);
					else
						adapter.refreshAdapter(articles,false);

				}

				// With firstLoad true, as loadArticlesAfterUpdate passes, the adapters are always
				// attached here.
				if(firstLoad || facets.get(index).getDate().equals(tagSelected))
				{

					filterAdapter = new TopicFilterAdapter(filters);
					listview.setAdapter(adapter);
					listview.setOnItemClickListener(itemListener);
				}
			}
			catch(Exception e)
			{

			}
		}
		else
		{
			listview.setVisibility(View.GONE);
			empty.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Adds AllArticlesFragment over this fragment, so this one stays underneath, and passes the
	 * whole article list, the title and the tapped position. executePendingTransactions applies
	 * the commit immediately instead of waiting for the next main-thread pass.
	 */
	private void loadArticleDetails(Article article,int positionDansListView)
	{

		android.support.v4.app.FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		Bundle b = new Bundle();
		b.putSerializable("articles", articles);
		b.putString("title",topicTitle);
		b.putInt("index", positionDansListView);
		ft.setCustomAnimations(R.anim.slide_fragment_in, R.anim.slide_fragment_out);
		Fragment fragment = Fragment.instantiate(getActivity(), AllArticlesFragment.class.getName(), b);
		ft.add(R.id.frag,fragment,"article").addToBackStack("article");
		ft.commit();
		getActivity().getSupportFragmentManager().executePendingTransactions();
	}

	/**
	 * Sorts facets and rebuilds the day bar with one item per facet, labelled with the readable
	 * date and its count, such as "date (12)". The selected item is the last one on a first load,
	 * and otherwise the one whose tag equals tagSelected. An item that throws is logged and
	 * skipped, so datesViews can then hold fewer views than there are facets.
	 */
	public void extractFilterDate(boolean firstLoad)
	{
		datesViews = new ArrayList<View>();
		Collections.sort(facets,Utils.sortFacets);

		((LinearLayout) scrollView.findViewById(R.id.topiclist_barre_date_content)).removeAllViews();
		for(int i =0;i<facets.size();i++)
		{


			try
			{
				final View v = View.inflate(activity,R.layout.topiclist_date_item, null);

				final String tag =Utils.getDateWithDeca(facets.get(i).getDate());
				v.setTag(tag);
				datesViews.add(v);
				String date = Utils.formatDateToBeReadeable(facets.get(i).getDate());

				// On a first load the last item is selected even if another tag matches, and
				// tagSelected is updated so that later rebuilds keep the same day selected.
				if((firstLoad && i == (facets.size()-1)) ||  v.getTag().toString().equals(tagSelected))
				{
					v.findViewById(R.id.topiclist_date_selector).setVisibility(View.VISIBLE);
					tagSelected = v.getTag().toString();
				}
				else
				{
					v.findViewById(R.id.topiclist_date_selector).setVisibility(View.INVISIBLE);
				}
				v.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(final View clicked) {
						tagSelected = clicked.getTag().toString();
						updateScrollBar(clicked);
						scrollView.postDelayed(new Runnable() {

							@Override
							public void run() {
								// Aims to put the tapped day near the centre: left 200, right 300,
								// width 100 gives (200+300)/2-100 = 150.
								scrollView.smoothScrollTo(((clicked.getLeft() + clicked.getRight())/2)-clicked.getWidth(), clicked.getTop());
							}
						}, 100);

					}
				});
				// The count shown next to each day comes from the facet, not from the articles
				// loaded.
				String count = " (" + facets.get(i).getCount() +")";
				((TextView)v.findViewById(R.id.topiclist_date_day)).setText(date + count);
				((LinearLayout) scrollView.findViewById(R.id.topiclist_barre_date_content)).addView(v);
			}
			catch(Exception e)
			{
				Log.d("extractFilterDate",e.toString());
			}

		}

		// Only a first load jumps to the right end, where the last and default day sits; it is
		// posted with a delay instead of running at once, while the new items are still being
		// attached.
		if(firstLoad)
		{
			scrollView.postDelayed(new Runnable() {

				@Override
				public void run() {
					scrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
				}
			}, 100);
		}
	}


	/**
	 * Turns refresh on only for the last day, marks the tapped day, finds its position and loads
	 * that day.
	 */
	protected void updateScrollBar(View currentView)
	{


		if(currentView.getTag().toString().equals(datesViews.get(datesViews.size()-1).getTag().toString()))
		{
			activatePullToRefresh();
		}
		else
		{
			deactivatePullToRefresh();
		}

		// Stays 0 if no view's tag matches, so the first day's index is passed on.
		int index=0;
		for(int i =0;i<datesViews.size();i++)
		{
			if(datesViews.get(i).getTag().toString().equals(currentView.getTag().toString()))
			{
				datesViews.get(i).findViewById(R.id.topiclist_date_selector).setVisibility(View.VISIBLE);
				index = i;
			}
			else
				datesViews.get(i).findViewById(R.id.topiclist_date_selector).setVisibility(View.INVISIBLE);
		}
		// The index is a position in datesViews, which matches facets only while no item was
		// skipped in extractFilterDate.
		loadRightArticles(currentView.getTag().toString(),false,index);

	}

	/**
	 * Shows the cached day at once, then fetches facets and that day's articles, and loadArticles
	 * runs a second time with the fresh data. The spinner starts only when the cache had no
	 * articles.
	 */
	private void loadRightArticles(final String date,final boolean firstLoad,final int index)
	{

		articles = Utils.getArticlesOfTopic(topicUID, date);
		filters = Utils.getFilters(topicUID, date);
		loadArticles(firstLoad,index);
		if(articles.size() == 0)
		{
			progress.startProgress();
		}
		DownloadSomething.getFacetsOfTopic(topicUID, new MMJSONDocumentDelegate() {

			@Override
			public void didFinish(MMJSONDocument document) {
				new putFacetsAndDownloadArticles(document,date,firstLoad,index).execute();
			}

			@Override
			public void didFail(MMJSONDocument document, Throwable error) {
				showErrorFacet();
			}
		});
	}

	/**
	 * Renders the last day as a first load; loadArticles calls extractFilterDate(true) again, so
	 * both passes select the last day.
	 */
	private void loadArticlesAfterUpdate()
	{
		int index = facets.size()-1;
		extractFilterDate(true);
		progress.stopProgress();
		loadArticles(true,index);
	}
	/**
	 * Chain: facet JSON, then storage on a background AsyncTask, then the articles and filters of
	 * the last day, then storage, then loadArticlesAfterUpdate on the UI thread. If the facet
	 * download fails, only an error is shown; if storing or fetching the articles fails, the
	 * fragment is also popped.
	 */
	private void updateFacetAndArticles()
	{
		DownloadSomething.getFacetsOfTopic(topicUID, new MMJSONDocumentDelegate() {

			@Override
			public void didFinish(final MMJSONDocument document) {
				MMLog.e("getFacetsOfTopic","didFinish");
				new AsyncTask<Object, Object, Object>() {
					protected Object doInBackground(Object... parameters) {
						MMLog.e("getFacetsOfTopic","doInBackground");
						try {
							// Written from the background thread, replacing the list that the UI
							// code reads.
							facets = Utils.putFacetsOfTopic(topicUID, document);
						} catch (Exception e) {
							// Calls the enclosing delegate's didFail, which reaches
							// showErrorFacet, and that posts its work to the UI thread.
							didFail(document, null);
							return null;
						}

						// An empty facet list has no day to load, so it takes the failure path too.
						if(facets.size() == 0)
						{
							didFail(document, null);
							return null;
						}
						String date = facets.get(facets.size()-1).getDate();
						DownloadSomething.getArticlesOfTopic(topicUID, date, new MMJSONDocumentDelegate() {

							@Override
							public void didFinish(MMJSONDocument document2) {
								MMLog.e("getArticlesOfTopic","didFinish");
								try {
									articles = Utils.putArticlesOfTopic(topicUID, facets.get(facets.size()-1).getDate(), document2);
									filters = Utils.putFiltersOfTopic(topicUID, facets.get(facets.size()-1).getDate(), document2);


									// Rendering touches views, so it is posted to the UI thread.
									activity.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											loadArticlesAfterUpdate();
										}
									});

								} catch (Exception e2) {
									// This didFail belongs to the article delegate, so a storing
									// error also leaves the screen.
									didFail(document2, null);
									return;
								}
							}

							@Override
							public void didFail(MMJSONDocument document2, Throwable error) {
								MMLog.e("getArticlesOfTopic","didFail : " + document2);
								try {
									activity.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											progress.stopProgress();
											mPullToRefreshLayout.setRefreshComplete();
											Toast.makeText(getActivity(), R.string.errorFacet, Toast.LENGTH_LONG).show();
											// Leaves this screen after an article failure; any
											// exception, such as one from a null activity, is
											// ignored.
											getFragmentManager().popBackStack();
										}
									});
								} catch (Exception e) {

								}


							}
						});
						return null;
					}

					// Only logs; rendering is started by the article callback instead.
					@Override
					protected void onPostExecute(Object result) {
						MMLog.e("getFacetsOfTopic","onPostExecute");

					}
				}.execute();
			}

			@Override
			public void didFail(MMJSONDocument document, Throwable error) {
				// A failed facet download keeps the screen open and just ends the spinner and
				// refresh with a toast.
				MMLog.e("getFacetsOfTopic","didFail");
				showErrorFacet();
			}
		});
	}


	/**
	 * Can be called from any thread because its work is posted to the UI thread; an exception,
	 * such as one from a null activity, is ignored.
	 */
	private void showErrorFacet()
	{
		try {
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {

					progress.stopProgress();
					mPullToRefreshLayout.setRefreshComplete();
					Toast.makeText(activity, R.string.errorFacet, Toast.LENGTH_LONG).show();
				}
			});
		} catch (Exception e) {
		}

	}
	/**
	 * Replaces this fragment with FiltersSearchFragment, passing the filter, the topic and a URL
	 * built from the field name, the field value and tagSelected, then closes the filter menu.
	 */
	private void addFilterToHorizontalBar(FacetFieldSearch facetFieldChild) 
	{
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Bundle b = new Bundle();
		b.putSerializable("filter", facetFieldChild);
		b.putString("topic",topicUID);				

		b.putString("url",DownloadSomething.getUrlFilter(topicUID,facetFieldChild.getFacetfield_name(),facetFieldChild.getFacetfield_value(),tagSelected,true));
		MMLog.e("","url call : "+DownloadSomething.getUrlFilter(topicUID,facetFieldChild.getFacetfield_name(),facetFieldChild.getFacetfield_value(),tagSelected,true));

		Fragment fragment = Fragment.instantiate(getActivity(), FiltersSearchFragment.class.getName(),b);
		ft.replace(R.id.frag,fragment,"filters").addToBackStack("filters");
		ft.commit();			
		((Main)getActivity()).closeTheFilterMenu();
	}


	/**
	 * Sets up the layout again with a null listener, so pulling on an earlier day starts no
	 * refresh.
	 */
	private void deactivatePullToRefresh()
	{
		ActionBarPullToRefresh.from(activity)
		.options(Options.create().noMinimize().build())
		.allChildrenArePullable()
		.listener(null)
		.setup(mPullToRefreshLayout);

	}

	/**
	 * Registers this fragment as the refresh listener, then colours the header and sets the
	 * progress bar height to 5.
	 */
	private void activatePullToRefresh()
	{
		ActionBarPullToRefresh.from(activity)
		.options(Options.create().noMinimize().build())
		.allChildrenArePullable()
		.listener(this)
		.setup(mPullToRefreshLayout);

		mPullToRefreshLayout.getHeaderView().findViewById(R.id.ptr_content).setBackgroundColor(Color.parseColor("#24537c"));

		DefaultHeaderTransformer ht = ((DefaultHeaderTransformer) mPullToRefreshLayout.getHeaderTransformer());
		ht.setProgressBarHeight(5);	


	}

	/**
	 * Redraws the rows with the current data when the fragment resumes, for example after coming
	 * back from a pushed screen.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(adapter != null)
			adapter.notifyDataSetChanged();
	}

	/**
	 * A pull always reloads the last day, consistent with refresh being enabled only there; when
	 * offline, the refresh is ended at once.
	 */
	@Override
	public void onRefreshStarted(View view) {
		if(MMReachability.isInternetReachable())
			updateFacetAndArticles();
		else
			mPullToRefreshLayout.setRefreshComplete();
	}


	/**
	 * Used by loadRightArticles: stores the facets, downloads the given day's articles, stores
	 * those and filters, then calls loadArticles with the original firstLoad and index. Unlike
	 * updateFacetAndArticles, any failure only shows an error and never pops the fragment.
	 */
	private class putFacetsAndDownloadArticles extends AsyncTask<Object, Object, Object>
	{

		private MMJSONDocument document;
		private String date;
		private boolean firstLoad;
		private int index;

		public putFacetsAndDownloadArticles(MMJSONDocument document,String date,boolean first,int index)
		{
			this.document = document;
			this.date = date;
			firstLoad = first;
			this.index = index;
		}

		@Override
		protected Object doInBackground(Object... params) {

			try {
				facets = Utils.putFacetsOfTopic(topicUID, document);
			} catch (Exception e) {
				// showErrorFacet posts to the UI thread, so calling it from doInBackground works.
				showErrorFacet();
				return null;
			}

			DownloadSomething.getArticlesOfTopic(topicUID, date, new MMJSONDocumentDelegate() {

				@Override
				public void didFinish(MMJSONDocument document) {
					try {
						// Here document is the callback's article document, which hides the task's
						// facet document.
						articles = Utils.putArticlesOfTopic(topicUID, date, document);
						filters = Utils.putFiltersOfTopic(topicUID, date, document);

						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								loadArticles(firstLoad,index);
							}
						});



					} catch (Exception e1) {
						didFail(document, null);
						return;
					}
				}

				@Override
				public void didFail(MMJSONDocument document, Throwable error) {
					showErrorFacet();
				}
			});
			return null;
		}


	}


	/**
	 * Groups are the FacetFields and children their FacetFieldChild entries; it holds the same
	 * list it was given, so in-place sorts show after a notify. Ids are plain positions, although
	 * hasStableIds reports true.
	 */
	public class TopicFilterAdapter extends BaseExpandableListAdapter{

		private ArrayList<FacetField> groups = new ArrayList<FacetField>();

		public TopicFilterAdapter(ArrayList<FacetField> filters)
		{
			groups = filters;
		}
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return groups.get(groupPosition).getChilds().get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,boolean isLastChild, View convertView, ViewGroup parent) {

			final FacetFieldChild child = (FacetFieldChild) getChild(groupPosition, childPosition);
			final FacetField father = (FacetField) getGroup(groupPosition);
			ViewHolder holder;

			if(convertView == null)
			{
				convertView = View.inflate(parent.getContext(), R.layout.facetfield_child,null);
				holder = new ViewHolder();
				holder.name = (TextView)convertView.findViewById(R.id.facetfield_child_name);
				holder.nbr  = (TextView)convertView.findViewById(R.id.facetfield_child_nbr);
				holder.modifier = (ImageView) convertView.findViewById(R.id.facetfield_child_modifier);
				holder.parent = (RelativeLayout) convertView.findViewById(R.id.facetfield_parent);

				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			// For the "topic" group, a child's field is shown as the matching title from
			// Main.getAllTopics(), or as the raw field when there is no match.
			if(father.getName().equals("topic"))
			{

				if(Main.getAllTopics().get(child.getField()) != null)
				{
					holder.name.setText(""+Main.getAllTopics().get(child.getField()).getTitle());
				}
				else
				{
					holder.name.setText(""+child.getField());
				}
			}
			else
			{
				holder.name.setText(""+child.getField());
			}

			// Choice of word: a count of 1 uses the occurence string and 2 uses occurences; 0 also
			// gets the singular string.
			holder.nbr.setText(child.getNbr()+" "+(child.getNbr() > 1 ? getString(R.string.occurences) :getString(R.string.occurence)));

			// The icon shows whether the child is in childs, but tapping the row always opens the
			// filter search.
			if(childs.contains(new FacetFieldSearch(father.getName(),child.getField())))
				holder.modifier.setImageResource(R.drawable.filter_moins);
			else
				holder.modifier.setImageResource(R.drawable.filter_plus);

			holder.parent.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					addFilterToHorizontalBar(new FacetFieldSearch(father.getName(),child.getField()));
				}
			});

			return convertView;
		}



		@Override
		public int getChildrenCount(int groupPosition) {
			return groups.get(groupPosition).getChilds().size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groups.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return groups.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public void onGroupCollapsed(int groupPosition) {
			super.onGroupCollapsed(groupPosition);
		}
		@Override
		public void onGroupExpanded(int groupPosition) {
			super.onGroupExpanded(groupPosition);

		}

		@Override
		public View getGroupView(int position, boolean isexpanded,View convertView, ViewGroup parent) {

			FacetField facet = (FacetField) getGroup(position);
			ViewHolderGroup holder;
			if(convertView == null)
			{
				convertView = View.inflate(getActivity(), R.layout.facetfield_group,null);
				holder = new ViewHolderGroup();
				holder.name = (TextView)convertView.findViewById(R.id.facetfield_name);
				holder.selector = (ImageView)convertView.findViewById(R.id.facetfield_selector);

				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolderGroup) convertView.getTag();
			}

			// A group named "topic" with 4 children reads "topic (4)".
			holder.name.setText(facet.getName()+" ("+getChildrenCount(position)+")");
			holder.name.setTypeface(typeHeader);
			if(isexpanded)
				holder.selector.setImageResource(R.drawable.filter_fleche_bas);
			else
				holder.selector.setImageResource(R.drawable.filter_fleche_droite);
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		/**
		 * Children are not selectable; taps are handled by the listener set on the row's parent
		 * layout.
		 */
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}

	}



	/**
	 * Caches a child row's views in the convertView tag so that recycled rows skip findViewById.
	 */
	private static class ViewHolder
	{
		TextView name,nbr;
		ImageView modifier;
		RelativeLayout parent;
	}


	private static class ViewHolderGroup
	{
		TextView name;
		ImageView selector;
	}


	/**
	 * Hands the current filterAdapter, which is null before the first load, to the activity's
	 * filter menu.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res;
		if(item.getItemId() == R.id.action_filters){
			listener.reloadTopicFiltersMenu(filterAdapter);
			res = true;
		}else{
			res = super.onOptionsItemSelected(item);
		}
		return res;
	}


	/**
	 * Stores the activity for loading and callbacks; the activity must implement CallBackFilter,
	 * or a ClassCastException with a message is thrown.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			this.activity = activity;
			listener = (CallBackFilter) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString () + " must implement OnArticleSelectedListener");
		}
	}

}
