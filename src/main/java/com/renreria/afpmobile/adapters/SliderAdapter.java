/*
 * Pages the carousel. Each page is a view built by the wrapped CarousselAdapter, and tapping a
 * page opens the article reader at that article. The JazzyViewPager is handed every page view
 * together with its position.
 */
package com.renreria.afpmobile.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.renreria.afpmobile.R;
import com.renreria.afpmobile.fragments.AllArticlesFragment;
import com.renreria.afpmobile.utils.JazzyViewPager;

public class SliderAdapter extends PagerAdapter {

    private CarousselAdapter mAdapter;
    private FragmentActivity mActivity;
    private JazzyViewPager mJazzy;

    public SliderAdapter(CarousselAdapter adapter, FragmentActivity activity, JazzyViewPager pager) {
        mAdapter = adapter;
        mActivity = activity;
        mJazzy = pager;
    }

    @Override
    public Object instantiateItem(View collection, final int position) {

        // convertView is null, so each page gets a new view. The pager itself is the parent.
        View v = mAdapter.getView(position, null, (ViewPager) collection);

        ((ViewPager) collection).addView(v);

        mJazzy.setObjectForPosition(v, position);

        v.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                Fragment articleFragment = new AllArticlesFragment();

                Bundle b = new Bundle();
                // The whole article list is passed with the tapped index so the reader can start
                // at that article. The title is empty.
                b.putSerializable("articles", mAdapter.getArticles());
                b.putString("title", "");
                b.putInt("index", position);
                articleFragment.setArguments(b);

                ft.setCustomAnimations(R.anim.slide_fragment_in, R.anim.slide_fragment_out);
                ft.replace(R.id.frag, articleFragment).addToBackStack("article").commit();

                // Runs the replace at once rather than on a later pass of the main loop.
                mActivity.getSupportFragmentManager().executePendingTransactions();

            }
        });

        return v;

    }

    @Override
    public void destroyItem(View collection, int position, Object view) {
        ((ViewPager) collection).removeView((View) view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself, so identity decides the match.
        return view == object;
    }

    @Override
    public int getCount() {
        // The page count follows the carousel adapter. A change only reaches the pager after
        // notifyDataSetChanged is called on this adapter.
        return mAdapter.getCount();
    }

}
