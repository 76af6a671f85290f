// Stands in for ActionBar-PullToRefresh's DefaultHeaderTransformer: a text line (id ptr_content)
// over a progress bar, shown at the top of its PullToRefreshLayout.
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class DefaultHeaderTransformer {
	final LinearLayout mHeader;
	private final TextView mContent;
	private final ProgressBar mProgress;

	/**
	 * This stub builds the header in code and places it inside the layout, while the library's
	 * transformer inflates a header layout that it shows over the action bar.
	 */
	DefaultHeaderTransformer(Context context) {
		mHeader = new LinearLayout(context);
		mHeader.setOrientation(LinearLayout.VERTICAL);
		mHeader.setVisibility(View.GONE);
		mContent = new TextView(context);
		mContent.setId(R.id.ptr_content);
		mContent.setGravity(Gravity.CENTER);
		mContent.setTextColor(Color.WHITE);
		mContent.setBackgroundColor(Color.DKGRAY);
		int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
		mContent.setPadding(pad, pad, pad, pad);
		mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		mHeader.addView(mContent, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mHeader.addView(mProgress, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	/** Height of the progress bar, in pixels. */
	public void setProgressBarHeight(int height) {
		mProgress.getLayoutParams().height = height;
		mProgress.requestLayout();
	}

	void onPulled(float fraction) {
		mHeader.setVisibility(View.VISIBLE);
		mContent.setText("Pull to refresh\u2026");
		mProgress.setIndeterminate(false);
		mProgress.setProgress((int) (Math.max(0, Math.min(1, fraction)) * mProgress.getMax()));
	}

	void onRefreshStarted() {
		mHeader.setVisibility(View.VISIBLE);
		mContent.setText("Loading\u2026");
		mProgress.setIndeterminate(true);
	}

	void onReset() {
		mHeader.setVisibility(View.GONE);
	}
}
