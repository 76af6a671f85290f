/*
 * Follows the pictures of an article from its page into ArticleSliderActivity, using
 * ArticleJobsTest's helpers to open an article and catch started intents. A tap on an image link
 * is fed to the WebView client, and the intent it starts builds the slider. The shown photo in the
 * slider is then zoomed by a double tap, rated and shared. slider builds the activity from an
 * article given as JSON, for the edge cases of an article without pictures and a double-size
 * picture.
 */
package com.renreria.afpmobile;

import static com.renreria.afpmobile.ArticleJobsTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RatingBar;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.renreria.afpmobile.model.Article;
import com.renreria.afpmobile.utils.Utils;
import com.tellalix.mvolveapphybrid.MMWebPageCache;

import org.jsoup.Jsoup;
import org.jsoup.select.Elements;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import uk.co.senab.photoview.PhotoView;

/** The pictures of an article: from an image link in the page to the slider, its zoom, rating and sharing. */
@RunWith(RobolectricTestRunner.class)
public class PictureJobsTest {

	@Test
	public void imageLinkOpensTheSliderOnThatPicture() throws Exception {
		Activity main = ArticleJobsTest.open(1);
		String href = ArticleJobsTest.article(main).getHref();
		WebView web = (WebView) ArticleJobsTest.view(main, R.id.article_webview);
		// The page has two links ending in .jpg; the second one is tapped.
		Elements links = Jsoup.parse(ArticleJobsTest.page(main).data).select("a[href$=.jpg]");
		assertEquals(2, links.size());
		// true means the client handles the link itself, by starting the slider, instead of
		// letting the WebView load it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, links.get(1).attr("href")));
		Intent intent = ArticleJobsTest.started();
		assertEquals(ArticleSliderActivity.class.getName(), intent.getComponent().getClassName());

		final Activity slider = Robolectric.buildActivity(ArticleSliderActivity.class, intent).setup().get();
		ViewPager pager = (ViewPager) slider.findViewById(R.id.article_caroussel_pager);
		assertEquals(2, pager.getAdapter().getCount());
		// The slider holds both pictures and opens on the tapped one, at index 1.
		assertEquals(1, pager.getCurrentItem());
		// The slider shows the pictures that the page preloaded into the cache.
		assertTrue(new File(MMWebPageCache.writablePath(MMWebPageCache.getLocalPath(links.get(1).attr("href")))).isFile());

		PhotoView photo = null;
		// The shown page is the child whose left edge matches the pager's scroll offset.
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).getLeft() == pager.getScrollX())
				photo = (PhotoView) pager.getChildAt(i).findViewById(R.id.articlecaroussel_img);
		final PhotoView shown = photo;
		assertTrue(run(() -> shown.getDrawable() instanceof GlideBitmapDrawable));
		long t = SystemClock.uptimeMillis();
		// Two tap pairs 150 ms apart at (100, 100) make a double tap, which zooms the photo beyond
		// a scale of 1.5.
		for (long[] e : new long[][] {{0, MotionEvent.ACTION_DOWN}, {50, MotionEvent.ACTION_UP}, {150, MotionEvent.ACTION_DOWN}, {200, MotionEvent.ACTION_UP}})
			photo.dispatchTouchEvent(MotionEvent.obtain(t, t + e[0], (int) e[1], 100, 100, 0));
		assertTrue(run(() -> shown.getScale() > 1.5f));

		// The star shows the rating bar, and sending three stars ends in the success toast.
		slider.findViewById(R.id.article_ratestar).performClick();
		assertEquals(View.VISIBLE, slider.findViewById(R.id.article_ratingbar).getVisibility());
		((RatingBar) slider.findViewById(R.id.article_votebarselect)).setRating(3);
		slider.findViewById(R.id.article_votebarsend).performClick();
		assertTrue(run(() -> ArticleJobsTest.toast(slider, R.string.ratesuccess)));

		slider.findViewById(R.id.article_share).performClick();
		Intent chooser = ArticleJobsTest.started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The share chooser wraps a text intent whose link, once longUrl expands it, is the
		// article's href.
		assertEquals(href, ArticleJobsTest.longUrl(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)));
	}

	static ViewPager slider(String article) {
		// The image extra names b.jpg, so the slider opens on that picture.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleSliderActivity.class)
				.putExtra("article", Utils.getGson().fromJson(article, Article.class)).putExtra("image", "http://www.newsfeed.example/img/b.jpg");
		return (ViewPager) Robolectric.buildActivity(ArticleSliderActivity.class, intent).setup().get().findViewById(R.id.article_caroussel_pager);
	}

	@Test
	public void sliderOpensOnAnArticleWithoutPicturesAndOnADoubleSizePicture() {
		// With no bag items the slider has no pages; with two, it opens on b.jpg at index 1 even
		// though that picture's role is HighDef@2x.
		assertEquals(0, slider("{'uno':'en01','lang':'en'}").getAdapter().getCount());
		assertEquals(1, slider("{'uno':'en01','lang':'en','bagItem':[{'medias':[{'role':'HighDef','href':'http://www.newsfeed.example/img/a.jpg','type':'photo'}]},"
				+ "{'medias':[{'role':'HighDef@2x','href':'http://www.newsfeed.example/img/b.jpg','type':'photo'}]}]}").getCurrentItem());
	}
}
