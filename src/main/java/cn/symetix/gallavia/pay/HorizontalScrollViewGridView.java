/*
 * Builds an emoji picker: a row of section buttons above a ViewPager of grid pages. show()
 * inflates the layout, wires the buttons and opens the "recent" section, or section 1 when the
 * recent list is empty. A button click rebuilds pageList through ViewPageAdapter.initData, which
 * calls initList to choose the section's items and then cuts them into pages of 4 rows by 7
 * columns. A grid tap is forwarded to the caller's listener, and the tapped id is recorded in the
 * application's recent list. show() must be called before any click, since it creates the views
 * and the adapter.
 */
package cn.symetix.gallavia.pay;

import android.app.Activity;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import cn.symetix.gallavia.emoji.ImageAdapter;
import cn.symetix.gonghui.R;

import com.garretra.kshare.KShareApplication;
import com.garretra.kshare.utils.UIUtil;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.FlowIndicator;

import java.util.ArrayList;
import java.util.List;

public class HorizontalScrollViewGridView implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	public static final String TAG = HorizontalScrollViewGridView.class
			.getName();
	public static String emojiRecentlyFileName = "emoji_recently_classic_file";

	private View emoji_recently_btn, emoji_btn_1, emoji_btn_2, emoji_btn_3,
			emoji_btn_4, emoji_btn_5;

	private int sectionTotalNum = 5;
	/**
	 * Items per page (28). The ViewPageAdapter constructor sets it again from rows * columns, and
	 * it is passed along when an emoji is recorded as recent.
	 */
	private int pagerTotalNum = 7 * 4;
	/**
	 * Items of the current section, and the source that initData slices into pages.
	 */
	private List<Integer> itemLists = new ArrayList<Integer>();

	private ViewPager viewpage;
	private FlowIndicator flow_indicator;
	private ViewPageAdapter adapter;
	private Activity context;
	/**
	 * One sublist of itemLists per pager page.
	 */
	private List<List<Integer>> pageList = new ArrayList<List<Integer>>();
	private AdapterView.OnItemClickListener onItemClickListener;

	private List<Integer> emojiList;

	public HorizontalScrollViewGridView(Activity context,
			List<Integer> emojiList) {
		this.context = context;
		this.emojiList = emojiList;
	}

	/**
	 * Must be called first: it creates every view and the adapter that onClick and onItemClick
	 * use.
	 */
	public View show(AdapterView.OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;

		View view = context.getLayoutInflater().inflate(
				R.layout.emotion_grid, null);

		emoji_recently_btn = view.findViewById(R.id.emoji_recently_btn);
		emoji_recently_btn.setOnClickListener(this);
		emoji_btn_1 = view.findViewById(R.id.emoji_btn_1);
		emoji_btn_1.setOnClickListener(this);
		emoji_btn_2 = view.findViewById(R.id.emoji_btn_2);
		emoji_btn_2.setOnClickListener(this);
		emoji_btn_3 = view.findViewById(R.id.emoji_btn_3);
		emoji_btn_3.setOnClickListener(this);
		emoji_btn_4 = view.findViewById(R.id.emoji_btn_4);
		emoji_btn_4.setOnClickListener(this);
		emoji_btn_5 = view.findViewById(R.id.emoji_btn_5);
		emoji_btn_5.setOnClickListener(this);

		viewpage = (ViewPager) view.findViewById(R.id.viewpage);
		flow_indicator = (FlowIndicator) view.findViewById(R.id.flow_indicator);
		viewpage.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				flow_indicator.setSeletion(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// Starts with one indicator dot. initData shows or hides the indicator according to the
		// real page count.
		flow_indicator.setCount(1);
		adapter = new ViewPageAdapter();
		// Opens the recent section only when it has entries, so the picker never starts on an
		// empty page.
		if (KShareApplication.getInstance().getEmojiRecentlyList().size() > 0) {
			adapter.initData(0);
			emojiBtnClick(0);
		} else {
			adapter.initData(1);
			emojiBtnClick(1);
		}
		// The adapter is attached only after initData has filled pageList, so the first getCount
		// is already correct.
		viewpage.setAdapter(adapter);
		return view;
	}

	/**
	 * Clears every section button and then selects the one for item. A value outside 0 to 5 leaves
	 * none selected.
	 */
	private void emojiBtnClick(int item) {
		emoji_recently_btn.setSelected(false);
		emoji_btn_1.setSelected(false);
		emoji_btn_2.setSelected(false);
		emoji_btn_3.setSelected(false);
		emoji_btn_4.setSelected(false);
		emoji_btn_5.setSelected(false);
		switch (item) {
		case 0:
			emoji_recently_btn.setSelected(true);
			break;
		case 1:
			emoji_btn_1.setSelected(true);
			break;
		case 2:
			emoji_btn_2.setSelected(true);
			break;
		case 3:
			emoji_btn_3.setSelected(true);
			break;
		case 4:
			emoji_btn_4.setSelected(true);
			break;
		case 5:
			emoji_btn_5.setSelected(true);
			break;
		default:
			break;
		}
	}

	// [start, end) of each emoji section in emojiList
	int[][] intArray = { { 000, 112 },
			{ 112, 180 },
			{ 180, 300 },
			{ 300, 370 },
			{ 370, 471 } };

	/**
	 * Section 0 copies the application's recent list into a new ArrayList, so the shown pages do
	 * not change while new emojis are recorded. Sections 1 to 5 map to rows 0 to 4 of intArray.
	 * For example, section 2 becomes emojiList.subList(112, 180), with the end capped at
	 * emojiList.size(). A section number past the table leaves itemLists as it was.
	 */
	private void initList(int sectionNum) {
		if (sectionNum == 0) {
			itemLists = new ArrayList<Integer>(KShareApplication.getInstance()
					.getEmojiRecentlyList());
		} else {
			sectionNum -= 1;
			if (sectionNum < intArray.length) {
				int len = intArray[sectionNum][1];
				ULog.d(TAG, "ViewPageAdapter new len: " + len);
				if (len > emojiList.size()) {
					len = emojiList.size();
				}
				// subList returns a view backed by emojiList, not a copy.
				itemLists = emojiList.subList(intArray[sectionNum][0], len);

			}
		}
	}

	private class ViewPageAdapter extends PagerAdapter {
		private int rows = 4, columns = 7, pageNum = 0;

		public ViewPageAdapter() {
			pagerTotalNum = rows * columns;
		}

		/**
		 * Resets the indicator and rebuilds pageList for the section. For 68 items the loop cuts
		 * [0,28), [28,56) and [56,68), giving three pages, and it stops once end reaches the size.
		 * An empty list still yields one empty page, because the do-while body runs once.
		 */
		public void initData(int sectionNum) {
			flow_indicator.setSeletion(0);
			initList(sectionNum);
			pageList.clear();
			pageNum = 0;
			int end;
			do {
				int start = 0;
				if (pageNum == 0) {
					start = 0;
					end = start + rows * columns;
				} else {
					// start is reset to 0 each pass, so start ends up as pageNum * 28.
					start += pageNum * rows * columns;
					end = start + rows * columns;
				}
				int len = itemLists.size();
				if (end > len) {
					end = len;
				}
				ULog.d(TAG, "ViewPageAdapter new len: " + itemLists.size()
						+ "; " + start + " - " + end);
				pageList.add(itemLists.subList(start, end));
				pageNum++;
			} while (itemLists.size() - end > 0);
			// The indicator shows only when there is more than one page.
			if (pageList.size() > 1) {
				flow_indicator.setVisibility(View.VISIBLE);
				flow_indicator.setCount(pageList.size());
			} else {
				flow_indicator.setVisibility(View.GONE);
			}

		}

		@Override
		public int getCount() {
			ULog.d(TAG, "PageAdapter size: " + pageList.size());
			return pageList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			ULog.d(TAG, "PageAdapter isViewFromObject: " + view + "; " + object);
			// A page is identified by the very View that instantiateItem returned.
			return view.equals(object);
		}

		@Override
		public void destroyItem(ViewGroup view, int position, Object object) {
			ULog.d(TAG, "PageAdapter destroyItem");
			view.removeView((View) object);
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			ULog.d(TAG, "PageAdapter finishUpdate");
			super.finishUpdate(container);
		}

		/**
		 * Sets the view's height relative to the screen width.
		 */
		private void resizeLayout(View view) {
			ViewGroup.LayoutParams layout = view.getLayoutParams();
			// Sets the height to a fixed fraction of the screen width.
			layout.height = (int) ((UIUtil.getInstance().getmScreenWidth()) * 0.4032258064516129);
			view.setLayoutParams(layout);
		}

		@Override
		public Object instantiateItem(ViewGroup pager, int position) {
			View view = pager;
			ULog.d(TAG, "PageAdapter instantiateItem position : " + position);
			// Each page is a GridView with 7 columns, backed by ImageAdapter over that page's
			// sublist. Taps go to the outer class's onItemClick.
			if (position < pageList.size()) {
				view = context.getLayoutInflater().inflate(
						R.layout.item_page_gridview, null);
				GridView grid = (GridView) view.findViewById(R.id.page_grid);
				grid.setNumColumns(columns);
				grid.setAdapter(new ImageAdapter(context, pageList
						.get(position)));
				grid.setOnItemClickListener(HorizontalScrollViewGridView.this);
				pager.addView(view);
			}
			return view;
		}

		@Override
		public Parcelable saveState() {
			// Returning null means the pager keeps no saved state for this adapter.
			return null;
		}

		@Override
		public void startUpdate(ViewGroup container) {
			ULog.d(TAG, "PageAdapter startUpdate");
			super.startUpdate(container);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.emoji_recently_btn:
			// initData rebuilds pageList, and setting the adapter again makes the ViewPager drop
			// its old pages and start from page 0.
			adapter.initData(0);
			viewpage.setAdapter(adapter);
			emojiBtnClick(0);
			break;
		case R.id.emoji_btn_1:
			adapter.initData(1);
			viewpage.setAdapter(adapter);
			emojiBtnClick(1);
			break;
		case R.id.emoji_btn_2:
			adapter.initData(2);
			viewpage.setAdapter(adapter);
			emojiBtnClick(2);
			break;
		case R.id.emoji_btn_3:
			adapter.initData(3);
			viewpage.setAdapter(adapter);
			emojiBtnClick(3);
			break;
		case R.id.emoji_btn_4:
			adapter.initData(4);
			viewpage.setAdapter(adapter);
			emojiBtnClick(4);
			break;
		case R.id.emoji_btn_5:
			adapter.initData(5);
			viewpage.setAdapter(adapter);
			emojiBtnClick(5);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The caller's listener is notified first. The tapped emoji id is then recorded with the
		// 28 items-per-page value, so the recent section updates the next time it is opened.
		if (onItemClickListener != null)
			onItemClickListener.onItemClick(parent, view, position, id);
		KShareApplication.getInstance().addEmojiRecentlyList(
				(Integer) parent.getAdapter().getItem(position), pagerTotalNum);
	}

}
