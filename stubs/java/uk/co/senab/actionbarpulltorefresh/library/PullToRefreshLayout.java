// Stands in for ActionBar-PullToRefresh's PullToRefreshLayout: a down-drag on a pullable view that is
// scrolled to its top shows the header and, past half this layout's height, starts a refresh.
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshLayout extends FrameLayout {
	private final DefaultHeaderTransformer mTransformer;
	private final int mTouchSlop;
	private View[] mPullable;
	private OnRefreshListener mListener;
	private View mPulled;
	private float mDownY;
	private boolean mPulling, mRefreshing;

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTransformer = new DefaultHeaderTransformer(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// This stub adds the header into this layout, over the top of the content, unlike the
		// library, which puts its header in the activity's window over the action bar rather than
		// among this layout's children.
		addView(mTransformer.mHeader, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, Gravity.TOP));
	}

	/** A null pullable list means every direct child; a null listener turns pulling off. */
	void setup(View[] pullable, OnRefreshListener listener) {
		mPullable = pullable;
		mListener = listener;
	}

	public View getHeaderView() {
		return mTransformer.mHeader;
	}

	public DefaultHeaderTransformer getHeaderTransformer() {
		return mTransformer;
	}

	/** Shows or hides the refreshing header; the listener is not called. */
	public void setRefreshing(boolean refreshing) {
		mRefreshing = refreshing;
		if (refreshing)
			mTransformer.onRefreshStarted();
		else
			mTransformer.onReset();
	}

	public void setRefreshComplete() {
		setRefreshing(false);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return track(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return track(ev) || mPulled != null;
	}

	private boolean track(MotionEvent ev) {
		if (mListener == null || mRefreshing)
			return false;
		float dy = ev.getY() - mDownY;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mPulling = false;
			mPulled = pullableAt((int) ev.getX(), (int) ev.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mPulling && mPulled != null && dy > mTouchSlop)
				mPulling = true;
			if (mPulling)
				mTransformer.onPulled(dy / (getHeight() / 2f));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			boolean pulled = mPulling;
			mPulling = false;
			if (pulled && ev.getActionMasked() == MotionEvent.ACTION_UP && dy >= getHeight() / 2f) {
				setRefreshing(true);
				mListener.onRefreshStarted(mPulled);
			} else if (pulled) {
				mTransformer.onReset();
			}
			mPulled = null;
			return pulled;
		}
		return mPulling;
	}

	private View pullableAt(int x, int y) {
		int n = mPullable != null ? mPullable.length : getChildCount();
		Rect r = new Rect();
		for (int i = 0; i < n; i++) {
			View v = mPullable != null ? mPullable[i] : getChildAt(i);
			if (v == mTransformer.mHeader || !v.isShown())
				continue;
			v.getDrawingRect(r);
			offsetDescendantRectToMyCoords(v, r);
			if (r.contains(x, y) && !v.canScrollVertically(-1))
				return v;
		}
		return null;
	}
}
