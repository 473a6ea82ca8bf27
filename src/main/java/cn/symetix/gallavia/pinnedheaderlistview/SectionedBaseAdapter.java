/*
 * Flattens a list of sections into one list of rows: each section takes a header row plus
 * getCountForSection item rows, so a section starts at the sum of (count + 1) over the sections
 * before it. Every position lookup walks the sections from the first, so its cost grows with the
 * section count. getView, getItem and getItemId each make more than one lookup. Subclasses supply
 * counts, items and views, and the final methods keep the position mapping in one place.
 */
package cn.symetix.gallavia.pinnedheaderlistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * List adapter made of sections: each section is a header row followed by its items. A subclass
 * describes the sections; this class maps list positions onto (section, position in section).
 * Headers and items are separate view types, so a recycled view is always of the kind asked for.
 */
public abstract class SectionedBaseAdapter extends BaseAdapter implements
		PinnedHeaderListView.PinnedSectionedHeaderAdapter {

	/**
	 * These two ids must stay within 0..getViewTypeCount()-1, which is 0..1.
	 */
	private static final int VIEW_TYPE_HEADER = 0;
	private static final int VIEW_TYPE_ITEM = 1;

	public abstract Object getItem(int section, int position);

	public abstract long getItemId(int section, int position);

	public abstract int getSectionCount();

	public abstract int getCountForSection(int section);

	public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

	public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

	@Override
	public final int getCount() {
		int count = 0;
		int sections = getSectionCount();
		for (int section = 0; section < sections; section++) {
			// The +1 is the header row. Sections of 2 and 3 items give 3 + 4 = 7 rows.
			count += getCountForSection(section) + 1;
		}
		return count;
	}

	/**
	 * The section that the list position falls in; -1 past the end.
	 */
	@Override
	public final int getSectionForPosition(int position) {
		int start = 0;
		int sections = getSectionCount();
		for (int section = 0; section < sections; section++) {
			// With sections of 2 and 3 items, section 0 covers positions 0..2 and section 1 covers
			// 3..6, so position 4 returns 1.
			int end = start + getCountForSection(section) + 1;
			if (position >= start && position < end) {
				return section;
			}
			start = end;
		}
		return -1;
	}

	/**
	 * Position of the item inside its section; -1 for a header row or a position past the end.
	 */
	public int getPositionInSectionForPosition(int position) {
		int start = 0;
		int sections = getSectionCount();
		for (int section = 0; section < sections; section++) {
			int end = start + getCountForSection(section) + 1;
			if (position >= start && position < end) {
				// start is the header row, hence the -1. With the sizes above, position 4 gives 4
				// - 3 - 1 = 0 and position 3 gives -1.
				return position - start - 1;
			}
			start = end;
		}
		return -1;
	}

	@Override
	public final boolean isSectionHeader(int position) {
		int start = 0;
		int sections = getSectionCount();
		for (int section = 0; section < sections; section++) {
			// Position 3 matches section 1's start and is a header. Position 4 reaches section 2's
			// start of 7 and returns false. A position past the last section's start with no match
			// also ends false.
			if (position == start) {
				return true;
			}
			if (position < start) {
				return false;
			}
			start += getCountForSection(section) + 1;
		}
		return false;
	}

	@Override
	public int getSectionHeaderViewType(int section) {
		return VIEW_TYPE_HEADER;
	}

	@Override
	public final Object getItem(int position) {
		// Header rows carry no data: null item, id -1.
		if (isSectionHeader(position)) {
			return null;
		}
		return getItem(getSectionForPosition(position), getPositionInSectionForPosition(position));
	}

	@Override
	public final long getItemId(int position) {
		if (isSectionHeader(position)) {
			return -1;
		}
		return getItemId(getSectionForPosition(position), getPositionInSectionForPosition(position));
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		int section = getSectionForPosition(position);
		// The section is found first because header rows and item rows both need it.
		if (isSectionHeader(position)) {
			return getSectionHeaderView(section, convertView, parent);
		}
		return getItemView(section, getPositionInSectionForPosition(position), convertView, parent);
	}

	@Override
	public final int getItemViewType(int position) {
		return isSectionHeader(position) ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
	}

	@Override
	public final int getViewTypeCount() {
		return 2;
	}

	/**
	 * Header rows cannot be tapped.
	 */
	@Override
	public boolean isEnabled(int position) {
		return !isSectionHeader(position);
	}

	@Override
	public boolean areAllItemsEnabled() {
		// False makes the ListView ask isEnabled for each row, which is how header rows stay
		// disabled.
		return false;
	}
}
