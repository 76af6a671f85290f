// Stands in for SwipeListView's (47 Degrees) BaseSwipeListViewListener: does nothing.
package com.fortysevendeg.swipelistview;

public class BaseSwipeListViewListener implements SwipeListViewListener {
	@Override
	public void onOpened(int position, boolean toRight) {
	}

	@Override
	public void onClosed(int position, boolean fromRight) {
	}

	@Override
	public void onClickFrontView(int position) {
	}
}
