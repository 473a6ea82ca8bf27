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
 * GridView that can show views above and below its items, as ListView does. Each header or footer
 * takes one whole row: it is drawn across the grid's width in the row's first cell, and the other
 * cells of that row are empty. Positions passed to item listeners therefore count numColumns cells
 * for every header row before the adapter's first item.
 */
public class GridViewWithHeaderAndFooter extends GridView {

	private static class FixedViewInfo {
		View view;
		ViewGroup container;
		Object data;
		boolean isSelectable;
	}

	private final ArrayList<FixedViewInfo> mHeaderViewInfos = new ArrayList<FixedViewInfo>();
	private final ArrayList<FixedViewInfo> mFooterViewInfos = new ArrayList<FixedViewInfo>();
	private HeaderFooterGridAdapter mWrapperAdapter;

	public GridViewWithHeaderAndFooter(Context context) {
		super(context);
	}

	public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void addHeaderView(View v) {
		addHeaderView(v, null, false);
	}

	public void addHeaderView(View v, Object data, boolean isSelectable) {
		mHeaderViewInfos.add(createInfo(v, data, isSelectable));
		if (mWrapperAdapter != null) {
			mWrapperAdapter.notifyDataSetChanged();
		}
	}

	public void addFooterView(View v) {
		addFooterView(v, null, false);
	}

	public void addFooterView(View v, Object data, boolean isSelectable) {
		mFooterViewInfos.add(createInfo(v, data, isSelectable));
		if (mWrapperAdapter != null) {
			mWrapperAdapter.notifyDataSetChanged();
		}
	}

	public int getHeaderViewCount() {
		return mHeaderViewInfos.size();
	}

	public int getFooterViewCount() {
		return mFooterViewInfos.size();
	}

	private FixedViewInfo createInfo(View v, Object data, boolean isSelectable) {
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		FullWidthLayout container = new FullWidthLayout(getContext());
		if (lp != null) {
			v.setLayoutParams(new FrameLayout.LayoutParams(lp.width, lp.height));
			container.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, lp.height));
		}
		container.addView(v);
		FixedViewInfo info = new FixedViewInfo();
		info.view = v;
		info.container = container;
		info.data = data;
		info.isSelectable = isSelectable;
		return info;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mWrapperAdapter != null) {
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
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	private int getRowWidth() {
		return getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
	}

	/**
	 * Holds a header or footer view and measures it across the whole row instead of one column.
	 */
	private class FullWidthLayout extends FrameLayout {
		FullWidthLayout(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = getRowWidth();
			if (width > 0) {
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			}
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * Fills the rest of a header or footer row; takes the row view's height so the row keeps it.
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
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mRowView.getMeasuredHeight());
		}
	}

	/**
	 * Cells in order: numColumns cells per header, the adapter's items, empty cells that finish
	 * the last item row when footers follow, then numColumns cells per footer.
	 */
	private class HeaderFooterGridAdapter extends BaseAdapter implements WrapperListAdapter {

		private final ListAdapter mAdapter;
		private int mNumColumns = 1;
		private final DataSetObserver mObserver = new DataSetObserver() {
			@Override
			public void onChanged() {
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
			return mHeaderViewInfos.size() * mNumColumns;
		}

		/** Adapter items plus the empty cells that end their last row when footers follow. */
		private int itemCells() {
			int count = mAdapter.getCount();
			if (!mFooterViewInfos.isEmpty() && count % mNumColumns != 0) {
				count += mNumColumns - count % mNumColumns;
			}
			return count;
		}

		@Override
		public int getCount() {
			return headerCells() + itemCells() + mFooterViewInfos.size() * mNumColumns;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return mHeaderViewInfos.isEmpty() && mFooterViewInfos.isEmpty() && mAdapter.areAllItemsEnabled();
		}

		/** The header or footer whose row holds the cell, or null for an item cell. */
		private FixedViewInfo fixedInfo(int position) {
			int headers = headerCells();
			if (position < headers) {
				return mHeaderViewInfos.get(position / mNumColumns);
			}
			int footerStart = headers + itemCells();
			if (position >= footerStart) {
				return mFooterViewInfos.get((position - footerStart) / mNumColumns);
			}
			return null;
		}

		private boolean isFirstCellOfFixedRow(int position) {
			int headers = headerCells();
			if (position < headers) {
				return position % mNumColumns == 0;
			}
			return (position - headers - itemCells()) % mNumColumns == 0;
		}

		/** Position in the wrapped adapter, or -1 for a header, footer or empty cell. */
		private int adapterPosition(int position) {
			int adjusted = position - headerCells();
			if (adjusted >= 0 && adjusted < mAdapter.getCount()) {
				return adjusted;
			}
			return -1;
		}

		@Override
		public boolean isEnabled(int position) {
			FixedViewInfo info = fixedInfo(position);
			if (info != null) {
				return info.isSelectable && isFirstCellOfFixedRow(position);
			}
			int adjusted = adapterPosition(position);
			return adjusted >= 0 && mAdapter.isEnabled(adjusted);
		}

		@Override
		public Object getItem(int position) {
			FixedViewInfo info = fixedInfo(position);
			if (info != null) {
				return isFirstCellOfFixedRow(position) ? info.data : null;
			}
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
			FixedViewInfo info = fixedInfo(position);
			if (info != null) {
				if (isFirstCellOfFixedRow(position)) {
					return info.container;
				}
				return new PlaceholderView(parent.getContext(), info.container);
			}
			int adjusted = adapterPosition(position);
			if (adjusted >= 0) {
				return mAdapter.getView(adjusted, convertView, parent);
			}
			// Empty cell ending the last item row.
			View empty = new View(parent.getContext());
			empty.setVisibility(View.INVISIBLE);
			return empty;
		}

		@Override
		public int getItemViewType(int position) {
			int adjusted = adapterPosition(position);
			if (adjusted >= 0) {
				return mAdapter.getItemViewType(adjusted);
			}
			// Header, footer and empty cells are never recycled.
			return AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER;
		}

		@Override
		public int getViewTypeCount() {
			return mAdapter.getViewTypeCount();
		}
	}
}
