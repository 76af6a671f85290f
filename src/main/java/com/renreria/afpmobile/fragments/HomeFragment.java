/*
 * Shows the home screen: a carousel of articles, auto-advanced by a timer, sits in a header above
 * a two-column grid of topics. A pull-to-refresh downloads a board document in two steps. Its
 * topics and articles are stored through Utils, and then the facet filters of the "allnews" topic
 * are fetched. Both steps write the shared fields articles, topics, topicUID and filters, which
 * loadPagerAndListView and the filter adapter later read on the UI thread. onResume first shows
 * cached data and then refreshes once if the "mustUpdate" argument is present. The host activity
 * must be a Main and a Utils.CallBackFilter, and picking a filter row replaces this fragment with
 * FiltersSearchFragment.
 */
package com.renreria.afpmobile.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renreria.afpmobile.Main;
import com.renreria.afpmobile.R;
import com.renreria.afpmobile.adapters.CarousselAdapter;
import com.renreria.afpmobile.adapters.HomeListAdapter;
import com.renreria.afpmobile.adapters.SliderAdapter;
import com.renreria.afpmobile.async.DownloadSomething;
import com.renreria.afpmobile.model.Article;
import com.renreria.afpmobile.model.FacetField;
import com.renreria.afpmobile.model.FacetFieldChild;
import com.renreria.afpmobile.model.FacetFieldSearch;
import com.renreria.afpmobile.model.Topic;
import com.renreria.afpmobile.utils.FixedSpeedScroller;
import com.renreria.afpmobile.utils.JazzyViewPager;
import com.renreria.afpmobile.utils.MyGridView;
import com.renreria.afpmobile.utils.Utils;
import com.tellalix.mvolveappcore.MMApplication;
import com.tellalix.mvolveappcore.MMJSONDocument;
import com.tellalix.mvolveappcore.MMLog;
import com.tellalix.mvolveappcore.MMReachability;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.DefaultHeaderTransformer;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class HomeFragment extends Fragment implements OnRefreshListener {
	private PullToRefreshLayout mPullToRefreshLayout;
	private CarousselAdapter vadapter;
	private ArrayList<Article> articles;
	private HomeListAdapter ladapter;
	private MyGridView listview;
	private LinkedHashMap<String, Topic> topics;
	private JazzyViewPager pager;
	private String topicUID;

	private ArrayList<FacetField> filters;
	private HomeFilterAdapter filterAdapter;
	private Typeface typeHeader;
	private ArrayList<FacetFieldSearch> childs;
	private Utils.CallBackFilter listener;
	private Activity activity;
	
	/**
	 * One-shot timer that restarts itself, so it fires every 4000 ms. It counts vadapter rather
	 * than the wrapping pager adapter: with 3 items, item 0 goes to 1 and 1 goes to 2 with
	 * animation, while item 2 jumps back to 0 without animation. onPause cancels it and onResume
	 * starts it again.
	 */
	private CountDownTimer timer = new CountDownTimer(4000, 4000) {
		public void onTick(long millisUntilFinished) { }
		public void onFinish() {
			if(pager != null && vadapter != null && vadapter.getCount() >0) {
				if(pager.getCurrentItem() < vadapter.getCount()-1)
					pager.setCurrentItem(pager.getCurrentItem() +1,true);
				else
					pager.setCurrentItem(0,false);
			}
			if(timer != null)
				timer.start();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loaded once and applied to every filter group header in getGroupView.
		typeHeader = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-BoldCondensed.ttf");
		// Compared against each filter row in getChildView to choose the minus or plus icon, so it
		// must exist before the adapter draws.
		childs = new ArrayList<FacetFieldSearch>();
	}

	  @Override
	  public View onCreateView(
	                  LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	  {
		  // The carousel is added as a grid header rather than placed above the grid, so it
		  // scrolls away with the topics.
		  View v = View.inflate(getActivity(), R.layout.home_frag, null);
		  View pagerHeader = LayoutInflater.from(getActivity()).inflate(R.layout.home_frag_pager, null ,false);
	      listview = (MyGridView)v.findViewById(R.id.home_listview);
	      listview.addHeaderView(pagerHeader);
	      listview.setNumColumns(2);
	      pager = (JazzyViewPager) pagerHeader.findViewById(R.id.caroussel_pager);

		  // Casting to Main requires the host activity to be a Main.
		  if(getActivity() != null) {
			  ((Main)getActivity()).showTitle(false, "");
			  ((Main)getActivity()).instantiateLateralMenu(false);
		  }
		  setHasOptionsMenu(true);

	        // The grid is the only pullable child, and a completed pull calls onRefreshStarted on
	        // this fragment.
	        mPullToRefreshLayout = (PullToRefreshLayout) v.findViewById(R.id.ptr_layout);
		  
	        // Now setup the PullToRefreshLayout
	        ActionBarPullToRefresh.from(getActivity())
	                .options(Options.create().noMinimize().build())
	                .theseChildrenArePullable(new View[] {listview})
	                .listener(this)
	                .setup(mPullToRefreshLayout);
	        
	        mPullToRefreshLayout.getHeaderView().findViewById(R.id.ptr_content).setBackgroundColor(Color.parseColor("#24537c"));
	        DefaultHeaderTransformer header = (DefaultHeaderTransformer) mPullToRefreshLayout.getHeaderTransformer();
	        header.setProgressBarHeight(5);
	        pager.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Auto-advance pauses while a finger is down and restarts on release, or when
					// the grid or the pull takes the gesture over and the pager gets a cancel.
					// Returning false leaves the event to the pager so swiping still works.
					if(event.getAction() == MotionEvent.ACTION_DOWN)
						timer.cancel();
					else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
						timer.start();
					return false;
				}
			});
	        
	        // Replace the pager's scroller to get a slower, fixed-duration slide
	        try {
		         // ViewPager keeps its scroller in a private field, so it is swapped by
		         // reflection. Any failure is swallowed and leaves the default scroller with its
		         // default speed.
		         Field mScroller = ViewPager.class.getDeclaredField("mScroller");
		         mScroller.setAccessible(true);
		         FixedSpeedScroller scroller = new FixedSpeedScroller(getActivity(),new DecelerateInterpolator());
		         scroller.setFixedDuration(600);
				mScroller.set(pager, scroller);
			} catch (Exception e) {
			}
	        pager.setTransitionEffect(JazzyViewPager.TransitionEffect.ZoomIn);
	        return v;
	  }
	  
		@Override
		public void onCreateOptionsMenu(Menu menu,
				MenuInflater inflater) {
			super.onCreateOptionsMenu(menu, inflater);
		    // Hides the add-favourite and article actions, which have no target on this screen,
		    // and makes every other item visible.
		    for (int i = 0; i < menu.size(); i++){
		    	if(menu.getItem(i).getItemId()==R.id.action_addfavoris || menu.getItem(i).getItemId()==R.id.action_article)
		    		menu.getItem(i).setVisible(false);
		    	else
		    		menu.getItem(i).setVisible(true);
		      }
		}
	  
		/**
		 * Runs a board download and then a filter download, both through callbacks. The spinner is
		 * started in a try block because setRefreshing can throw and the download should still go
		 * ahead. withSmooth is not read.
		 */
		private void launchUpdateArticlesAndTopics(boolean withSmooth) {
			try {
				mPullToRefreshLayout.setRefreshing(true);
			} catch (Exception e) {}
			DownloadSomething
					.getBuildBoardWithLang(
							Utils.getDefautLang(),
							new MMJSONDocument.MMJSONDocumentDelegate() {

								@Override
								public void didFinish(
										final MMJSONDocument document) {
									// Parsing runs off the UI thread. The results land in fields
									// that finishLoading then reads on the UI thread.
									new AsyncTask<Object, Object, Object>(){
										@Override
										protected Object doInBackground(Object... params) {
											try {
												// The order matters: topics of all languages are
												// stored first, then the top-news docs become the
												// carousel articles, then the home topics are stored
												// and reread as the preferred list for the "lang"
												// setting, default "en".
												Utils.PutAllTopicsAllLanguages(
												document.getJSONObject("sites"), false);

										JSONArray docs = document
												.getJSONObject("topnews")
												.getJSONObject("response")
												.getJSONArray("docs");
										articles = Utils.PutListOfArticles(docs
												);

										JSONArray topicsObject = document
												.getJSONArray("topics");
										Utils.PutListOfHomeTopics(topicsObject);
										topics = Utils
												.getPreferredListTopicsByLang(MMApplication.getStringSetting("lang", "en"));

											// Picks the first topic of type "allnews" in the
											// default language. If none matches, topicUID keeps
											// its earlier value, which is null on the first load.
											LinkedHashMap<String, Topic> langTopics = Utils
													.getHashMapTopicsByLang(MMApplication.getStringSetting("lang", "en"));
											for (Topic tp : langTopics.values()) {
												if (tp.getType().equals(
														"allnews")
														&& tp.getLang()
																.equals(Utils
																		.getDefautLang())) {
													topicUID = tp.getUno();
													break;
												}
											}
										// Builds a local timestamp with no zone in the pattern
										// yyyy-MM-dd'T'HH:mm:ss. The same string goes to the
										// request and to putFiltersOfTopic so both refer to one
										// moment.
										Date c = Calendar.getInstance(
												Locale.FRENCH).getTime();
										final String date = new SimpleDateFormat(
												"yyyy-MM-dd'T'HH:mm:ss",
												Locale.FRENCH).format(c);
										// The second request needs topicUID from the step above,
										// so it is only issued after the board has been parsed.
										DownloadSomething
												.getArticlesOfTopic(
														topicUID,
														date,
														new MMJSONDocument.MMJSONDocumentDelegate() {

															@Override
															public void didFinish(
																	MMJSONDocument document) {
																try {
																	// finishLoading redraws the pager and grid before
																	// filterAdapter is rebuilt on the UI thread. Until
																	// that runnable runs, the menu still hands out the
																	// previous adapter, or null.
																	filters = Utils
																			.putFiltersOfTopic(
																					topicUID,
																					date,
																					document);
																	finishLoading();
																	// Uses the activity field from onAttach rather than
																	// getActivity(), so this post is not guarded by an
																	// attached check.
																	activity.runOnUiThread(new Runnable() {
																		
																		@Override
																		public void run() {
																			filterAdapter = new HomeFilterAdapter(
																					filters);

																		}
																	});
																} catch (Exception e) {
																	// A parse failure is sent through the same didFail
																	// path, so it is logged and the spinner still stops.
																	didFail(
																			document,
																			e);
																}
															}

															@Override
															public void didFail(
																	MMJSONDocument document,
																	Throwable throwable) {
																MMLog.e(
																		"getArticlesOfTopic",
																		"didFail : "
																				+ (throwable != null ? throwable
																				.toString()
																				: ""));
																finishLoading();
															}
														});
										return null;
											}catch(Exception e){
												// Any error in the board parse is logged and the
												// screen is redrawn from whatever articles and
												// topics hold, so the pull indicator never stays
												// stuck.
												MMLog.e("", ""+e.toString());
												finishLoading();
											}
										return null;
										}
										// Skipped when the fragment is detached. Otherwise it ends
										// the pull and rebuilds both adapters with the freshly
										// parsed fields.
										private void finishLoading() {
											if (getActivity() != null)
												getActivity()
														.runOnUiThread(
																new Runnable() {

																	@Override
																	public void run() {
																		mPullToRefreshLayout
																				.setRefreshComplete();
																		loadPagerAndListView();
																	}
																});
										}
									}.execute();
								}

								@Override
								public void didFail(
										final MMJSONDocument document,
										Throwable throwable) {
									// A failed board download only stops the spinner. The cached
									// content already on screen stays as it is.
									if (throwable != null)
										MMLog.e("",
												"downloadFailed : "
														+ throwable.toString());
									if (getActivity() != null)
										getActivity().runOnUiThread(
												new Runnable() {

													@Override
													public void run() {
														mPullToRefreshLayout
																.setRefreshComplete();
													}
												});
								}
							});
		}
		@Override
		public void onResume() {
			super.onResume();
			timer.start();
			// Cached articles and topics are shown at once, so the screen is filled before any
			// network reply.
			articles = Utils.getArticlesFromCache();
			topics = Utils.getPreferredListTopicsByLang(MMApplication.getStringSetting("lang", "en"));
			loadPagerAndListView();
			if(activity != null) {
				((Main)activity).showTitle(false, "");
				((Main)activity).instantiateLateralMenu(false);
				((Main)activity).setByOccurenceListenner(new View.OnClickListener() {
					
					// Sorts each facet's children by count, highest first, in place. Since
					// HomeFilterAdapter holds the same list, notifyDataSetChanged is enough to
					// redraw it.
					@Override
					public void onClick(View v) {
						((Main)activity).switchLabelAndOccurence(true);
						if(filters != null) {
							for(FacetField field : filters) {
								Collections.sort(field.getChilds(), new Comparator<FacetFieldChild>() {

									@Override
									public int compare(FacetFieldChild arg0,
											FacetFieldChild arg1) {
								        int first = arg0.getNbr();
								        int second = arg1.getNbr();
								        // Descending order: with counts 5 and 3 it returns -1, so
								        // 5 is listed first, and equal counts keep their relative
								        // order because Collections.sort is stable.
								        return first > second ? -1  : first == second  ?  0 : 1 ;
									}
								});
							}
							
						}
						if(filterAdapter != null)
							filterAdapter.notifyDataSetChanged();
					}
				});
				((Main)activity).setByLabelListenner(new View.OnClickListener() {
					
					// Sorts the same children ascending by their raw field string, not by the
					// label shown, so a topic row is ordered by its id.
					@Override
					public void onClick(View v) {
					((Main)activity).switchLabelAndOccurence(false);
					if(filters != null) {
						for(FacetField field : filters) {
							Collections.sort(field.getChilds(), new Comparator<FacetFieldChild>() {

								@Override
								public int compare(FacetFieldChild arg0,
										FacetFieldChild arg1) {
							        return arg0.getField().compareTo(arg1.getField());

								}
							});
						}
						
					}
					if(filterAdapter != null)
						filterAdapter.notifyDataSetChanged();
					}
				});
			}
			// The "mustUpdate" argument is used once. When reachable it shows a toast and
			// refreshes, and when not reachable it shows an error toast. The key is removed in
			// either case so later resumes do not repeat it. If neither reachability check is
			// true, the key stays for the next resume.
			if (MMReachability.isInternetReachable()) {
				if(getArguments() != null && getArguments().containsKey("mustUpdate")) {
					Toast.makeText(getActivity(), R.string.updating, Toast.LENGTH_SHORT).show();
					launchUpdateArticlesAndTopics(true);
					getArguments().remove("mustUpdate");
				}
			}
			if (MMReachability.isInternetNotReachable()) {
				if(getArguments() != null && getArguments().containsKey("mustUpdate")) {
				Toast.makeText(getActivity(), R.string.updatingerror, Toast.LENGTH_SHORT).show();
				getArguments().remove("mustUpdate");
				}
			}
		}

		@SuppressWarnings("deprecation")
		private void loadPagerAndListView() {
			// Detaching the old adapter before setting the new one makes the pager rebuild its
			// pages from the new article list.
			pager.setAdapter(null);
			// Kept in a field because the auto-advance timer reads its count to know where to
			// wrap.
			vadapter = new  CarousselAdapter(articles);
	        // SliderAdapter wraps the carousel adapter and is also given the pager.
	        pager.setAdapter(new SliderAdapter(vadapter, getActivity(), pager));
			ladapter = new HomeListAdapter(topics ,getActivity());
			listview.setAdapter(ladapter);
		}

		@Override
		public void onRefreshStarted(View view) {
			launchUpdateArticlesAndTopics(false);
		}
		@Override
		public void onPause() {
			super.onPause();
			if(timer != null)
				timer.cancel();
		}
		
		/**
		 * Opens the search for one facet value. It passes the filter, the current topicUID, a
		 * filter URL built from the facet name and value, and the current timestamp. It replaces
		 * the R.id.frag container and adds the change to the back stack, so Back returns here.
		 */
		private void addFilterToHorizontalBar(FacetFieldSearch child) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			Bundle b = new Bundle();
			b.putSerializable("filter", child);
			b.putString("topic", topicUID);
			b.putString("url", DownloadSomething.getUrlFilter(null, child.getFacetfield_name(), child.getFacetfield_value(), "", false));
			Date c = Calendar.getInstance(Locale.FRENCH).getTime();
			String date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
					Locale.FRENCH).format(c);
			b.putString("date", date);
			ft.replace(R.id.frag, Fragment.instantiate(getActivity(), FiltersSearchFragment.class.getName(), b), "filters")
			.addToBackStack("filters");
			ft.commit();
			((Main)getActivity()).closeTheFilterMenu();
		}
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			// Hands the current filterAdapter to the activity's filter menu. It is null until the
			// first filter download finishes.
			if (item.getItemId() == R.id.action_filters) {
				listener.reloadHomeFiltersMenu(filterAdapter);
				return true;
			} else {
				return super.onOptionsItemSelected(item);
			}
		}
		
		
		
		/**
		 * Expandable list where each group is a FacetField and each child is one of its
		 * FacetFieldChild values. Ids are plain positions.
		 */
		public class HomeFilterAdapter extends BaseExpandableListAdapter {
			private ArrayList<FacetField> groups = new ArrayList<FacetField>();

			/**
			 * Keeps a reference to the given list, not a copy, so the in-place sorts from onResume
			 * show up after notifyDataSetChanged.
			 */
			public HomeFilterAdapter(ArrayList<FacetField> filters) {
				this.groups = filters;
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
			public View getChildView(int groupPosition,
					int childPosition, boolean arg2, View convertView,
					ViewGroup parent) {
				// Rows are recycled through a ViewHolder kept in the view tag, so every field must
				// be set again on each call.
				final FacetFieldChild child = (FacetFieldChild) getChild(
						groupPosition, childPosition);
				final FacetField father = (FacetField) getGroup(groupPosition);
				ViewHolder holder;
				if (convertView == null) {
					convertView = View.inflate(parent.getContext(),
							R.layout.facetfield_child, null);
					holder = new ViewHolder();
					holder.name = (TextView) convertView
							.findViewById(R.id.facetfield_child_name);
					holder.nbr = (TextView) convertView
							.findViewById(R.id.facetfield_child_nbr);
					holder.modifier = (ImageView) convertView
							.findViewById(R.id.facetfield_child_modifier);
					holder.parent = (RelativeLayout) convertView
							.findViewById(R.id.facetfield_parent);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				// Label lookup: for the "topic" facet it uses the title of the known topic with
				// that id. For "iptc" it uses a string resource named "iptc" plus the field, so
				// field X looks up iptcX. In all other cases, including a missing topic or
				// resource, it shows the raw field.
				if(father.getName().equals("topic") && Main.getAllTopics().get(child.getField()) != null) {
					holder.name.setText(""
							+ Main.getAllTopics().get(child.getField()).getTitle());
				}
				else if(father.getName().equals("iptc") && getResources().getIdentifier("iptc"+child.getField(), "string", parent.getContext().getPackageName()) != 0) {
					holder.name.setText(""
							+ parent.getResources().getString(getResources().getIdentifier("iptc"+child.getField(), "string", parent.getContext().getPackageName())));
				}
					 else
					holder.name.setText(""
							+ child.getField());
				// Counts above 1 use the plural string, and 0 or 1 use the singular.
				holder.nbr.setText(child.getNbr() + " "
						+ (child.getNbr() > 1 ? getString(R.string.occurences)
								: getString(R.string.occurence)));
				// Matching depends on FacetFieldSearch equality between the row's facet name and
				// value and the entries in childs.
				if(childs.contains(new FacetFieldSearch(father.getName(), child.getField()))) {
					holder.modifier.setImageResource(R.drawable.filter_moins);
				}
				else {
					holder.modifier.setImageResource(R.drawable.filter_plus);
				}
				// The whole row is the click target, because isChildSelectable returns false and
				// the list's own child clicks are not used.
				holder.parent.setOnClickListener(new View.OnClickListener() {
					@SuppressWarnings({ "deprecation", "deprecation" })
					@Override
					public void onClick(View v) {		
						addFilterToHorizontalBar(new FacetFieldSearch(father.getName(), child.getField()));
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

			@SuppressWarnings("deprecation")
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

			@SuppressWarnings("deprecation")
			@Override
			public View getGroupView(int position, boolean isexpanded, View convertView,
					ViewGroup parent) {
				FacetField facet = (FacetField) getGroup(position);
				ViewHolderGroup holder;
				if (convertView == null) {
					convertView = View.inflate(getActivity(),
							R.layout.facetfield_group, null);
					holder = new ViewHolderGroup();
					holder.name = (TextView) convertView
							.findViewById(R.id.facetfield_name);
					holder.selector = (ImageView) convertView
							.findViewById(R.id.facetfield_selector);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolderGroup) convertView.getTag();
				}
				// The header reads like "name (n)", where n is the number of children in that
				// facet.
				holder.name.setText(facet.getName() + " ("
						+ this.getChildrenCount(position) + ")");
				holder.name.setTypeface(typeHeader);
				// The arrow points down while the group is open and right while it is closed.
				if (isexpanded) {
					holder.selector
							.setImageResource(R.drawable.filter_fleche_bas);
				} else {
					holder.selector
							.setImageResource(R.drawable.filter_fleche_droite);
				}
				return convertView;
			}

			@Override
			public boolean hasStableIds() {
				// Child ids are positions, which a sort changes, so they are not stable.
				return false;
			}

			@Override
			public boolean isChildSelectable(int groupPosition,
					int childPosition) {
				// Selection is left to the row click listener set in getChildView.
				return false;
			}
		}

		/**
		 * Holds the looked-up views of a filter row so that recycled rows skip findViewById.
		 */
		private static class ViewHolder {
			TextView name;
			TextView nbr;
			ImageView modifier;
			RelativeLayout parent;
		}

		private static class ViewHolderGroup {
			TextView name;
			ImageView selector;
		}
		
		/**
		 * Stores the activity for the callbacks that run on the UI thread and requires it to
		 * implement Utils.CallBackFilter. A failed cast is rethrown with a message that names the
		 * activity.
		 */
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			try {
				this.activity = activity;
				listener = (Utils.CallBackFilter) activity;
			} catch (ClassCastException e) {
				throw new ClassCastException(activity.toString() + " must implement CallbackFilter");
			}
		}
	}
