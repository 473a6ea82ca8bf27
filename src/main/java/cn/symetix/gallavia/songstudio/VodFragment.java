/*
 * Builds the song-on-demand home screen as a pull-to-refresh list. Its header holds a sliding
 * banner and a top grid of up to four entries, its body lists songs from a Channel, and its footer
 * holds a two-column recommendation grid. initData depends on the views that initView creates: it
 * builds the adapters and starts the home-page request. vodHomePageListener passes the result to
 * updateVodHome, which sorts the sections into banner, top grid and footer grid, takes up to five
 * songs from the returned Channel, then refreshes the grids and sets their heights. The fragment
 * also listens to mChannel directly, and that channel's finished requests replace the whole song
 * list.
 */
package cn.symetix.gallavia.songstudio;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.symetix.gallavia.adapter.GuangChangADVItemAdapter;
import cn.symetix.gallavia.adapter.SongLoadingListAdapter;
import cn.symetix.gallavia.ui.BanzouSimpleActivity;
import cn.symetix.gallavia.ui.UIUtils;
import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garretra.kshare.dialog.ProgressLoadingDialog;
import com.garretra.kshare.fragments.DefaultBaseFragment;
import com.garretra.kshare.http.KHttpRequest;
import com.garretra.kshare.requestobjs.Channel;
import com.garretra.kshare.requestobjs.GuangChang;
import com.garretra.kshare.requestobjs.GuangChangList;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.requestobjs.Song;
import com.garretra.kshare.utils.ImageUtil;
import com.garretra.kshare.utils.UIUtil;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.AutoSlideGallery;
import com.garretra.kshare.widget.FlowIndicator;
import com.garretra.kshare.widget.PullToRefreshBase;
import com.garretra.kshare.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class VodFragment extends DefaultBaseFragment implements PullToRefreshBase.OnRefreshListener2,
		RequestObj.RequestListener, View.OnClickListener {

	private static final String TAG = "VodFragment";
	public static final int ONE_ITEM_WIDTH = 960;
	public static final int ONE_ITEM_HEIGHT = 142;
	
	/**
	 * The ratio TOP_ITEM_WIDTH/SCREEN_WIDTH scales the square top-grid cells to the screen.
	 * ITEM_HEIGHT/ITEM_WIDTH is the height-to-width ratio of the footer grid images.
	 */
	public static final int TOP_ITEM_WIDTH = 90;
	public static final int ITEM_WIDTH = 308;
	public static final int ITEM_HEIGHT = 160;
	public static final int SCREEN_WIDTH = 640;
	private View mHeadBannerLayout = null;

	private View mHeadView;
	private View mFooterView;
	private View mListViewHeadTitle;
	private PullToRefreshListView mRefreshListView;
	private ListView mListView;
	private TextView searchBtn;
	private ProgressLoadingDialog dialog;
	private SongLoadingListAdapter mSongAdapter;
	/**
	 * Mirrors the song adapter's contents and is cleared and refilled at the same points as
	 * mSongAdapter.
	 */
	private List<Song> mSongList = new ArrayList<Song>();
	private GuangChangList mVodGuangChangList = null;
	/**
	 * Footer grid section: a "square" section whose mViewType is not "0". Only a newer section
	 * overwrites it, so the previous one survives a response that lacks it.
	 */
	private GuangChang mCategorys = null;
	/**
	 * Top grid section: a "square" section whose mViewType is "0". While it stays null,
	 * updateViews shows the local-song button instead.
	 */
	private GuangChang mTopCategorys = null;
	private AutoSlideGallery advSlideGallery = null;
	private FlowIndicator indicator;
	/**
	 * Number of banner pages. It starts at 0 so the indicator shows nothing before data arrives.
	 */
	private int indicatorCount = 0;
	private GuangChangADVItemAdapter advItemsAdapter = null;
	private View localSongBtn;
	private TuijianAdapter tuijianAdapter;
	private TopTuijianAdapter topTuijianAdapter;
	private GridView topTuijianGridView;
	private GridView tuijianGridView;
	/**
	 * Starts as a hot-accompaniment search channel and is replaced by the Channel carried in each
	 * successful home response. The header title click and pull-up loading both act on whichever
	 * channel is current.
	 */
	private Channel mChannel;

	public static VodFragment newInstance() {
		VodFragment fragment = new VodFragment();
		return fragment;
	}

	@Override
	protected int preContentView() {

		return R.layout.frag_vod_view_v3;
	}

	/**
	 * Banner item size handed to GuangChangADVItemAdapter.
	 */
	private static final float WIDTH = 320;
	private static final float HEIGHT = 124;

	private void initHeadADVView(View view) {
		mHeadBannerLayout = view.findViewById(R.id.headbanner_top_layout);
		// Stays hidden until initADV receives at least one banner item.
		mHeadBannerLayout.setVisibility(View.GONE);

		advSlideGallery = (AutoSlideGallery) view.findViewById(R.id.advs_gallery);
		indicator = (FlowIndicator) view.findViewById(R.id.advs_pos_fi);
		indicator.setCount(indicatorCount);
		advItemsAdapter = new GuangChangADVItemAdapter(getActivity(), WIDTH, HEIGHT);
		advSlideGallery.setAdapter(advItemsAdapter);

		// The adapter handles its own item clicks; this fragment only tracks the selection for the
		// indicator.
		advSlideGallery.setOnItemClickListener(advItemsAdapter);
		advSlideGallery.setOnItemSelectedListener(new GalleryOnItemSelectedListener());
	}

	@SuppressLint("InflateParams")
	@Override
	protected void initView(View view) {
		ULog.d(TAG, "initView");
		mHeadView = getInflater().inflate(R.layout.vod_head_view_v6, null);
		mFooterView = getInflater().inflate(R.layout.vod_footer_view, null);
		
		// The footer title row stays hidden until updateViews finds footer items.
		mFooterView.findViewById(R.id.vod_footer_headtitle).setVisibility(View.GONE);
		
		mListViewHeadTitle = getInflater().inflate(R.layout.vod_item_title, null);
		// The song-section title stays hidden until the channel returns at least one song.
		mListViewHeadTitle.findViewById(R.id.vod_item_head_layout).setVisibility(View.GONE);
		
		initHeadADVView(mHeadView);
		topTuijianGridView = (GridView) mHeadView.findViewById(R.id.vod_gridview_top_tuijian);
		tuijianGridView = (GridView) mFooterView.findViewById(R.id.vod_gridview_tuijian);
		
		mRefreshListView = (PullToRefreshListView) view.findViewById(R.id.public_items_listview);
		mRefreshListView.setOnRefreshListener(this);
		mRefreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
		mListView = mRefreshListView.getRefreshableView();
		// Header order puts the banner and top grid first, then the song-section title; the
		// adapter is attached later, in initData.
		mListView.addHeaderView(mHeadView);
		mListView.addHeaderView(mListViewHeadTitle);
		mListView.addFooterView(mFooterView);

		searchBtn = (TextView) view.findViewById(R.id.search_edit_text);
		searchBtn.setOnClickListener(this);

		view.findViewById(R.id.search_btn).setOnClickListener(this);

		
		dialog = new ProgressLoadingDialog(getActivity(), "loading...");

		localSongBtn = view.findViewById(R.id.local_song_button);
		localSongBtn.setVisibility(View.GONE);
		localSongBtn.setOnClickListener(this);
		
		// Tapping the song-section title opens the full list for the current mChannel.
		mListViewHeadTitle.findViewById(R.id.vod_item_head_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mChannel != null) {
					BanzouSimpleActivity.launch(getActivity(), mChannel);
				}
			}
		});
	}

	@Override
	protected void initData() {
		mVodGuangChangList = new GuangChangList(GuangChangList.GuangChangListType.VOD_HOME_PAGE);
		// The listener is set before refresh() so the start, finish, fail and cancel callbacks
		// reach vodHomePageListener.
		mVodGuangChangList.setCachePolicy(KHttpRequest.HttpCachePolicy.Cache_Policy_UseALL);
		mVodGuangChangList.setListener(vodHomePageListener);
		// Shows the pull-to-refresh indicator for the first load; every listener outcome calls
		// onRefreshComplete to end it.
		mRefreshListView.setRefreshing(true);
		mVodGuangChangList.refresh();

		topTuijianAdapter = new TopTuijianAdapter(this);
		topTuijianGridView.setAdapter(topTuijianAdapter);
		topTuijianGridView.setOnItemClickListener(topTuijianAdapter);
		tuijianAdapter = new TuijianAdapter(this);
		tuijianGridView.setAdapter(tuijianAdapter);
		tuijianGridView.setOnItemClickListener(tuijianAdapter);
		
		mSongAdapter = new SongLoadingListAdapter(getActivity(), Channel.ChannelType.Search);
		// Default channel until the first home response supplies one. The fragment listens to it
		// so pull-up results arrive in onRequestFinished.
		mChannel = new Channel(Channel.ChannelType.Search, Channel.ChannelSearchType.ByHotBanZou);
		mChannel.setListener(this);
		mListView.setAdapter(mSongAdapter);
	}

	private void updateViews() {
		if (mCategorys != null) {
			// updateItems ignores an empty list, so an empty section leaves the previous footer
			// items on screen.
			tuijianAdapter.updateItems(mCategorys.itemList);
			tuijianAdapter.notifyDataSetChanged();
			String title = mCategorys.mTitle;
			if(TextUtils.isEmpty(title)) {
				title = "热门专题";
			}
			((TextView)mFooterView.findViewById(R.id.vod_item_head_title)).setText(title);
		}
		
		mFooterView.findViewById(R.id.vod_item_head_more).setVisibility(View.GONE);
		
		// The footer title row follows the adapter's item count, not mCategorys, so it reflects
		// whatever items are currently held.
		if(tuijianAdapter.getCount() > 0) {
			mFooterView.findViewById(R.id.vod_footer_headtitle).setVisibility(View.VISIBLE);
		} else {
			mFooterView.findViewById(R.id.vod_footer_headtitle).setVisibility(View.GONE);
		}
		
		if (mTopCategorys != null) {
			// at most four top entries
			topTuijianAdapter.updateItems(mTopCategorys.itemList.subList(0, Math.min(4, mTopCategorys.itemList.size())));
			topTuijianAdapter.notifyDataSetChanged();
		} else {
			localSongBtn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A single item turns off auto sliding and hides the indicator. Any running slide is cancelled
	 * before the items are replaced and restarted at the end. A null or empty section hides the
	 * whole banner.
	 */
	private void initADV(GuangChang adv) {
		if (adv != null && adv.itemList.size() != 0) {
			if (adv.itemList.size() == 1) {
				advSlideGallery.setAutoSlide(false);
			} else {
				advSlideGallery.setAutoSlide(true);
			}
			advSlideGallery.cancelAutoSlide();
			mHeadBannerLayout.setVisibility(View.VISIBLE);
			advItemsAdapter.clearItem();
			advItemsAdapter.addItem(adv.itemList);
			indicatorCount = adv.itemList.size();
			if (indicatorCount == 1) {
				indicator.setVisibility(View.GONE);
			} else {
				indicator.setVisibility(View.VISIBLE);
			}
			indicator.setCount(indicatorCount);
			indicator.setSeletion(0);
			advSlideGallery.startAutoSlide();
		} else {
			mHeadBannerLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Each end state dismisses the dialog and ends the pull-to-refresh animation; only a finished
	 * request is parsed.
	 */
	private SimpleRequestListener vodHomePageListener = new SimpleRequestListener() {

		@Override
		public void onRequestStarted(RequestObj rObj) {
			if (!dialog.isShowing())
				dialog.show();
		}

		@Override
		public void onRequestFinished(RequestObj rObj) {
			dialog.dismiss();
			mRefreshListView.onRefreshComplete();
			updateVodHome((GuangChangList) rObj);
		}

		@Override
		public void onRequestFailed(RequestObj rObj) {
			dialog.dismiss();
			mRefreshListView.onRefreshComplete();
		}

		@Override
		public void onRequestCancel(RequestObj rObj) {
			dialog.dismiss();
			mRefreshListView.onRefreshComplete();
		}

	};

	/**
	 * Sections are matched by type without regard to case, and types other than "adv" and "square"
	 * are ignored.
	 */
	private void updateVodHome(GuangChangList rObj) {
		// -1000 means the request succeeded
		if (rObj.getErrno() == -1000) {
			for (int i = 0; i < rObj.mGuangChangs.size(); i++) {
				GuangChang guangchang = rObj.mGuangChangs.get(i);
				if (guangchang.mType.equalsIgnoreCase("adv")) {
					initADV(guangchang);
				} else if (guangchang.mType.equalsIgnoreCase("square")) {
					if (guangchang.mViewType.equalsIgnoreCase("0")) {
						mTopCategorys = guangchang;
					} else {
						mCategorys = guangchang;
					}
				}
			}

			if (rObj.mList instanceof Channel) {
				mChannel = (Channel) rObj.mList;
				mChannel.setListener(this);
				// If the channel has no songs, the old list is not cleared and the addAll calls
				// below add nothing, so earlier songs stay visible.
				if (mChannel.getList().size() > 0) {
					mSongList.clear();
					mSongAdapter.clearItem();
					mListViewHeadTitle.findViewById(R.id.vod_item_head_layout).setVisibility(View.VISIBLE);
					String title = mChannel.title;
					if(TextUtils.isEmpty(title)) {
						title = "热门专题";
						try {
							// The fixed fallback title stays if getString throws, for example when
							// the fragment is no longer attached to an activity.
							title = getString(R.string.hot_topic);
						} catch(Exception e) {}
					}
					((TextView)mFooterView.findViewById(R.id.vod_item_head_title)).setText(title);
				} else {
					mListViewHeadTitle.findViewById(R.id.vod_item_head_layout).setVisibility(View.GONE);
				}
				// Caps the home list at five songs: a channel with 12 songs shows 5, one with 3
				// shows 3.
				int end = 5;
				if ( mChannel.getList().size() < end) {
					end = mChannel.getList().size();
				}
				mSongList.addAll(mChannel.getList().subList(0, end));
				mSongAdapter.addItem(mChannel.getList().subList(0, end));
			}
		}
		// Runs even when errno is not -1000, redrawing from the sections kept by earlier
		// responses.
		updateViews();
		resizeVodHeadView();
	}

	/**
	 * Sets explicit heights for both grids from their item counts. Rows are the ceiling of
	 * count/columns, with 10 dp of spacing between rows. Footer example: width 1080, density 3
	 * gives an item height of (1080 - 36) / 2 * 160 / 308 + 66, about 337. Five items make 3 rows,
	 * so the height is 3 * 337 + 2 * 30 = 1071, plus padding.
	 */
	private void resizeVodHeadView() {
		ViewGroup.LayoutParams layout = tuijianGridView.getLayoutParams();
		int numColumns = 2;
		int verticalNum = ((tuijianAdapter.getCount() + numColumns - 1) / numColumns) - 1;
		int itemheight = (int) ((UIUtil.getInstance().getmScreenWidth() - 12 * UIUtil.getInstance().getDensity()) / numColumns
				* ITEM_HEIGHT / ITEM_WIDTH + 22 * UIUtil.getInstance().getDensity());
		int height = (int) (((tuijianAdapter.getCount() + numColumns - 1) / numColumns)
				* itemheight + verticalNum * 10 * UIUtil.getInstance().getDensity());
		ULog.d(TAG, "layout.height: " + layout.height + "; count : " + tuijianAdapter.getCount() + "; verticalNum: "
				+ verticalNum);
		layout.height = tuijianGridView.getPaddingBottom() + height + tuijianGridView.getPaddingTop();
		ULog.d(TAG, "height: " + height + "; itemheight: " + itemheight + "; bootom: "
				+ tuijianGridView.getPaddingBottom() + "; top: " + tuijianGridView.getPaddingTop());
		tuijianGridView.setLayoutParams(layout);

		layout = topTuijianGridView.getLayoutParams();
		numColumns = 4;
		// Integer arithmetic. Width 1080 and density 3 give 1080 * 90 / 640 = 151, plus 66, for an
		// item height of 217. Four items make one row and no gaps, so the height is 217.
		itemheight = (int) (UIUtil.getInstance().getmScreenWidth() * TOP_ITEM_WIDTH / SCREEN_WIDTH + 22 * UIUtil
				.getInstance().getDensity());
		verticalNum = ((topTuijianGridView.getCount() + numColumns - 1) / numColumns) - 1;

		height = (int) (((topTuijianAdapter.getCount() + numColumns - 1) / numColumns)
				* itemheight + verticalNum * 10 * UIUtil.getInstance().getDensity());
		ULog.d(TAG, "layout.height: " + layout.height + "; count : " + topTuijianAdapter.getCount() + "; verticalNum: "
				+ verticalNum);
		layout.height = topTuijianGridView.getPaddingBottom() + height + topTuijianGridView.getPaddingTop();
		ULog.d(TAG, "height: " + height + "; itemheight: " + itemheight + "; bootom: "
				+ topTuijianGridView.getPaddingBottom() + "; top: " + topTuijianGridView.getPaddingTop());
		topTuijianGridView.setLayoutParams(layout);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The search field and the search button both open the search screen.
		case R.id.search_edit_text:
		case R.id.search_btn:
			SearchSongActivity.launch(getActivity());
			break;

		case R.id.local_song_button:
			LocalSongActivity.launch(getActivity(), false, "");
			break;
		default:
			break;
		}
	}

	/**
	 * Keeps the page indicator on the gallery's current position, falling back to 0 when the
	 * banner has no items.
	 */
	private class GalleryOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			if (advItemsAdapter.getCount() != 0)
				indicator.setSeletion(position);
			else
				indicator.setSeletion(0);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}

	}

	/**
	 * Cleanup shared by every channel request callback.
	 */
	private void comRefreshComplate() {
		dialog.dismiss();
		mRefreshListView.onRefreshComplete();
	}

	@Override
	public void onRequestStarted(RequestObj rObj) {
	}

	/**
	 * Results of mChannel requests replace the list with every song the channel holds, with no
	 * five-song cap. An empty channel leaves the old songs in place.
	 */
	@Override
	public void onRequestFinished(RequestObj rObj) {
		comRefreshComplate();
		if (mChannel.getList().size() > 0) {
			mSongList.clear();
			mSongAdapter.clearItem();
		}
		mSongList.addAll(mChannel.getList());
		mSongAdapter.addItem(mChannel.getList());
	}

	@Override
	public void onRequestFailed(RequestObj rObj) {
		comRefreshComplate();
	}

	@Override
	public void onRequesting(RequestObj rObj) {
		// An in-progress notification also ends the dialog and the refresh animation.
		comRefreshComplate();
	}

	@Override
	public void onRequestCancel(RequestObj rObj) {
		comRefreshComplate();
	}

	@Override
	public void onPullDownToRefresh() {
		// Reruns the home-page request; results arrive through vodHomePageListener, not through
		// this fragment's own callbacks.
		mVodGuangChangList.refresh();
	}

	@Override
	public void onPullUpToRefresh() {
		// Asks the channel for more songs only while it reports more; otherwise it just ends the
		// refresh animation.
		if (mChannel.hasMore) {
			mChannel.more();
		} else {
			dialog.dismiss();
			mRefreshListView.onRefreshComplete();
		}
	}

	/**
	 * Adapter for the two-column footer grid. Each image is half the screen width minus 12 dp, at
	 * a 308:160 shape. Rows reuse views through the ViewHolder kept in the view tag, and every
	 * newly inflated view is also added to mViews.
	 */
	private class TuijianAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		DisplayImageOptions options = ImageUtil.getDefaultOptionForBanner();
		private List<View> mViews = new ArrayList<View>();
		private List<GuangChang.Item> mItems = new ArrayList<GuangChang.Item>();
		private LayoutInflater inflater;
		ImageLoader imgLoader;

		public TuijianAdapter(DefaultBaseFragment fragment) {
			inflater = fragment.getActivity().getLayoutInflater();
			imgLoader = ImageLoader.getInstance();
		}

		/**
		 * Copies the given items into its own list, so later changes to the caller's list do not
		 * show here; an empty list is ignored.
		 */
		public void updateItems(List<GuangChang.Item> updateItems) {
			if (updateItems.size() > 0) {
				mItems.clear();
				mItems.addAll(updateItems);
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView != null && convertView.getTag() != null) {
				viewHolder = (ViewHolder) convertView.getTag();
			} else {
				convertView = inflater.inflate(R.layout.item_top_tuijian, null);
				viewHolder = createViewHolder(convertView);
				convertView.setTag(viewHolder);
				mViews.add(convertView);
			}
			if (mItems.size() > 0) {
				updateView(viewHolder, position);
			}
			return convertView;
		}

		private void updateView(ViewHolder viewHolder, int position) {
			GuangChang.Item item = mItems.get(position);
			imgLoader.displayImage(item.image, viewHolder.mImageView, options);
			viewHolder.mTextView.setText(item.title);
		}

		class ViewHolder {
			public ImageView mImageView;
			public TextView mTextView;
		}

		private ViewHolder createViewHolder(View convertView) {
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.mImageView = (ImageView) convertView.findViewById(R.id.tuijian_img_main);
			ViewGroup.LayoutParams params = viewHolder.mImageView.getLayoutParams();
			// For example, width 1080 and density 3 give (1080 - 36) / 2 = 522 wide and 522 * 160
			// / 308 = 271 high.
			params.width = (int) ((UIUtil.getInstance().getmScreenWidth() - 12 * UIUtil.getInstance().getDensity()) / 2);
			params.height = params.width * ITEM_HEIGHT / ITEM_WIDTH;
			viewHolder.mImageView.setLayoutParams(params);
			viewHolder.mTextView = (TextView) convertView.findViewById(R.id.tuijian_title);
			return viewHolder;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Opens the tapped section item through UIUtils.GuangChangItemEntry.
			if (mItems.size() > 0) {
				GuangChang.Item item = mItems.get(position);
				UIUtils.GuangChangItemEntry(getActivity(), item, true);
			}
		}

	}

	/**
	 * Adapter for the four-column top grid, using the same item layout and the same reuse and
	 * click rules as TuijianAdapter, but with square images.
	 */
	private class TopTuijianAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		DisplayImageOptions options = ImageUtil.getDefaultOptionForBanner();
		private List<GuangChang.Item> mItems = new ArrayList<GuangChang.Item>();
		private LayoutInflater inflater;
		ImageLoader imgLoader;

		public TopTuijianAdapter(DefaultBaseFragment fragment) {
			inflater = fragment.getActivity().getLayoutInflater();
			imgLoader = ImageLoader.getInstance();
		}

		public void updateItems(List<GuangChang.Item> updateItems) {
			if (updateItems.size() > 0) {
				mItems.clear();
				mItems.addAll(updateItems);
				notifyDataSetChanged();
			}
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView != null && convertView.getTag() != null) {
				viewHolder = (ViewHolder) convertView.getTag();
			} else {
				convertView = inflater.inflate(R.layout.item_top_tuijian, null);
				viewHolder = createViewHolder(convertView);
				convertView.setTag(viewHolder);
			}
			if (mItems.size() > 0) {
				updateView(viewHolder, position);
			}
			return convertView;
		}

		private void updateView(ViewHolder viewHolder, int position) {
			GuangChang.Item item = mItems.get(position);
			imgLoader.displayImage(item.image, viewHolder.mImageView, options);
			viewHolder.mTextView.setText(item.title);
		}

		class ViewHolder {
			public ImageView mImageView;
			public TextView mTextView;
		}

		private ViewHolder createViewHolder(View convertView) {
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.mImageView = (ImageView) convertView.findViewById(R.id.tuijian_img_main);
			ViewGroup.LayoutParams params = viewHolder.mImageView.getLayoutParams();
			// Width 1080 gives 1080 * 90 / 640 = 151 pixels per side.
			params.width = UIUtil.getInstance().getmScreenWidth() * TOP_ITEM_WIDTH / SCREEN_WIDTH;
			params.height = params.width;
			viewHolder.mImageView.setLayoutParams(params);
			viewHolder.mTextView = (TextView) convertView.findViewById(R.id.tuijian_title);
			return viewHolder;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (mItems.size() > 0) {
				GuangChang.Item item = mItems.get(position);
				UIUtils.GuangChangItemEntry(getActivity(), item, true);
			}
		}

	}

}
