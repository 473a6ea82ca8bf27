/*
 * Draws the section header for the top visible row over the list after its children are drawn, and
 * slides it up as the next section's header row reaches it. The list registers itself as its own
 * scroll listener. Each onScroll finds the section at the top, gets or reuses that section's
 * header view from the adapter, measures it and stores a vertical offset. dispatchDraw then paints
 * the header at that offset. The current header, its section, its view type and the offset are the
 * state these steps share, and setAdapter resets the first three.
 */
package cn.symetix.gallavia.pinnedheaderlistview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView that keeps the header of the section at the top of the list drawn over the list while
 * the section scrolls; the next section's header pushes it up and out. Works with an adapter that
 * implements PinnedSectionedHeaderAdapter (SectionedBaseAdapter); with any other adapter it is a
 * plain ListView.
 */
public class PinnedHeaderListView extends ListView implements AbsListView.OnScrollListener {

	public interface PinnedSectionedHeaderAdapter {
		public boolean isSectionHeader(int position);

		public int getSectionForPosition(int position);

		public View getSectionHeaderView(int section, View convertView, ViewGroup parent);

		public int getSectionHeaderViewType(int section);

		public int getCount();
	}

	private AbsListView.OnScrollListener mOnScrollListener;
	private PinnedSectionedHeaderAdapter mAdapter;
	private View mCurrentHeader;
	private int mCurrentHeaderViewType = -1;
	private int mCurrentSection = -1;
	private float mHeaderOffset;

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Calls the superclass directly because the overridden setOnScrollListener only stores a
		// caller's listener; without this line onScroll never runs and the header never updates.
		super.setOnScrollListener(this);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// A non-sectioned adapter leaves mAdapter null, which turns off every pinned-header step.
		// The -1 resets make the next updateHeader ask the new adapter for a fresh view instead of
		// recycling one from the old adapter.
		mAdapter = adapter instanceof PinnedSectionedHeaderAdapter ? (PinnedSectionedHeaderAdapter) adapter : null;
		mCurrentHeader = null;
		mCurrentSection = -1;
		mCurrentHeaderViewType = -1;
		super.setAdapter(adapter);
	}

	/**
	 * The listener is kept and called after the pinned header is updated.
	 */
	@Override
	public void setOnScrollListener(AbsListView.OnScrollListener l) {
		mOnScrollListener = l;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mOnScrollListener != null) {
			mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
		updateHeader(firstVisibleItem, visibleItemCount);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (mOnScrollListener != null) {
			mOnScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	private void updateHeader(int firstVisibleItem, int visibleItemCount) {
		// Positions of the sectioned adapter start after the list's own header views.
		int first = firstVisibleItem - getHeaderViewsCount();
		// With one list header view and firstVisibleItem 0, first is -1, so nothing is pinned
		// while the list's own header is on top. invalidate is called only when a header was drawn
		// before.
		if (mAdapter == null || first < 0 || first >= mAdapter.getCount()) {
			if (mCurrentHeader != null) {
				mCurrentHeader = null;
				invalidate();
			}
			return;
		}
		int section = mAdapter.getSectionForPosition(first);
		// A negative section means the position lies past the last section.
		if (section < 0) {
			mCurrentHeader = null;
			return;
		}
		int viewType = mAdapter.getSectionHeaderViewType(section);
		// The view is rebuilt only when the section or view type changes, or when there is no
		// view. Otherwise the same view stays and is only measured again.
		if (section != mCurrentSection || viewType != mCurrentHeaderViewType || mCurrentHeader == null) {
			// The old header is offered for reuse only when its view type matches, so the adapter
			// never gets a convertView of another kind.
			View convertView = viewType == mCurrentHeaderViewType ? mCurrentHeader : null;
			mCurrentHeader = mAdapter.getSectionHeaderView(section, convertView, this);
			mCurrentSection = section;
			mCurrentHeaderViewType = viewType;
		}
		measureHeader(mCurrentHeader);

		// The offset is reset on every scroll and stays 0 unless the first section header row
		// below the top row overlaps the pinned header. For example, a 60 px header with the next
		// header row at top 40 gives an offset of -20, so the pinned header is drawn 20 px higher.
		mHeaderOffset = 0;
		int headerHeight = mCurrentHeader.getMeasuredHeight();
		for (int i = first + 1; i < first + visibleItemCount && i < mAdapter.getCount(); i++) {
			if (mAdapter.isSectionHeader(i)) {
				// i - first is the child index counted from the first visible child, which is the
				// row at position first.
				View next = getChildAt(i - first);
				if (next != null && next.getTop() < headerHeight) {
					mHeaderOffset = next.getTop() - headerHeight;
				}
				break;
			}
		}
		invalidate();
	}

	/**
	 * The header is not a child of the list, so it is measured and laid out by hand. Its width is
	 * exactly the list's inner width, never below 0. Its height is exact when the layout params
	 * give a positive height; otherwise it is unspecified, so the header takes its natural height.
	 */
	private void measureHeader(View header) {
		ViewGroup.LayoutParams lp = header.getLayoutParams();
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int widthSpec = MeasureSpec.makeMeasureSpec(Math.max(width, 0), MeasureSpec.EXACTLY);
		int heightSpec;
		if (lp != null && lp.height > 0) {
			heightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
		} else {
			heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		header.measure(widthSpec, heightSpec);
		// The header is laid out at 0,0 because dispatchDraw moves the canvas to the header's
		// place before drawing it.
		header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The header is drawn after the children so it covers the top rows. save and
		// restoreToCount keep the translation and clip from affecting later drawing, and a header
		// with zero height is skipped.
		super.dispatchDraw(canvas);
		if (mAdapter != null && mCurrentHeader != null && mCurrentHeader.getMeasuredHeight() > 0) {
			int saveCount = canvas.save();
			canvas.translate(getPaddingLeft(), getPaddingTop() + mHeaderOffset);
			canvas.clipRect(0, 0, mCurrentHeader.getMeasuredWidth(), mCurrentHeader.getMeasuredHeight());
			mCurrentHeader.draw(canvas);
			canvas.restoreToCount(saveCount);
		}
	}
}
