/*
 * Shows the articles stored in one favorites folder and opens an article when its row is tapped.
 * The folder is picked by the "favori" index in the arguments, which is looked up in the list
 * returned by Utils.getFavoris(). onCreateView fills the title bar, the label and a
 * TopicListAdapter from that folder's article list. The click listener then passes the tapped
 * article to a new ArticleFragment by the same row position. The inner FavorisListAdapter can also
 * build rows itself, with a time-prefixed bold title and a thumbnail loaded through Glide.
 */
package com.renreria.afpmobile.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renreria.afpmobile.Main;
import com.renreria.afpmobile.R;
import com.renreria.afpmobile.adapters.TopicListAdapter;
import com.renreria.afpmobile.model.Article;
import com.renreria.afpmobile.utils.RecyclingImageView;
import com.renreria.afpmobile.utils.Utils;
import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class FavoritesArticlesFragment extends Fragment
{
	private ListView			list;
	private TextView			label;
	private ArrayList<Article>	articles;
	private TopicListAdapter	adapter;
	private String				favName;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.favoris_articles_frag, null);

		list = (ListView) view.findViewById(R.id.fav_list);
		label = (TextView) view.findViewById(R.id.fav_list_label);

		list.setEmptyView(view.findViewById(R.id.fav_list_empty));

		setHasOptionsMenu(true);

		// articles and favName are read from the same folder index. Index 0 is shown under the
		// mainfolder string resource instead of its stored name, and only the displayed name
		// changes here.
		if (getArguments() != null) {
			articles = Utils.getFavoris().get(getArguments().getInt("favori")).getArticles();
			favName = Utils.getFavoris().get(getArguments().getInt("favori")).getName();
			if (getArguments().getInt("favori") == 0) favName = getString(R.string.mainfolder);
		}

		if (getActivity() != null) {
			((Main) getActivity()).showTitle(true, favName);
			((Main) getActivity()).instantiateLateralMenu(true);
		}

		label.setText(favName);

		// Row positions in this adapter match indexes in articles, which the click listener relies
		// on.
		adapter = new TopicListAdapter(articles, false);
		list.setAdapter(adapter);
		list.setOnItemClickListener(listener);

		return view;
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Animation anim;
		if (enter) {
			anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_fragment_in);
		} else {
			anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_fragment_out);
		}
		anim.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {

			}
		});
		return anim;
	}

	/**
	 * Hides every item already placed in the options menu, so this screen shows no actions.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		for (int i = 0; i < menu.size(); i++) {
			menu.getItem(i).setVisible(false);
		}
	}

	/**
	 * Builds each row from articles by position, reusing row views through the ViewHolder stored
	 * as the view's tag.
	 */
	public class FavorisListAdapter extends BaseAdapter
	{

		@Override
		public int getCount() {
			return articles.size();
		}

		@Override
		public Object getItem(int position) {
			return articles.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final Article article = (Article) getItem(position);

			ViewHolder holder;

			if (convertView == null) {
				holder = new ViewHolder();

				convertView = View.inflate(parent.getContext(), R.layout.topiclist_item, null);

				holder.title = ((TextView) convertView.findViewById(R.id.topiclist_item_title));
				holder.desc = ((TextView) convertView.findViewById(R.id.topiclist_item_desc));
				holder.img = ((RecyclingImageView) convertView.findViewById(R.id.topiclist_item_img));

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The bold span starts after the date and the three-character " - " separator. For
			// example, an 8-character date such as "14:05:09" puts the start at 11, so only the
			// article title is bold.
			String date = Utils.getRightDateFormat(article.getTimestamp(), "HH:mm:ss");
			int sizeTime = date.length();
			SpannableString text = new SpannableString(date + " - " + article.getTitle());
			text.setSpan(new StyleSpan(Typeface.BOLD), sizeTime + 3, text.length(), 0);
			holder.title.setText(text);

			// The default image is set before any loading, so a reused row does not keep the
			// previous article's picture when this article has no image.
			Bitmap b = BitmapFactory.decodeResource(parent.getResources(), R.drawable.default_img);
			holder.img.setImageBitmap(b);

			// Only the first bag item is used. Its quick-look image is preferred and
			// center-cropped; otherwise its logo is fit-centered and sized to the logo's own width
			// and height.
			if ((article.getBagItem() != null) && (article.getBagItem().size() > 0)) {
				if (article.getBagItem().get(0).getImgQuickLook() != null) {
					holder.img.setScaleType(ImageView.ScaleType.CENTER_CROP);

					Glide.with(parent.getContext()).load(article.getBagItem().get(0).getImgQuickLook())
						.placeholder(R.drawable.default_img).animate(R.anim.fade_in).into(holder.img);

				} else if (article.getBagItem().get(0).getLogoLook() != null) {
					holder.img.setScaleType(ImageView.ScaleType.FIT_CENTER);

					Glide.with(parent.getContext()).load(article.getBagItem().get(0).getLogoLook())
						.placeholder(R.drawable.default_img).fitCenter()
						.override(article.getBagItem().get(0).getLogoWidth(), article.getBagItem().get(0).getLogoHeight())
						.animate(R.anim.fade_in).into(holder.img);
				}
				// Concatenating with "" turns the caption into text.
				if (article.getBagItem().get(0).getCaption() != null)
					holder.desc.setText("" + article.getBagItem().get(0).getCaption());
			}

			return convertView;
		}
	}

	/**
	 * Holds a row's three views so findViewById runs only when a row is first inflated.
	 */
	private static class ViewHolder
	{
		public TextView			title;
		public TextView			desc;
		public RecyclingImageView	img;
	}

	/**
	 * Replaces the fragment in R.id.frag with an ArticleFragment that receives the tapped article
	 * under "article" and an empty title. It adds the transaction to the back stack so Back
	 * returns to this list. executePendingTransactions runs the replace at once instead of on a
	 * later pass.
	 */
	private AdapterView.OnItemClickListener	listener	= new AdapterView.OnItemClickListener()
														{
															public void onItemClick(AdapterView<?> arg0, View arg1,
																int position, long arg3) {

																FragmentTransaction ft = getActivity().getSupportFragmentManager()
																	.beginTransaction();
																Fragment frag = new ArticleFragment();
																Bundle b = new Bundle();

																b.putSerializable("article", articles.get(position));
																b.putString("title", "");
																frag.setArguments(b);
																ft.setCustomAnimations(R.anim.slide_fragment_in,
																	R.anim.slide_fragment_out);
																ft.replace(R.id.frag, frag, "article")
																	.addToBackStack("article");
																ft.commit();
																getActivity().getSupportFragmentManager()
																	.executePendingTransactions();
															}
														};
}
