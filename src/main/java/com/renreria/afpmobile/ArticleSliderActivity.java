/*
 * Displays an article's bag items as a swipeable, zoomable image carousel, with a star that opens
 * a rating popup and a share button. onCreate applies the stored language, reads the article and
 * the selected image from the intent, wires the listeners, and wraps a BaseAdapter in a
 * PagerAdapter so the ViewPager builds its pages through getView. Voting and sharing run in
 * AsyncTasks. The vote is sent for the bag item on the pager's current page, so it depends on the
 * page the pager shows. Images load through Glide from the local web page cache.
 */
package com.renreria.afpmobile;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.renreria.afpmobile.async.DownloadSomething;
import com.renreria.afpmobile.model.Article;
import com.renreria.afpmobile.model.TopicPreview;
import com.renreria.afpmobile.utils.Utils;
import com.bumptech.glide.Glide;
import com.tellalix.mvolveappcore.MMApplication;
import com.tellalix.mvolveappcore.MMReachability;
import com.tellalix.mvolveappcore.MMXMLDocument;
import com.tellalix.mvolveapphybrid.MMWebPageCache;

import java.util.Locale;

import uk.co.senab.photoview.PhotoView;

public class ArticleSliderActivity extends Activity {
    private Article article;
    private String image;
    private MyImageCarousselAdapter adapter;
    private ViewPager pager;
    private ImageView sendvote, share, triangle, star;
    private RatingBar rateToSend;
    private RelativeLayout layoutRatingBar;
    /**
     * Shows or hides the rating popup and its pointer triangle together as a pair, flipping
     * whatever visibility the popup currently has.
     */
    private View.OnClickListener starListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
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
     * The popup closes first. The "sending" toast appears only when the internet is reachable, but
     * the vote task starts either way, and its own success or failure toast reports the outcome.
     */
    private View.OnClickListener sendvoteListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            layoutRatingBar.setVisibility(View.INVISIBLE);
            triangle.setVisibility(View.INVISIBLE);
            if (MMReachability.isInternetReachable()) {
                Toast.makeText(ArticleSliderActivity.this, getString(R.string.sendingvote), Toast.LENGTH_SHORT).show();
            }

