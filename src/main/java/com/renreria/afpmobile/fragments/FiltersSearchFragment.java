/*
 * Shows a topic's search results as a list of the articles of one day, with a horizontal bar of
 * days and a bar of active filters. The request url comes from the fragment arguments and is later
 * rebuilt from the selected day, the topic and the active filters. Each url is answered from
 * MMCache first and then from the network. Every response is parsed into date facets, articles and
 * filter groups. The first load runs when the enter animation ends and selects the newest day;
 * clicking a day re-filters the loaded articles without a request, while adding or removing a
 * filter downloads again.
 */
package com.renreria.afpmobile.fragments;

import android.app.Activity;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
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
import com.renreria.afpmobile.model.TopicPreview;
import com.renreria.afpmobile.utils.ArrayListFacet;
import com.renreria.afpmobile.utils.ProgressImageView;
import com.renreria.afpmobile.utils.Utils;
import com.tellalix.mvolveappcore.MMCache;
import com.tellalix.mvolveappcore.MMJSONDocument;
import com.tellalix.mvolveappcore.MMJSONDocument.MMJSONDocumentDelegate;
import com.tellalix.mvolveappcore.MMLog;
import com.tellalix.mvolveappcore.MMReachability;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public class FiltersSearchFragment extends Fragment {

	private ListView listview;
	private TextView empty;
	private FilterAdapter filterAdapter;

	/**
	 * Date bar item views, in facet order; updateScrollBar walks them to move the selector mark.
	 */
	private ArrayList<View> datesViews;
	/**
	 * Filter groups parsed from facet_fields; each parsed response replaces this with a new list,
	 * which is why loadArticles recreates FilterAdapter.
	 */
	private ArrayList<FacetField> filters;
	/**
	 * Date facets sorted oldest to newest, so the last entry is always the newest day.
	 */
	private ArrayList<Facet> facets;
	/**
	 * Every doc of the last parsed response; dayArticles is filtered from this list.
	 */
	private ArrayList<Article> articles;
	private String topicUID;
	private PullToRefreshLayout mPullToRefreshLayout;
	private Activity activity;
	/**
	 * Date string of the selected day; only its first 10 characters are used to match articles.
	 */
	private String tagSelected;
	/**
	 * Active filters in the order they were added; they make up the url's AND clauses and give
	 * children their minus icon.
	 */
	private ArrayListFacet childs;
	private Typeface typeHeader;
	/**
	 * Url of the current results; its MD5 is the cache key.
	 */
	private String url;
	/**
	 * Articles of the selected day: the list that is shown and handed to the detail screen.
	 */
	private ArrayList<Article> dayArticles;
	private String topicTitle;
	/**
	 * Position of the selected day in facets; it equals the last index when the newest day is
	 * shown.
	 */
	private int indexSelected;
	private HorizontalScrollView scrollView;
	private HorizontalScrollView scrollFilters;
	private ProgressImageView progress;
	private com.renreria.afpmobile.utils.Utils.CallBackFilter listener;
	private TopicListAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		typeHeader = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-BoldCondensed.ttf");
		childs = new ArrayListFacet();
		facets = new ArrayList<Facet>();
		filters = new ArrayList<FacetField>();
		articles = new ArrayList<Article>();
		dayArticles = new ArrayList<Article>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.topiclist_frag, null);
		scrollView = (HorizontalScrollView) v.findViewById(R.id.topiclist_barre_date);
		scrollFilters = (HorizontalScrollView) v.findViewById(R.id.topiclist_barre_filter);
		listview = (ListView) v.findViewById(R.id.topiclist_list);
		empty = (TextView) v.findViewById(R.id.topiclist_empty);
		progress = (ProgressImageView) v.findViewById(R.id.topiclist_progress);
		// The progress indicator spins until a cached or downloaded response is parsed.
		progress.startProgress();
		if (activity != null) {
			((Main) activity).instantiateLateralMenu(true);
			((Main) activity).showTitle(true, "");
			((Main) activity).setByOccurenceListenner(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (activity != null) {
						((Main) activity).switchLabelAndOccurence(true);
						for (FacetField facet : filters) {
							Collections.sort(facet.getChilds(), new Comparator<FacetFieldChild>() {

								@Override
								public int compare(FacetFieldChild arg0, FacetFieldChild arg1) {
									int nbr1 = arg0.getNbr();
									int nbr2 = arg1.getNbr();
									if (nbr1 > nbr2)
										return -1;
									else if (nbr1 == nbr2)
										return 0;
									else
										return 1;
								}
							});
						}
						if (filterAdapter != null)
							filterAdapter.notifyDataSetChanged();
					}
				}
			});
			((Main) activity).setByLabelListenner(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (activity != null) {
						((Main) activity).switchLabelAndOccurence(false);
						for (FacetField facet : filters) {
							Collections.sort(facet.getChilds(), new Comparator<FacetFieldChild>() {
								@Override
								public int compare(FacetFieldChild arg0, FacetFieldChild arg1) {
									return arg0.getField().compareTo(arg1.getField());
								}
							});
						}
						if (filterAdapter != null)
							filterAdapter.notifyDataSetChanged();
					}
				}
			});
		}
		setHasOptionsMenu(true);
		// Arguments give the initial url, topic UID, selected date and one starting filter; no
		// download starts here.
		if (getArguments() != null) {
			url = getArguments().getString("url");
			topicUID = getArguments().getString("topic");
			tagSelected = getArguments().getString("date");
			childs.add((FacetFieldSearch) getArguments().getSerializable("filter"));
		}
		return v;
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Animation anim;
		if (enter)
			anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_fragment_in);
		else
			anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_fragment_out);

		// Loading is deferred until the enter slide finishes, so rebuildFilters and the first
		// download never run mid-transition; leaving loads nothing.
		anim.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (!enter)
					return;
				rebuildFilters();
				launchDownload(true, url);
			}
		});
		return anim;
	}

	/**
	 * Cached results for the url are shown at once, and the url is still downloaded again when the
	 * network is reachable, so the list fills twice: first from the cache, then from the fresh
	 * response. With no cache entry, only the download runs. The url's MD5 is passed as both cache
	 * arguments.
	 */
	private void launchDownload(boolean isFirstLoad, String url) {
		String json = (String) MMCache.getObject(com.renreria.afpmobile.utils.Utils.getMD5Url(url),
				com.renreria.afpmobile.utils.Utils.getMD5Url(url));
		if (json == null) {
			progress.startProgress();
			downloadData(isFirstLoad, url);
		} else {
			progress.setVisibility(View.VISIBLE);
			progress.stopProgress();
			buildFacetArticleFilter(isFirstLoad, json);
			if (MMReachability.isInternetReachable()) {
				Toast.makeText(activity, getString(R.string.updatingResult), Toast.LENGTH_SHORT).show();
				downloadData(isFirstLoad, url);
			}

		}
	}

	private void downloadData(final boolean isFirstLoad, final String url) {
		progress.startProgress();

		new MMJSONDocument(url, new MMJSONDocumentDelegate() {

			@Override
			public void didFinish(MMJSONDocument arg0) {
				// The raw JSON text is cached under the url's MD5 before it is parsed, so a later
				// launchDownload for the same url can show it at once.
				MMCache.putObject(arg0.toString(), com.renreria.afpmobile.utils.Utils.getMD5Url(url),
						com.renreria.afpmobile.utils.Utils.getMD5Url(url));
				progress.stopProgress();
				listview.setVisibility(View.VISIBLE);
				buildFacetArticleFilter(isFirstLoad, arg0.toString());
			}

			@Override
			public void didFail(MMJSONDocument arg0, Throwable arg1) {
				Toast.makeText(activity, R.string.errorupdatingResult, Toast.LENGTH_SHORT).show();
				progress.stopProgress();
				// Hides the list unless the cached results of this url are shown.
				if (MMCache.getObject(com.renreria.afpmobile.utils.Utils.getMD5Url(url),
						com.renreria.afpmobile.utils.Utils.getMD5Url(url)) == null)
					listview.setVisibility(View.INVISIBLE);
			}

		});
	}

	/**
	 * Parses one response: date facets for the day bar, docs into articles, and facet_fields into
	 * filter groups. Any exception in here, such as a missing key or a non-numeric count, hides
	 * the list and shows the error message.
	 */
	private void buildFacetArticleFilter(boolean isFirstLoad, String json) {
		// facets is replaced on every call, even when parsing fails further on.
		facets = new ArrayList<Facet>();
		try {

			JSONObject document = new JSONObject(json);
			JSONObject object = document.getJSONObject("facet_counts").getJSONObject("facet_dates")
					.getJSONObject("published");
			// Only keys that Utils.isFacetADate accepts become day entries; other keys of the
			// published object are skipped.
			for (int i = 0; i < object.names().length(); i++) {
				String key = object.names().optString(i);
				int value = object.optInt(key);
				if (com.renreria.afpmobile.utils.Utils.isFacetADate(key))
					facets.add(new Facet(key, value));
			}
			// Sorts ascending by date so the newest day is last; a date that fails to parse makes
			// the comparison return -1.
			Collections.sort(facets, new Comparator<Facet>() {

				@Override
				public int compare(Facet arg0, Facet arg1) {
					int res = -1;
					try {
						Date d1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.FRENCH).parse(arg0.getDate());
						Date d2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.FRENCH).parse(arg1.getDate());
						res = d1.compareTo(d2);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					return res;
				}
			});

			// With no date facet, docs and fields are not parsed. articles, filters and
			// dayArticles keep their previous contents.
			if (facets.size() > 0) {

				articles = new ArrayList<Article>();
				filters = new ArrayList<FacetField>();
				dayArticles.clear();
				JSONArray array = document.getJSONObject("response").getJSONArray("docs");
				for (int i = 0; i < array.length(); i++) {
					// Each doc's bagItem entries are parsed one by one into TopicPreview. A doc
					// without bagItem, or with a bad entry, logs the error and keeps the previews
					// parsed up to that point.
					ArrayList<TopicPreview> listBag = new ArrayList<TopicPreview>();
					try {
						JSONArray bagArray = array.getJSONObject(i).getJSONArray("bagItem");
						for (int j = 0; j < bagArray.length(); j++) {
							listBag.add(com.renreria.afpmobile.utils.Utils.getGson().fromJson(
									bagArray.getString(j).toString(), TopicPreview.class));
						}
					} catch (Exception e) {
						MMLog.e("", e.getMessage() + "");
					}
					Article article = com.renreria.afpmobile.utils.Utils.getGson().fromJson(array.getJSONObject(i).toString(),
							Article.class);
					article.setBagItem(listBag);
					articles.add(article);
					// Matches on the first 10 characters (the yyyy-MM-dd part) of the newest day on a
					// first load, of the selected day after. A published value shorter than that
					// throws, and the outer catch hides the list.
					if (article.getPublished().substring(0, 10)
							.equals((isFirstLoad ? facets.get(facets.size() - 1).getDate() : tagSelected).substring(0, 10)))
						dayArticles.add(article);
				}
				JSONObject f_object = document.getJSONObject("facet_counts").getJSONObject("facet_fields");
				for (int i = 0; i < f_object.names().length(); i++) {
					String key = f_object.names().optString(i);
					JSONArray f_array = f_object.getJSONArray(key);
					ArrayList<FacetFieldChild> filterschild = new ArrayList<FacetFieldChild>();
					// the array alternates value and count
					for (int j = 0; j < f_array.length(); j++) {
						// ++j reads the count at the next index, and the loop's j++ then moves
						// past it; for example ["sport", 12, "culture", 3] gives (sport, 12) and
						// (culture, 3).
						filterschild.add(new FacetFieldChild(f_array.getString(j), f_array.getInt(++j)));
					}
					filters.add(new FacetField(key, filterschild));
				}

				// On a first load the newest day becomes the selected one. On later loads
				// tagSelected stays as the caller set it, and extractFilterDate looks up its index
				// again.
				if (isFirstLoad) {
					int index = facets.size() - 1;
					tagSelected = facets.get(index).getDate();
					indexSelected = facets.size() - 1;
				}
				loadArticles(isFirstLoad, indexSelected);
			} else {
				progress.stopProgress();
				Toast.makeText(activity, R.string.errorFacet, Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			listview.setVisibility(View.INVISIBLE);
			progress.stopProgress();
			Toast.makeText(activity, R.string.errorFacet, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Hides the add-favorite and article items and makes every other menu item visible.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getItemId() == R.id.action_addfavoris
					|| menu.getItem(i).getItemId() == R.id.action_article)
				menu.getItem(i).setVisible(false);
			else
				menu.getItem(i).setVisible(true);
		}
	}

	/**
	 * Rebuilds the date bar, then shows dayArticles or, if that list is empty, the empty view.
	 */
	private void loadArticles(boolean isFirstLoad, int index) {
		progress.stopProgress();
		listview.setVisibility(View.VISIBLE);
		extractFilterDate(isFirstLoad);
		Log.d("cctrace", String.format("loadArticle isFirstLoad %b index %d ", isFirstLoad, index));
		try {
			// A failure while completing the pull-to-refresh state is logged and ignored, so the
			// list still updates.
			mPullToRefreshLayout.setRefreshComplete();
		} catch (Exception e) {
			Log.d("cctrace", e.toString());
		}

		if (dayArticles.size() > 0) {
			listview.setVisibility(View.VISIBLE);
			empty.setVisibility(View.GONE);
			progress.stopProgress();
			// The adapter gets true only when the newest day is selected: with five facets,
			// indexSelected 4 passes true and 2 passes false. The adapter is created once and
			// refreshed on later loads.
			if (indexSelected == facets.size() - 1) {
				if (adapter == null) {
					adapter = new TopicListAdapter(dayArticles, true);
				} else {
					adapter.refreshAdapter(dayArticles, true);
				}
			} else {
				if (adapter == null)
					adapter = new TopicListAdapter(dayArticles, false);
				else
					adapter.refreshAdapter(dayArticles, false);
			}
			// A new FilterAdapter is built on each load that has articles, so it wraps the current
			// filters list; the item click listener is also set again each time.
			filterAdapter = new FilterAdapter(filters);
			listview.setAdapter(adapter);
			listview.setOnItemClickListener(itemListener);
		} else {
			listview.setVisibility(View.GONE);
			empty.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Opens AllArticlesFragment over R.id.frag with the whole selected-day list and the tapped
	 * position, and adds it to the back stack as "article", so going back returns here.
	 */
	private void loadArticleDetails(Article article, int position) {
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		Bundle b = new Bundle();
		b.putSerializable("articles", dayArticles);
		b.putString("title", topicTitle);
		b.putInt("index", position);
		ft.setCustomAnimations(R.anim.slide_fragment_out, R.anim.slide_fragment_in);
		ft.add(R.id.frag, Fragment.instantiate(getActivity(), AllArticlesFragment.class.getName(), b), "article")
				.addToBackStack("article");
		ft.commit();
	}

	@SuppressWarnings("deprecation")
	public void extractFilterDate(boolean isFirstLoad) {
		datesViews = new ArrayList<View>();
		((LinearLayout) scrollView.findViewById(R.id.topiclist_barre_date_content)).removeAllViews();
		for (int i = 0; i < facets.size(); i++) {
			final View v = View.inflate(getActivity(), R.layout.topiclist_date_item, null);
			// The tag holds the Utils.getDateWithDeca form of the date, and a click copies it into
			// tagSelected.
			v.setTag(com.renreria.afpmobile.utils.Utils.getDateWithDeca(facets.get(i).getDate()));
            Log.d("ccTrace",String.format(" add tag %s index %d",facets.get(i).getDate(),i));
			datesViews.add(v);
			String date = com.renreria.afpmobile.utils.Utils.formatDateToBeReadeable(facets.get(i).getDate());
			if (facets.get(i).getDate().equals(tagSelected)) {
				indexSelected = i;
				v.findViewById(R.id.topiclist_date_selector).setVisibility(View.VISIBLE);
			} else {
				v.findViewById(R.id.topiclist_date_selector).setVisibility(View.INVISIBLE);
			}
			v.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View clicked) {
					 Log.d("ccTrace",String.format(" Onclick Tag %s s",clicked));
					tagSelected = clicked.getTag().toString();
					Log.d("ccTrace",String.format(" Onclick Tag %s s",tagSelected));
					updateScrollBar(clicked);
					scrollView.postDelayed(new Runnable() {
						@Override
						public void run() {
							scrollView.smoothScrollTo(
									(clicked.getLeft() + clicked.getRight()) / 2 - clicked.getWidth(), clicked.getTop());
						}
					}, 100l);

				}
			});
			int count = facets.get(i).getCount();
			String c = " (" + count + ")";
			((TextView) v.findViewById(R.id.topiclist_date_day)).setText(date + c);
			((LinearLayout) scrollView.findViewById(R.id.topiclist_barre_date_content)).addView(v);
		}
		// On a first load the bar scrolls to its right end after 100 ms, where the ascending sort
		// puts the newest day.
		if (isFirstLoad)
			scrollView.postDelayed(new Runnable() {

				@Override
				public void run() {
					scrollView.fullScroll(View.FOCUS_RIGHT);
				}
			}, 100l);

	}

	/**
	 * Marks the item whose tag equals the clicked view's tag, then rebuilds dayArticles from the
	 * articles already loaded by matching the first 10 characters of tagSelected, with no request.
	 * loadArticles then rebuilds the whole date bar, which replaces datesViews.
	 */
	protected void updateScrollBar(View v) {
		for (int i = 0; i < datesViews.size(); i++) {
			if (datesViews.get(i).getTag().toString().equals(v.getTag().toString())) {
				datesViews.get(i).findViewById(R.id.topiclist_date_selector).setVisibility(View.VISIBLE);
				indexSelected = i;
			} else {
				datesViews.get(i).findViewById(R.id.topiclist_date_selector).setVisibility(View.INVISIBLE);
			}
		}
		dayArticles.clear();
		for (Article article : articles) {
			if (article.getPublished().substring(0, 10).equals(tagSelected.substring(0, 10)))
				dayArticles.add(article);
		}
		loadArticles(false, indexSelected);
	}

	@SuppressWarnings("deprecation")
	private void rebuildFilters() {
		((LinearLayout) scrollFilters.findViewById(R.id.topiclist_barre_filter_content)).removeAllViews();
		for (int i = 0; i < childs.size(); i++) {

			final View v = View.inflate(getActivity(), R.layout.topiclist_filter_item, null);
			v.setTag(childs.get(i));
			((TextView) v.findViewById(R.id.filter_name)).setText(childs.get(i).getFacetfield_value());
			// The delete button removes the filter at the index captured here;
			// removeFilterFromHorizontalBar calls rebuildFilters, so the captured indexes are
			// renewed after each removal.
			final int index = i;
			v.findViewById(R.id.filter_delete).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					removeFilterFromHorizontalBar(childs.get(index));
				}
			});
			((LinearLayout) scrollFilters.findViewById(R.id.topiclist_barre_filter_content)).addView(v);
		}
		scrollFilters.postDelayed(new Runnable() {

			@Override
			public void run() {
				scrollFilters.fullScroll(View.FOCUS_RIGHT);
			}
		}, 100l);

	}

	@SuppressWarnings("deprecation")
	public void addFilterToHorizontalBar(final FacetFieldSearch child) {
		childs.add(child);
		// The filter bar is shown when the first filter arrives and hidden again in
		// removeFilterFromHorizontalBar when the last one goes.
		if (childs.size() == 1)
			scrollFilters.setVisibility(View.VISIBLE);
		// The url is rebuilt from the base for the selected day and topic, plus one clause per
		// active filter. For example, name country with value France appends
		// "%20AND%20(country:(%22France%22))"; only the value goes through Uri.encode.
		url = DownloadSomething.getBaseUrlFilter(tagSelected, topicUID);
		for (int i = 0; i < childs.size(); i++) {
			url += "%20AND%20(" + childs.get(i).getFacetfield_name() + ":(%22"
					+ Uri.encode(childs.get(i).getFacetfield_value()) + "%22))";
		}
		// Downloads with isFirstLoad false, so the selected day is kept rather than reset to the
		// newest.
		launchDownload(false, url);
		// Only the new chip is appended; the existing chips stay as they are.
		final View v = View.inflate(getActivity(), R.layout.topiclist_filter_item, null);
		v.setTag(child);
		((TextView) v.findViewById(R.id.filter_name)).setText(child.getFacetfield_value());
		v.findViewById(R.id.filter_delete).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				removeFilterFromHorizontalBar(child);
			}
		});
		((LinearLayout) scrollFilters.findViewById(R.id.topiclist_barre_filter_content)).addView(v);
		scrollFilters.postDelayed(new Runnable() {

			@Override
			public void run() {
				scrollFilters.fullScroll(View.FOCUS_RIGHT);
			}
		}, 100l);
		((Main) getActivity()).closeTheFilterMenu();
	}

	/**
	 * Removing a filter resets the selected day to today's date, as Utils.formatDate formats it,
	 * before the url is rebuilt from the remaining filters. When no filter remains, the bar is
	 * hidden and a first load selects the newest day of the response; otherwise today stays
	 * selected.
	 */
	private void removeFilterFromHorizontalBar(FacetFieldSearch child) {
		childs.remove(child);
		tagSelected = com.renreria.afpmobile.utils.Utils.formatDate(Calendar.getInstance().getTime());
		url = DownloadSomething.getBaseUrlFilter(tagSelected, topicUID);
		for (int i = 0; i < childs.size(); i++) {
			url += "%20AND%20(" + childs.get(i).getFacetfield_name() + ":(%22" + Uri.encode(childs.get(i).getFacetfield_value())
					+ "%22))";
		}
		if (childs.size() == 0) {
			scrollFilters.setVisibility(View.GONE);
			launchDownload(true, url);
		} else {
			launchDownload(false, url);
		}
		rebuildFilters();
	}

	/**
	 * Opens the tapped article; its list position is passed as the index into dayArticles.
	 */
	private OnItemClickListener itemListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
			Article article = (Article) adapter.getItemAtPosition(position);
			loadArticleDetails(article, position);
		}
	};

	/**
	 * Caches a group row's child views in the row's tag, so recycled rows skip findViewById.
	 */
	private static class ViewHolderGroup {
		TextView name;
		ImageView selector;
	}

	/**
	 * Caches a child row's views in the row's tag, so recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		TextView name;
		TextView nbr;
		ImageView modifier;
		RelativeLayout parent;
	}

	/**
	 * Expandable adapter over filter groups and their value-and-count children. It keeps the list
	 * it is given rather than a copy, so in-place sorts show after notifyDataSetChanged.
	 */
	public class FilterAdapter extends BaseExpandableListAdapter {

		private ArrayList<FacetField> groups;

		public FilterAdapter(ArrayList<FacetField> filters) {
			groups = filters;
		}

		/**
		 * Ids are reported as stable while being plain positions: group position for groups, child
		 * position for children.
		 */
		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public int getGroupCount() {
			return groups.size();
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
		public Object getChild(int groupPosition, int childPosition) {
			return groups.get(groupPosition).getChilds().get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		/**
		 * Children are not selectable; taps are handled by the click listener set on each child's
		 * parent layout instead.
		 */
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}

		@Override
		public View getGroupView(int position, boolean isexpanded, View convertView, ViewGroup parent) {
			ViewHolderGroup holder;
			FacetField facet = (FacetField) getGroup(position);
			if (convertView == null) {
				convertView = View.inflate(parent.getContext(), R.layout.facetfield_group, null);
				holder = new ViewHolderGroup();
				holder.name = (TextView) convertView.findViewById(R.id.facetfield_name);
				holder.selector = (ImageView) convertView.findViewById(R.id.facetfield_selector);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolderGroup) convertView.getTag();
			}
			// The label is the group name followed by its number of children, such as "country
			// (3)".
			holder.name.setText(facet.getName() + " (" + getChildrenCount(position) + ")");
			holder.name.setTypeface(typeHeader);
			// The arrow points down for an expanded group and right for a collapsed one.
			if (isexpanded)
				holder.selector.setImageResource(R.drawable.filter_fleche_bas);
			else
				holder.selector.setImageResource(R.drawable.filter_fleche_droite);
			return convertView;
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
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			final FacetFieldChild child = (FacetFieldChild) getChild(groupPosition, childPosition);
			final FacetField father = (FacetField) getGroup(groupPosition);
			if (convertView == null) {
				convertView = View.inflate(getActivity(), R.layout.facetfield_child, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.facetfield_child_name);
				holder.nbr = (TextView) convertView.findViewById(R.id.facetfield_child_nbr);
				holder.modifier = (ImageView) convertView.findViewById(R.id.facetfield_child_modifier);
				holder.parent = (RelativeLayout) convertView.findViewById(R.id.facetfield_parent);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Children of the "topic" group show the topic title from Main.getAllTopics() when the
			// value is a known key, otherwise the raw value.
			if (father.getName().equals("topic")) {
				if (Main.getAllTopics().get(child.getField()) != null) {
					holder.name.setText("" + Main.getAllTopics().get(child.getField()).getTitle());
				} else {
					holder.name.setText("" + child.getField());
				}
			} else {
				holder.name.setText("" + child.getField());
			}
			// Only counts above 1 take the plural string; 0 and 1 use the singular one.
			holder.nbr.setText(child.getNbr()
					+ " "
					+ ((child.getNbr() > 1) ? activity.getString(R.string.occurences) : activity
							.getString(R.string.occurence)));
			// The icon is a minus when the same name and value pair is active in childs, and a
			// plus otherwise.
			if (childs.containsObject(new FacetFieldSearch(father.getName(), child.getField()))) {
				holder.modifier.setImageResource(R.drawable.filter_moins);
			} else {
				holder.modifier.setImageResource(R.drawable.filter_plus);
			}
			// A tap toggles the filter: an active one is removed, an inactive one is added, and
			// either way a new download starts. The icon is swapped at once, before any response
			// arrives.
			holder.parent.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					if (childs.containsObject(new FacetFieldSearch(father.getName(), child.getField()))) {
						holder.modifier.setImageResource(R.drawable.filter_plus);
						removeFilterFromHorizontalBar(new FacetFieldSearch(father.getName(), child.getField()));
					} else {
						holder.modifier.setImageResource(R.drawable.filter_moins);
						addFilterToHorizontalBar(new FacetFieldSearch(father.getName(), child.getField()));
					}
				}
			});
			return convertView;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws the article list on return, for example after coming back from the detail
		// screen.
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
		// The filters item hands the current FilterAdapter to the activity through CallBackFilter;
		// it stays null until a load shows at least one article.
		if (item.getItemId() == R.id.action_filters) {
			if (listener != null)
				listener.reloadFiltersMenu(filterAdapter);
			if (filterAdapter != null)
				filterAdapter.notifyDataSetChanged();
			res = true;
		} else {
			res = super.onOptionsItemSelected(item);
		}
		return res;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Keeps the activity for the Main casts and the Toasts. The activity must implement
		// CallBackFilter; otherwise attaching throws a ClassCastException that names the activity.
		try {
			this.activity = activity;
			listener = (com.renreria.afpmobile.utils.Utils.CallBackFilter) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement CallbackFilter");
		}
	}

}
