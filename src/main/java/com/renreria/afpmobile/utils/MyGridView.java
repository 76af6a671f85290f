/*
 * Wraps every adapter in HeaderAdapter, which puts mColumns cells per header ahead of the real
 * items. The first cell holds the header's width-forcing container and the rest are Fillers that
 * copy its height. Header cells are disabled and never recycled, fillers share one extra view
 * type, and data changes reach the grid through the wrapped adapter's observers.
 */
package com.renreria.afpmobile.utils;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * GridView with header views. Each header takes a whole row: its first cell holds the header,
 * stretched to the grid's width, and the other cells of the row are invisible fillers of the
 * same height. Adapter positions are shifted by the header cells, so getView of the given
 * adapter still sees its own positions.
 */
public class MyGridView extends GridView {

	/**
	 * Kept from setNumColumns for the header cell arithmetic; getView divides by it, so it must be
	 * a positive column count.
	 */
	private int mColumns;
	/**
	 * Header i fills positions i * mColumns through i * mColumns + mColumns - 1.
	 */
	private ArrayList<FrameLayout> mHeaders = new ArrayList<FrameLayout>();

	public MyGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addHeaderView(View v) {
		FrameLayout container = new FrameLayout(getContext()) {
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				// The width is the grid's inner width, so the header spans the whole row rather
				// than one column.
				int width = MyGridView.this.getMeasuredWidth() - MyGridView.this.getPaddingLeft() - MyGridView.this.getPaddingRight();
				super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
			}
		};
		container.addView(v);
		mHeaders.add(container);
	}

	@Override
	public void setNumColumns(int numColumns) {
		// Also called by GridView's constructor, before the fields are set.
		mColumns = numColumns;
		super.setNumColumns(numColumns);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(new HeaderAdapter(adapter));
	}

	@Override
	protected void layoutChildren() {
		// GridView takes a row's height from its last cell: fillers must follow their header.
		for (int i = 0; i < getChildCount(); i++)
			if (getChildAt(i) instanceof Filler)
				getChildAt(i).forceLayout();
		super.layoutChildren();
	}

	private static class Filler extends View {
		View header;

		Filler(Context context) {
			super(context);
			setVisibility(INVISIBLE);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The height is copied from the header's last measure; the width follows the cell.
			setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), header.getMeasuredHeight());
		}
	}

	private class HeaderAdapter implements ListAdapter {
		private final ListAdapter mAdapter;

		HeaderAdapter(ListAdapter adapter) {
			mAdapter = adapter;
		}

		private int headerCells() {
			// For example, 2 headers and 3 columns give 6 cells, so adapter position 0 is grid
			// position 6.
			return mHeaders.size() * mColumns;
		}

		@Override
		public int getCount() {
			return headerCells() + mAdapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return position < headerCells() ? null : mAdapter.getItem(position - headerCells());
		}

		@Override
		public long getItemId(int position) {
			return position < headerCells() ? -1 : mAdapter.getItemId(position - headerCells());
		}

		@Override
		public boolean hasStableIds() {
			return mAdapter.hasStableIds();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position >= headerCells())
				return mAdapter.getView(position - headerCells(), convertView, parent);
			// For example, with 3 columns, position 4 is header 1, and 4 % 3 = 1 makes it a
			// filler.
			View header = mHeaders.get(position / mColumns);
			if (position % mColumns == 0)
				return header;
			// The cast holds because fillers have their own view type, so the recycler only hands
			// back fillers here.
			Filler filler = convertView != null ? (Filler) convertView : new Filler(parent.getContext());
			filler.header = header;
			// Forces a new measure, since a recycled filler may still carry another header's
			// height.
			filler.forceLayout();
			return filler;
		}

		@Override
		public int getItemViewType(int position) {
			if (position >= headerCells())
				return mAdapter.getItemViewType(position - headerCells());
			// Header cells use the type AbsListView never recycles. Fillers take the one extra
			// type, for example 2 when the wrapped adapter has types 0 and 1.
			return position % mColumns == 0 ? ITEM_VIEW_TYPE_HEADER_OR_FOOTER : mAdapter.getViewTypeCount();
		}

		@Override
		public int getViewTypeCount() {
			return mAdapter.getViewTypeCount() + 1;
		}

		@Override
		public boolean isEmpty() {
			return getCount() == 0;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return mHeaders.isEmpty() && mAdapter.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			return position >= headerCells() && mAdapter.isEnabled(position - headerCells());
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			mAdapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			mAdapter.unregisterDataSetObserver(observer);
		}
	}
}
