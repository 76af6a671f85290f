// Stands in for SwipeListView (47 Degrees): a left swipe slides a row's front view (XML attribute
// swipeFrontView) left so that offsetLeft pixels of it stay, showing the back view beneath;
// a right swipe closes it. One row is open at a time.
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ListView;

public class SwipeListView extends ListView {
	private final int mFrontId;
	private final int mTouchSlop;
	private SwipeListViewListener mListener;
	private float mOffsetLeft;
	private float mDownX, mDownY;
	private int mDownPosition, mOpenedPosition;
	private View mFront, mOpenedFront;
	private boolean mSwiping;

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwipeListView);
		// Only swipeFrontView is read from XML here, so the left offset stays 0 until
		// setOffsetLeft is called; the library also reads attributes such as swipeBackView,
		// swipeMode, swipeActionLeft and swipeOffsetLeft.
		mFrontId = a.getResourceId(R.styleable.SwipeListView_swipeFrontView, 0);
		a.recycle();
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mListener.onClickFrontView(position);
			}
		});
	}

	public void setSwipeListViewListener(SwipeListViewListener listener) {
		mListener = listener;
	}

	/** Width in pixels of the front view that stays in sight when a row is open. */
	public void setOffsetLeft(float offsetLeft) {
		mOffsetLeft = offsetLeft;
	}

	public void closeOpenedItems() {
		if (mOpenedFront == null)
			return;
		mOpenedFront.animate().translationX(0);
		mOpenedFront = null;
		mListener.onClosed(mOpenedPosition, false);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return track(ev) || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return track(ev) || super.onTouchEvent(ev);
	}

	private boolean track(MotionEvent ev) {
		float dx = ev.getX() - mDownX;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mSwiping = false;
			mDownPosition = pointToPosition((int) mDownX, (int) mDownY);
			mFront = mDownPosition == INVALID_POSITION ? null
					: getChildAt(mDownPosition - getFirstVisiblePosition()).findViewById(mFrontId);
			return false;
		case MotionEvent.ACTION_MOVE:
			if (!mSwiping && mFront != null && Math.abs(dx) > mTouchSlop
					&& Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
				mSwiping = true;
				getParent().requestDisallowInterceptTouchEvent(true);
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
			}
			if (mSwiping) {
				float open = mOffsetLeft - mFront.getWidth();
				float base = mFront == mOpenedFront ? open : 0;
				mFront.setTranslationX(Math.max(open, Math.min(0, base + dx)));
			}
			return mSwiping;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!mSwiping)
				return false;
			mSwiping = false;
			// In this stub only a left swipe opens a row, whereas the library, by its swipe mode,
			// can also swipe rows to the right.
			if (dx < 0)
				open();
			else
				closeOpenedItems();
			return true;
		}
		return mSwiping;
	}

	private void open() {
		if (mOpenedFront != mFront)
			closeOpenedItems();
		mOpenedFront = mFront;
		mOpenedPosition = mDownPosition;
		mFront.animate().translationX(mOffsetLeft - mFront.getWidth());
		mListener.onOpened(mDownPosition, false);
	}
}
