/*
 * Pages left and right through a list of articles, one ArticleFragment per page, starting at a
 * given index. The arguments must carry "articles" (a serialized ArrayList), "index" and "title".
 * The pager adapter is attached only after the enter animation. Each page change stores the
 * position and invalidates the menu, so onPrepareOptionsMenu redraws the "n/total" counter.
 */
package com.renreria.afpmobile.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.renreria.afpmobile.Main;
import com.renreria.afpmobile.R;
import com.renreria.afpmobile.model.Article;

import java.util.ArrayList;

public class AllArticlesFragment extends Fragment {

	private int index;
	/**
	 * Zero-based selected page, which stays 0 until onPageSelected first fires, so the counter
	 * reads "1/total" before any swipe.
	 */
	private int position;
	private ArticlesPagerAdapter adapter;
	private ArrayList<Article> articles;
	private ViewPager pager;
	private String topicTitle;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.allarticle_frag, null);
		pager = (ViewPager) view.findViewById(R.id.allarticle_pager);
		// getArguments() must be non-null and hold these keys, and the unchecked cast needs
		// "articles" to be an ArrayList of Article.
		articles = (ArrayList<Article>) getArguments().getSerializable("articles");
		index = getArguments().getInt("index");
		topicTitle = getArguments().getString("title");
		setHasOptionsMenu(true);

		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override public void onPageScrolled(int arg0, float arg1, int arg2) {}
			@Override public void onPageScrollStateChanged(int arg0) {}

			@Override
			public void onPageSelected(int pos) {
				position = pos;
				((Main)getActivity()).supportInvalidateOptionsMenu();
			}
		});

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
				// The adapter is attached only after the enter animation ends, not on exit.
				// setCurrentItem(index, false) jumps straight to the start page without a
				// scroll.
				if (!enter)
					return;
				adapter = new ArticlesPagerAdapter(getFragmentManager());
				pager.setAdapter(adapter);
				pager.setCurrentItem(index, false);
			}
		});
		return anim;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// findItem returns null for an id missing from the menu, so these ids must be present in
		// the menu the activity inflated.
		menu.findItem(R.id.action_addfavoris).setVisible(false);
		menu.findItem(R.id.action_search).setVisible(false);
		menu.findItem(R.id.action_filters).setVisible(false);
		MenuItem countArticle = menu.findItem(R.id.action_article);
		// The action view is set again on every prepare, and its text field is then looked up
		// inside that freshly set view.
		MenuItemCompat.setActionView(countArticle, R.layout.action_article);		
		countArticle.setVisible(true);
		TextView txt = (TextView) MenuItemCompat.getActionView(countArticle).findViewById(R.id.ab_text);
		// Evaluation runs left to right, so position+1 is an int sum before the string joins. For
		// example, position 2 with 10 articles shows "3/10".
		txt.setText(position+1+"/"+articles.size());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Shows only the article counter, with its action layout attached, and hides every other
		// item.
		for(int i = 0; i < menu.size(); i++) {
			if(menu.getItem(i).getItemId() == R.id.action_article) {
				MenuItemCompat.setActionView(menu.getItem(i), R.layout.action_article);		
				menu.getItem(i).setVisible(true);
			}
			else
				menu.getItem(i).setVisible(false);
		}
	}

	/**
	 * As a FragmentStatePagerAdapter it lets page fragments far from the current one be destroyed,
	 * keeping only their saved state, and getItem builds them again when needed.
	 */
	private class ArticlesPagerAdapter extends FragmentStatePagerAdapter {

		public ArticlesPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Each call builds a new ArticleFragment whose arguments carry the article at that
			// position and the shared topic title.
			Fragment frag = new ArticleFragment();
			Article article = articles.get(position);
			Bundle b = new Bundle();
			b.putSerializable("article", article);
			b.putString("title", topicTitle);
			frag.setArguments(b);
			return frag;
		}

		@Override
		public int getCount() {
			return articles.size();
		}

	}
}
