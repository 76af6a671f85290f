// Stands in for SwipeListView's (47 Degrees) SwipeListViewListener.
package com.fortysevendeg.swipelistview;

public interface SwipeListViewListener {
	void onOpened(int position, boolean toRight);

	void onClosed(int position, boolean fromRight);

	void onClickFrontView(int position);
}