            // The RatingBar value becomes Params[0] of the vote task.
            new sendVote().execute(rateToSend.getRating());

        }
    };
    private View.OnClickListener shareListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A new task instance runs on each tap, because an AsyncTask can execute only once.
            new getBitlyLink().execute();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The language setting, "en" when unset, is applied before setContentView so that the
        // inflated layout and getString use that locale.
        Locale locale = new Locale(MMApplication.getStringSetting("lang", "en"));
        Locale.setDefault(locale);
        Configuration config = getResources().getConfiguration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        setContentView(R.layout.slideractivity);
        Intent intent = getIntent();

        // The article extra is dereferenced here and in every adapter call, so the launching
        // intent must supply it; "image" may be absent, in which case no page matches.
        article = (Article) intent.getSerializableExtra("article");
        image = intent.getStringExtra("image");

        pager = (ViewPager) findViewById(R.id.article_caroussel_pager);
        share = (ImageView) findViewById(R.id.article_share);
        layoutRatingBar = (RelativeLayout) findViewById(R.id.article_ratingbar);
        sendvote = (ImageView) findViewById(R.id.article_votebarsend);
        rateToSend = (RatingBar) findViewById(R.id.article_votebarselect);
        star = (ImageView) findViewById(R.id.article_ratestar);
        triangle = (ImageView) findViewById(R.id.article_triangle);
        layoutRatingBar = (RelativeLayout) findViewById(R.id.article_ratingbar);

        // Widths are still zero before the first layout, so the triangle's right padding is
        // computed in the first layout pass and the listener then removes itself to run only once.
        // For example, a 48px star and a 16px triangle give a right padding of 32px, which shifts
        // the triangle toward the star's left edge.
        star.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                triangle.setPadding(0, 0, star.getWidth() - triangle.getWidth(), 0);
                star.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        share.setOnClickListener(shareListener);
        star.setOnClickListener(starListener);
        sendvote.setOnClickListener(sendvoteListener);
        adapter = new MyImageCarousselAdapter();
        // The pager gets its page count and page views from this list adapter through the bridging
        // class.
        pager.setAdapter(new ImageSliderAdapter(adapter));

        // Opens on the page whose high-def image equals the "image" extra. With no match, or no bag,
        // the pager stays on page 0, and with several matches the last one wins.
        for (int i = 0; article.getBagItem() != null && i < article.getBagItem().size(); i++) {
            if (article.getBagItem().get(i).getImgHighDef().equals(image)) {
                pager.setCurrentItem(i, true);
            }
        }
    }

    /**
     * Bridges a list Adapter to a ViewPager. Each page is a new view that getView builds and adds
     * to the container, and that view also serves as the page's key object, so isViewFromObject
     * compares by identity.
     */
    public class ImageSliderAdapter extends PagerAdapter {
        private Adapter mAdapter;

        public ImageSliderAdapter(Adapter adapter) {
            mAdapter = adapter;
        }

        // Create the page for the given position.
        @Override
        public Object instantiateItem(View container, int position) {
            // The convertView is always null, so every page inflates a fresh layout and no views
            // are recycled.
            View v = mAdapter.getView(position, null, (ViewPager) container);
            ((ViewPager) container).addView(v);
            return v;
        }

        // Remove the page for the given position.
        @Override
        public void destroyItem(View container, int position, Object v) {
            ((ViewPager) container).removeView((View) v);
        }

        // Return the current number of pages.
        @Override
        public int getCount() {
            return mAdapter.getCount();
        }


        // See if the view is for the given object.
        @Override
        public boolean isViewFromObject(View v, Object object) {
            return v == object;
        }
    }

    private class MyImageCarousselAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // A missing bag gives 0 pages, so the pager stays empty and getItem/getView are never
            // called.
            return article.getBagItem() != null ? article.getBagItem().size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return article.getBagItem().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The same high-def path that onCreate matches against the "image" extra; here it is
            // mapped to a cached file.
            String img = article.getBagItem().get(position).getImgHighDef();

            if (convertView == null) {
                convertView = View.inflate(parent.getContext(), R.layout.article_caroussel_frag, null);
            }

            PhotoView photo = (PhotoView) convertView.findViewById(R.id.articlecaroussel_img);

            Glide.with(parent.getContext()).load("file://" + MMWebPageCache.writablePath(MMWebPageCache.getLocalPath(img))).placeholder(R.drawable.default_img).animate(R.anim.fade_in).into(photo);
            return convertView;
        }
    }

    /**
     * onPreExecute shows a toast on the UI thread. doInBackground then shortens the article's href
     * and opens a share chooser carrying the title and the short link. Any exception instead shows
     * an error toast.
     */
    private class getBitlyLink extends AsyncTask<Object, Object, Object> {

        @Override
        protected void onPreExecute() {

            Toast.makeText(ArticleSliderActivity.this, getString(R.string.getshorturl), Toast.LENGTH_SHORT).show();
        }

        @Override
        protected Object doInBackground(Object... Params) {
            try {
                String shareLink = Utils.urlShorten(article.getHref(), ArticleSliderActivity.this);
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                // Concatenating with "" turns a null title into the text "null" rather than
                // passing a null extra.
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "" + article.getTitle());
                sharingIntent.putExtra(Intent.EXTRA_TEXT, "" + shareLink);
                startActivity(Intent.createChooser(sharingIntent, getString(R.string.sharevia)));
            } catch (Exception ignore) {
                // Toasts must be shown from the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The error toast is posted to the UI thread, because doInBackground runs
                        // on a worker thread.
                        Toast.makeText(ArticleSliderActivity.this, getString(R.string.errorshorturl), Toast.LENGTH_SHORT).show();
                    }
                });
            }
            return null;
        }
    }

    /**
     * Sends the article id, the id of the bag item on the current page, the rating and the article
     * language. The result arrives through the delegate rather than onPostExecute, and the success
     * field carries it from the parse into the UI runnable.
     */
    private class sendVote extends AsyncTask<Float, Integer, Object> {
        private boolean success = false;

        @Override
        protected Object doInBackground(Float... Params) {
            DownloadSomething.sendArticleVote(article.getUno(), article.getBagItem().get(pager.getCurrentItem()).getUno(), Params[0], article.getLang(), new MMXMLDocument.MMXMLDocumentDelegate() {
                @Override
                public void MMXMLDocumentDidFinish(MMXMLDocument document) {
                    // Each step of the RatingResult, Rate chain is checked, so a null or malformed
                    // document leaves success false and shows the failure toast.
                    if (document != null && document.getElementForKey("RatingResult") != null && document.getElementForKey("RatingResult").getElementForKey("Rate") != null) {
                        String result = document.getElementForKey("RatingResult").getElementForKey("Rate").getAttributes().get("result");
                        // Only a result attribute of exactly "1" counts as accepted; any other
                        // value, or no attribute, means failure.
                        if (result != null && result.equals("1")) {
                            success = true;
                        }
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (success) {
                                Toast.makeText(ArticleSliderActivity.this, getString(R.string.ratesuccess), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(ArticleSliderActivity.this, getString(R.string.ratefailure), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }

                @Override
                public void MMXMLDocumentDidFail(MMXMLDocument document, Throwable e) {
                    // Reset before reusing the finish path, so a failure always reports as a
                    // refused vote.
                    success = false;
                    // With no document the failure toast is shown, as for a refused vote.
                    MMXMLDocumentDidFinish(null);
                }
            });
            // Returns nothing, since the outcome is shown by the delegate's toasts.
            return null;
        }

    }

}
