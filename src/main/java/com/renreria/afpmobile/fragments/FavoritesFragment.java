/*
 * Lets the user browse, open, add and delete favorites folders in a swipeable list. The folder
 * list comes from Utils.getFavoris() and is shared by the adapter, the delete buttons and the
 * add-folder dialog. Each change is written back with Utils.putFavoris. Tapping a row opens
 * FavoritesArticlesFragment with the row position as the "favori" index. Swiping a row reveals its
 * delete button and pads its title by a quarter of the screen width. The add dialog's EditText is
 * kept in a field, so every dismissal path and the pause and destroy callbacks can hide the soft
 * keyboard.
 */
package com.renreria.afpmobile.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.renreria.afpmobile.Main;
import com.renreria.afpmobile.R;
import com.renreria.afpmobile.model.Article;
import com.renreria.afpmobile.model.Favoris;
import com.renreria.afpmobile.utils.Utils;
import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.fortysevendeg.swipelistview.SwipeListViewListener;

import java.util.ArrayList;

public class FavoritesFragment extends Fragment {

	private SwipeListView list;
	private FavorisAdapter adapter;

	/**
	 * Filled by the entering animation's end. Row positions are indexes into this list, and index
	 * 0 is the main folder.
	 */
	private ArrayList<Favoris> mFavoris;
	/**
	 * Null until the add-folder dialog is first opened; afterwards it holds the most recent
	 * dialog's field.
	 */
	private EditText mEditText;
	/**
	 * Screen width in pixels, used for both the swipe offset and the title padding of an opened
	 * row.
	 */
	private int width;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.favoris_frag, null);

		list = (SwipeListView) view
				.findViewById(R.id.fav_list);
		list.setEmptyView(view.findViewById(R.id.fav_list_empty));

		if (getActivity() != null) {
			((Main) getActivity()).showTitle(true,
					getString(R.string.managefavorites));
			((Main) getActivity()).instantiateLateralMenu(true);
		}

		setHasOptionsMenu(true);

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(displaymetrics);
		width = displaymetrics.widthPixels;
		// For a 1080 px wide screen this gives 1080 - 270 = 810. The remaining quarter, 270,
		// matches the padding onOpened adds to the title.
		list.setOffsetLeft(width - (width / 4));
		
		return view;
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Animation anim;
		if (enter) {
			anim = AnimationUtils.loadAnimation(getActivity(),
					R.anim.slide_fragment_in);
		} else {
			anim = AnimationUtils.loadAnimation(getActivity(),
					R.anim.slide_fragment_out);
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
				// The list is filled only when the entering slide ends, not when leaving. Until
				// then mFavoris and adapter are null.
				if (!enter)
					return;
				mFavoris = Utils.getFavoris();

				adapter = new FavorisAdapter();
				list.setAdapter(adapter);
				list.setSwipeListViewListener(listener);
			}
		});
		return anim;
	}

	private SwipeListViewListener listener = new BaseSwipeListViewListener() {
		@Override
		public void onClickFrontView(int position) {
			// The position is the index into the same Utils.getFavoris() list that
			// FavoritesArticlesFragment reads back with "favori". Adding to the back stack lets
			// Back return to the folder list.
			FragmentTransaction ft = getActivity()
					.getSupportFragmentManager().beginTransaction();
			Fragment frag = new FavoritesArticlesFragment();
			Bundle bundle = new Bundle();
			bundle.putInt("favori", position);
			frag.setArguments(bundle);
			ft.setCustomAnimations(R.anim.slide_fragment_in,
					R.anim.slide_fragment_out);
			ft.replace(R.id.frag, frag, "favoritesArticles")
					.addToBackStack("favoritesArticles");
			ft.commit();
			getActivity().getSupportFragmentManager()
					.executePendingTransactions();
		}

		@Override
		public void onOpened(int position, boolean toRight) {
			// getChildAt counts only the rows currently laid out, from the first visible one, so
			// the title is padded only when that row is on screen. onClosed removes the padding.
			if (list.getChildAt(position - list.getFirstVisiblePosition()) != null)
				list.getChildAt(position - list.getFirstVisiblePosition())
						.findViewById(R.id.fav_list_item_title)
						.setPadding(width / 4, 0, 0, 0);
		}

		@Override
		public void onClosed(int position, boolean fromRight) {
			if (list.getChildAt(position - list.getFirstVisiblePosition()) != null)
				list.getChildAt(position - list.getFirstVisiblePosition())
						.findViewById(R.id.fav_list_item_title)
						.setPadding(0, 0, 0, 0);
		}
	};

	/**
	 * Hides the keyboard that the add-folder dialog forces open, but only after a dialog has set
	 * mEditText.
	 */
	@Override
	public void onPause() {
		if (mEditText != null) {
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (mEditText != null) {
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
		}
		super.onDestroy();
	}

	private class FavorisAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mFavoris.size();
		}

		@Override
		public Favoris getItem(int position) {
			return mFavoris.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertview,
				ViewGroup parent) {
			final Favoris favori = getItem(position);

			// Sets the mainfolder string as the name on the first Favoris object in mFavoris
			// itself, not only on the displayed text. A later Utils.putFavoris call passes that
			// object along. Other rows are given back their own name.
			if (position == 0)
				favori.setName(getString(R.string.mainfolder));
			else
				favori.setName(favori.getName());

			ViewHolder holder;
			if (convertview == null) {
				convertview = ((LayoutInflater) getActivity()
						.getSystemService(Activity.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.favoris_list_item, parent, false);
				holder = new ViewHolder();

				holder.title = ((TextView) convertview
						.findViewById(R.id.fav_list_item_title));
				holder.delete = ((ImageView) convertview
						.findViewById(R.id.fav_list_item_delete));
				convertview.setTag(holder);
			} else {
				holder = (ViewHolder) convertview.getTag();
			}

			holder.title.setText(favori.getName());

			// A new listener is attached on every getView, so a reused row deletes the folder now
			// shown in it rather than the one it first displayed.
			holder.delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// the main folder (position 0) cannot be deleted
					if (position > 0) {
						// ArrayList.remove(Object) drops the first element equal to favori. The
						// list is then saved, the rows are redrawn, and any swiped row is closed,
						// since rows shift after a removal.
						mFavoris.remove(favori);
						Utils.putFavoris(mFavoris);
						FavorisAdapter.this.notifyDataSetChanged();
						list.closeOpenedItems();
					}
				}
			});

			return convertview;
		}

	}

	private static class ViewHolder {
		public TextView title;
		public ImageView delete;
	}

	/**
	 * Of all items placed in the menu, only the add-folder action stays visible here.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);

			if (item.getItemId() == R.id.action_addfavoris)
				item.setVisible(true);
			else
				item.setVisible(false);
		}

	}

	/**
	 * Builds and shows the dialog for a new folder name. Every other item is passed straight to
	 * the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_addfavoris) {
			View mView = View.inflate(getActivity(),
					R.layout.addfavoris_dialog, null);
			mEditText = (EditText) mView.findViewById(R.id.fav_et_foldername);

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setView(mView)
					.setPositiveButton(R.string.valider,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0,
										int arg1) {
									// Trimming only decides whether the name is blank. The
									// untrimmed text is what gets stored, so "  News " is saved
									// with its spaces, while "   " adds nothing.
									if (mEditText
											.getText()
											.toString()
											.trim()
											.length() > 0) {
										// A new folder starts with an empty article list and is
										// appended at the end, so the main folder stays at index
										// 0.
										mFavoris.add(new Favoris(mEditText
												.getText()
												.toString(),
												new ArrayList<Article>()));

										Utils.putFavoris(mFavoris);
										adapter.notifyDataSetChanged();
									}
									// The keyboard is hidden whether or not a folder was added.
									InputMethodManager imm = (InputMethodManager) getActivity()
											.getSystemService(
													Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(
											mEditText.getWindowToken(), 0);
								}
							})
					.setNegativeButton(R.string.annuler,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									InputMethodManager imm = (InputMethodManager) getActivity()
											.getSystemService(
													Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(
											mEditText.getWindowToken(), 0);
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							InputMethodManager imm = (InputMethodManager) getActivity()
									.getSystemService(
											Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									mEditText.getWindowToken(), 0);
						}
					});
			
			// Focusing the field and forcing the soft keyboard opens typing right away; the three
			// dismissal paths above close it again.
			builder.show();
			mEditText.requestFocus();

			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
		return super.onOptionsItemSelected(item);
	}
}
