/*
 * Keeps an in-memory list of items for an Android list view, and subclasses turn each item into a
 * row view. When a limit is set, processLimit trims the list to at most mMax items after
 * additions, keeping either the first or the last ones. With scroll buffering on, single or list
 * additions made while the status is not Normal go to mBufferList instead. Those items are flushed
 * into mList when setScorllStatus switches back to Normal. notifyDataSetChanged is wrapped so an
 * optional listener hears before and after each refresh.
 */
package com.garretra.kshare.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses only supply getView; count, item and id are answered from mList.
 */
abstract public class ArrayListAdapter<T> extends BaseAdapter {

	public static final int DEFAULT_MAX = 100;
	public Activity mContext;
	protected LayoutInflater mInflater;
	protected List<T> mList;
	protected List<T> mBufferList;
	
	private OnNotifyDataSetChangedListener mNotifyListener = null;
	
	/**
	 * Only applied once setLimit has set isLimit; until then the list can grow without bound.
	 */
	private int mMax = DEFAULT_MAX;
	private boolean isLimit = false;
	private boolean keepHead = false;
	/**
	 * When true, addItem(T, boolean) and addItem(List) route through processScorllBuffer;
	 * addItem(int, List) and refreshUI never do.
	 */
	private boolean useBufferForScorll = false;
	
	public enum ScorllStatus {
		Normal,
		Scorlling,
		ScorllStep,
	}
	
	private ScorllStatus mScorllStatus = ScorllStatus.Normal;
	
	private int mOffset = 1;

	public ArrayListAdapter(Activity ctx) {
		mList = new ArrayList<T>();
		mContext = ctx;
		mInflater = LayoutInflater.from(mContext);
	}

	public void setLimit(int max, boolean keepHead) {
		isLimit = true;
		mMax = max;
		this.keepHead = keepHead;
	}
	
	public void setOnNotifyDataSetChangedListener(OnNotifyDataSetChangedListener listener) {
		mNotifyListener = listener;
	}
	
	public List<T> getList() {
		return mList;
	}
	
	public void clearItem() {
		mList.clear();
	}

	/**
	 * A null list is ignored entirely: no clear and no refresh.
	 */
	public void refreshUI(List<T> list) {
		if (null != list) {
			mList.clear();
			mList.addAll(list);
			processLimit();
			notifyDataSetChanged();
			
			return;
		}
	}
	
	/**
	 * Example with mMax 100 and 130 items: keepHead true removes indices 100 to 129, keeping the
	 * first 100; keepHead false removes indices 0 to 29, keeping the last 100.
	 */
	private void processLimit() {
		if (isLimit) {
			if (mList.size() > mMax) {
				if (keepHead) {
					mList.subList(mMax, mList.size()).clear();
				}
				else {
					mList.subList(0, mList.size() - mMax).clear();
				}
			}
		}
	}

	/**
	 * The view is refreshed whenever refreshUI is true, even if item was null and nothing changed.
	 */
	public void addItem(T item, boolean refreshUI) {
		if (null != item) {
			if (!processScorllBuffer(null, item)) {
				mList.add(item);
			}
			
			processLimit();
		}
		if (refreshUI) notifyDataSetChanged();
	}
	
	public void removeItem(T item, boolean refreshUI) {
		if (null != item) {
			mList.remove(item);
		}
		if (refreshUI) notifyDataSetChanged();
	}

	public void addItem(List<T> items) {
		if (null != items) {
			if (items.size() > 0) {
				if (!processScorllBuffer(items, null)) {
					mList.addAll(items);
				}
				
				processLimit();
			}
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Inserts at index directly, skipping the scroll buffer; the index must lie within 0 to the
	 * current size, as List.addAll requires.
	 */
	public void addItem(int index, List<T> items) {
		if (null != items) {
			if (items.size() > 0) {
				mList.addAll(index, items);
				processLimit();
			}
			notifyDataSetChanged();
		}
	}
	
	// While scrolling, new items are held in a buffer and flushed to the list once back to Normal
	private boolean processScorllBuffer(List<T> items, T item) {
		// Returns true whenever buffering is on, meaning the items were already buffered or added
		// here; false tells the caller to add them itself.
		boolean isSp = false;
		if (useBufferForScorll) {
			if (mBufferList == null) mBufferList = new ArrayList<T>();
			isSp = true;
			switch (mScorllStatus) {
			case Scorlling:
			case ScorllStep:
				if (items != null && items.size() > 0) mBufferList.addAll(items);
				if (item != null) mBufferList.add(item);
				break;
			case Normal:
				// Buffered items go in first and the new ones after, so arrival order is kept
				// across a scroll.
				if (mBufferList != null && mBufferList.size() > 0) {
					mList.addAll(mBufferList);
					mBufferList.clear();
				}
				if (items != null && items.size() > 0) mList.addAll(items);
				if (item != null)  mList.add(item);
				break;
			}
		}
		return isSp;
	}

	public int getItemNum() {
		return mList != null ? mList.size() : 0;
	}

	public int getOffset() {
		return mOffset;
	}

	public void setOffset(int offset) {
		this.mOffset = offset;
	}
	
	@Override
	public int getCount() {
		return mList != null ? mList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mList == null
				? null
				: mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	abstract public View getView(int position, View convertView, ViewGroup parent);

	/**
	 * The listener is called before and after the base refresh, and only if one is set.
	 */
	@Override
	public void notifyDataSetChanged() {
		if (mNotifyListener != null) mNotifyListener.onNotifyDataSetChangedBefore();
		super.notifyDataSetChanged();
		if (mNotifyListener != null) mNotifyListener.onNotifyDataSetChangedEnd();
	}
	
	public interface OnNotifyDataSetChangedListener {
		public void onNotifyDataSetChangedBefore();
		public void onNotifyDataSetChangedEnd();
	}

	public void setUseBufferForScorll(boolean useBufferForScorll) {
		this.useBufferForScorll = useBufferForScorll;
	}

	/**
	 * Calling with Normal flushes any buffered items and applies the limit, but does not refresh
	 * the view; the caller must call notifyDataSetChanged.
	 */
	public void setScorllStatus(ScorllStatus mScorllStatus) {
		this.mScorllStatus = mScorllStatus;
		processScorllBuffer(null, null);
		processLimit();
	}
	

}
