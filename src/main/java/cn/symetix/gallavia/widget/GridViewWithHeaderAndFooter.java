/*
 * Wraps whatever adapter is set in HeaderFooterGridAdapter, which puts numColumns cells for each
 * header in front of the adapter's items. The first cell of a header row returns the
 * FullWidthLayout holding the header, measured across the grid's inner width. The other cells of
 * that row return invisible PlaceholderViews that copy the header's height. The column count is
 * only known after measuring, so onMeasure passes it to the wrapper and measures again when it has
 * changed. When a new adapter is set, release unhooks the old wrapper from its adapter.
 */
package cn.symetix.gallavia.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;

/**
 * GridView that can show views above its items, as ListView does. Each header takes one whole
 * row: it is drawn across the grid's width in the row's first cell, and the other cells of that
 * row are empty. Positions passed to item listeners therefore count numColumns cells
 * for every header row before the adapter's first item.
 */
public class GridViewWithHeaderAndFooter extends GridView {

	/**
	 * Holds one FullWidthLayout per header, in the order added. The wrapper reads this list at
	 * every call, so a change shows after notifyDataSetChanged.
	 */
	private final ArrayList<ViewGroup> mHeaderRows = new ArrayList<ViewGroup>();
	/**
	 * Null until an adapter is set, and null again after setAdapter(null).
	 */
	private HeaderFooterGridAdapter mWrapperAdapter;

	public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Adds a header row; it takes no clicks.
	 */
	public void addHeaderView(View v) {
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		FullWidthLayout container = new FullWidthLayout(getContext());
		if (lp != null) {
			// FrameLayout wants FrameLayout params on its child and the grid wants AbsListView
			// params on its cell, so the header's size is copied into both. Without params, the
			// grid's defaults apply.
			v.setLayoutParams(new FrameLayout.LayoutParams(lp.width, lp.height));
			container.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, lp.height));
		}
		container.addView(v);
		mHeaderRows.add(container);
		// A header added after setAdapter makes the wrapper recount, so the new row appears.
		if (mWrapperAdapter != null) {
			mWrapperAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mWrapperAdapter != null) {
			// The old wrapper stops listening to its adapter, so that adapter's changes no longer
			// reach a wrapper the grid has dropped.
			mWrapperAdapter.release();
		}
		mWrapperAdapter = adapter == null ? null : new HeaderFooterGridAdapter(adapter);
		super.setAdapter(mWrapperAdapter);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The column count is known only after the grid has measured itself (auto_fit).
		if (mWrapperAdapter != null && mWrapperAdapter.setNumColumns(getNumColumns())) {
			// A second measure is needed because notifyDataSetChanged changed the cell count. For
			// example, one header on 3 columns goes from 1 header cell to 3.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	private int getRowWidth() {
		// The grid's inner width, which is zero before the grid's first measure.
		return getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
	}

	/**
	 * Holds a header view and measures it across the whole row instead of one column.
	 */
	private class FullWidthLayout extends FrameLayout {
		FullWidthLayout(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = getRowWidth();
			// Until the grid has a width, the header measures with the spec it was given.
			if (width > 0) {
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			}
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * Fills the rest of a header row; takes the row view's height so the row keeps it.
	 */
	private static class PlaceholderView extends View {
		private final View mRowView;

		PlaceholderView(Context context, View rowView) {
			super(context);
			mRowView = rowView;
			setVisibility(View.INVISIBLE);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Copies the header's last measured height, so every cell of the header row has the
			// same height.
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mRowView.getMeasuredHeight());
		}
	}

	/**
	 * Cells in order: numColumns cells per header, then the adapter's items.
	 */
	private class HeaderFooterGridAdapter extends BaseAdapter implements WrapperListAdapter {

		private final ListAdapter mAdapter;
		/**
		 * Starts at 1, so each header takes a single cell until onMeasure reports the real count.
		 */
		private int mNumColumns = 1;
		private final DataSetObserver mObserver = new DataSetObserver() {
			@Override
			public void onChanged() {
				// Passes the wrapped adapter's changes on to the grid.
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		};

		HeaderFooterGridAdapter(ListAdapter adapter) {
			mAdapter = adapter;
			mAdapter.registerDataSetObserver(mObserver);
		}

		void release() {
			mAdapter.unregisterDataSetObserver(mObserver);
		}

		/**
		 * Returns true when the count changed and the grid must lay out again.
		 */
		boolean setNumColumns(int numColumns) {
			// Counts below 1 are ignored and the current count stays, so the grid only measures
			// again for a real change.
			if (numColumns < 1 || numColumns == mNumColumns) {
				return false;
			}
			mNumColumns = numColumns;
			notifyDataSetChanged();
			return true;
		}

		@Override
		public ListAdapter getWrappedAdapter() {
			return mAdapter;
		}

		private int headerCells() {
			return mHeaderRows.size() * mNumColumns;
		}

		@Override
		public int getCount() {
			return headerCells() + mAdapter.getCount();
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Any header makes this false, so the grid asks isEnabled for each position and header
			// cells take no clicks.
			return mHeaderRows.isEmpty() && mAdapter.areAllItemsEnabled();
		}

		/** Position in the wrapped adapter, or -1 for a header cell. */
		private int adapterPosition(int position) {
			// For example, with 2 headers on 3 columns, positions 0 to 5 are header cells and
			// position 6 is item 0.
			int adjusted = position - headerCells();
			if (adjusted >= 0 && adjusted < mAdapter.getCount()) {
				return adjusted;
			}
			return -1;
		}

		@Override
		public boolean isEnabled(int position) {
			int adjusted = adapterPosition(position);
			return adjusted >= 0 && mAdapter.isEnabled(adjusted);
		}

		@Override
		public Object getItem(int position) {
			int adjusted = adapterPosition(position);
			return adjusted >= 0 ? mAdapter.getItem(adjusted) : null;
		}

		@Override
		public long getItemId(int position) {
			int adjusted = adapterPosition(position);
			return adjusted >= 0 ? mAdapter.getItemId(adjusted) : -1;
		}

		@Override
		public boolean hasStableIds() {
			return mAdapter.hasStableIds();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int adjusted = adapterPosition(position);
			if (adjusted >= 0) {
				return mAdapter.getView(adjusted, convertView, parent);
			}
			// position / mNumColumns picks the header row and position % mNumColumns the cell
			// within it. For example, on 3 columns, position 4 is row 1, cell 1, which is a
			// placeholder.
			ViewGroup container = mHeaderRows.get(position / mNumColumns);
			if (position % mNumColumns == 0) {
				return container;
			}
			// A new placeholder is made on each call, because header cells are never recycled.
			return new PlaceholderView(parent.getContext(), container);
		}

		@Override
		public int getItemViewType(int position) {
			int adjusted = adapterPosition(position);
			if (adjusted >= 0) {
				return mAdapter.getItemViewType(adjusted);
			}
			// Header cells are never recycled.
			return AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER;
		}

		@Override
		public int getViewTypeCount() {
			// Header cells use ITEM_VIEW_TYPE_HEADER_OR_FOOTER, which lies outside the counted
			// types, so only the wrapped adapter's types are counted.
			return mAdapter.getViewTypeCount();
		}
	}
}
