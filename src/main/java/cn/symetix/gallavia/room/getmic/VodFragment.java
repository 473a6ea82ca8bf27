/*
 * Builds a home screen from a pull-to-refresh list. The list header holds an auto-sliding banner
 * and a grid of up to four top picks, the body lists songs from a channel, and the footer holds a
 * two-column topic grid. initData starts one home-page request. Its listener sorts the returned
 * sections into the banner, top grid and footer grid, takes over the channel carried by the
 * response, shows its first five songs, and then resizes both grids to fit their rows. The
 * fragment listens to that channel itself, so a finished channel load replaces the song list with
 * the channel's whole list. Pull-down reloads every section, and each finish, failure or cancel
 * closes the loading dialog and the refresh spinner.
 */
package cn.symetix.gallavia.room.getmic;

import android.annotation.SuppressLint;
import android.os.Bundle;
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
import cn.symetix.gallavia.songstudio.LocalSongActivity;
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

/**
 * Acts as listener for three things at once: pull gestures on the list, the song channel's request
 * callbacks, and clicks on the search and local song buttons.
 */
public class VodFragment extends DefaultBaseFragment implements PullToRefreshBase.OnRefreshListener2, RequestObj.RequestListener, View.OnClickListener {
	private static final String TAG = "VodFragment";
	private View mHeadView;
	private View mFooterView ;
	private View mListViewHeadTitle;
	
	/**
	 * Banner container; it stays hidden until a response carries a non-empty banner section.
	 */
	private View mHeadBannerLayout = null;
	
	private PullToRefreshListView mRefreshListView;
	private ListView mListView;
	private SongLoadingListAdapter mSongAdapter;
	
	// 大家都在唱
	private List<Song> mSongList = new ArrayList<Song>();

	// 搜索
	private TextView searchBtn;

	private ProgressLoadingDialog dialog;

	/**
	 * Starts as a hot-accompaniment search channel and is replaced by the channel carried in a
	 * home-page response; its list feeds the song adapter.
	 */
	private Channel mChannel;
	
	/**
	 * Kept so that pull-down can call refresh on the same request object and reuse its listener.
	 */
	private GuangChangList mVodGuangChangList = null;
	/**
	 * Square section whose view type is not "0", shown in the footer grid.
	 */
	private GuangChang mCategorys = null;
	/**
	 * Square section with view type "0", shown in the header grid.
	 */
	private GuangChang mTopCategorys = null;
	
	private View localSongBtn ;
	/**
	 * Empty until newInstance or onCreate sets it; onCreate sets it to null when the arguments
	 * lack the "getmic" key.
	 */
	private String mGetMicStr = "";
	/**
	 * The getmic string is passed on to the song list adapter and to the local song screen. It is
	 * kept in the arguments Bundle too, from which onCreate restores it.
	 */
	public static VodFragment newInstance(String getmic) {
		VodFragment fragment = new VodFragment();
		// Set directly as well as in the arguments, so the value is there even before onCreate
		// runs.
		fragment.mGetMicStr = getmic;
		Bundle args = new Bundle();
		args.putString("getmic", getmic);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mGetMicStr = getArguments().getString("getmic");
		}
	}
	@Override
	protected int preContentView() {
		return R.layout.frag_vod_view_v3;
	}

    private AutoSlideGallery advSlideGallery = null;
    private FlowIndicator indicator = null;
    /**
     * Banner slide count; initADV updates it, and the indicator starts from its initial value of
     * 0.
     */
    private int indicatorCount = 0;
    private GuangChangADVItemAdapter advItemsAdapter = null;
	
    /**
     * Design sizes used only as ratios against the real screen width: a top-grid image is 90/640
     * of the screen wide, and footer images keep a 160:308 height-to-width ratio.
     */
    public static final int SCREEN_WIDTH = 640 ;
    public static final int ITEM_WIDTH = 308;
    public static final int ITEM_HEIGHT = 160;
    public static final int ONE_ITEM_WIDTH = 960;
    public static final int ONE_ITEM_HEIGHT = 142;
    public static final int TOP_ITEM_WIDTH = 90;
	
    /**
     * Banner item size handed to the banner adapter.
     */
    private static final float WIDTH = 320;
    private static final float HEIGHT = 124;
    private TopTuijianAdapter topTuijianAdapter;
    private TuijianAdapter tuijianAdapter;
    private GridView topTuijianGridView;
    private GridView tuijianGridView;
    
	private void initHeadADVView(View view) {
		mHeadBannerLayout = (View)view.findViewById(R.id.headbanner_top_layout);
		// Starts hidden; initADV shows it once banner items arrive.
		mHeadBannerLayout.setVisibility(View.GONE);
		advSlideGallery = (AutoSlideGallery)view.findViewById(R.id.advs_gallery);
	
		indicator = (FlowIndicator)view.findViewById(R.id.advs_pos_fi);
		indicator.setCount(indicatorCount);

		advItemsAdapter = new GuangChangADVItemAdapter(getActivity(),WIDTH,HEIGHT, true);
		advSlideGallery.setAdapter (advItemsAdapter);
		advSlideGallery.setOnItemClickListener (advItemsAdapter);
		// Keeps the dot indicator in step with the slide on screen.
		advSlideGallery.setOnItemSelectedListener (new GalleryOnItemSelectedListener());
	}
	
	@SuppressLint("InflateParams")
	@Override
	protected void initView(View view) {
		ULog.d(TAG, "initView");
		
		// Inflated without a parent because these views are attached later through addHeaderView
		// and addFooterView.
		mHeadView = getInflater().inflate(R.layout.vod_head_view_v6, null);
		
		mFooterView = getInflater().inflate(R.layout.vod_footer_view, null);
		// The footer heading stays hidden until updateViews finds items for the footer grid.
		mFooterView.findViewById(R.id.vod_footer_headtitle).setVisibility(View.GONE);
		
		mListViewHeadTitle = getInflater().inflate(R.layout.vod_item_title, null);
		// The song heading stays hidden until updateVodHome gets a channel with songs.
		mListViewHeadTitle.findViewById(R.id.vod_item_head_layout).setVisibility(View.GONE);
		
		initHeadADVView (mHeadView);
		
		topTuijianGridView = (GridView) mHeadView.findViewById(R.id.vod_gridview_top_tuijian);
		tuijianGridView = (GridView) mFooterView.findViewById(R.id.vod_gridview_tuijian);
		
		mRefreshListView = (PullToRefreshListView)view.findViewById(R.id.public_items_listview);
		mRefreshListView.setOnRefreshListener(this);
		mRefreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
		
		mListView = mRefreshListView.getRefreshableView();
		// Headers show in the order they are added, so the banner and top grid sit above the song
		// heading.
		mListView.addHeaderView(mHeadView);
		mListView.addHeaderView(mListViewHeadTitle);
		mListView.addFooterView(mFooterView);
		
		searchBtn = (TextView) view.findViewById(R.id.search_edit_text);
		searchBtn.setOnClickListener(this);
		
		// This local View shadows the field of the same name; the text field and the button both
		// open search through onClick.
		View searchBtn = view.findViewById(R.id.search_btn);
		searchBtn.setOnClickListener(this);
		
		dialog = new ProgressLoadingDialog(getActivity(), "loading...");

		localSongBtn = view.findViewById(R.id.local_song_button);
		// Only updateViews shows it, and only when a response has no top square section.
		localSongBtn.setVisibility(View.GONE);
		localSongBtn.setOnClickListener(this);
		
		mListViewHeadTitle.findViewById(R.id.vod_item_head_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens whatever channel is current, which may be the one taken from the latest
				// response.
				if(mChannel != null) {
					BanzouSimpleActivity.launch(getActivity(), mChannel);
				}
			}
		});
	}

	@Override
	protected void initData() {
		mVodGuangChangList = new GuangChangList(GuangChangList.GuangChangListType.VOD_HOME_PAGE_LIVE);
		mVodGuangChangList.setCachePolicy(KHttpRequest.HttpCachePolicy.Cache_Policy_UseALL);
		mVodGuangChangList.setListener (vodHomePageListener);
		// Shows the pull spinner; vodHomePageListener ends it on finish, failure or cancel.
		mRefreshListView.setRefreshing(true);
		mVodGuangChangList.refresh();
		
		topTuijianAdapter = new TopTuijianAdapter(this);
		topTuijianGridView.setAdapter (topTuijianAdapter);
		topTuijianGridView.setOnItemClickListener(topTuijianAdapter);
		tuijianAdapter = new TuijianAdapter(this);
		tuijianGridView.setAdapter (tuijianAdapter);
		tuijianGridView.setOnItemClickListener(tuijianAdapter);
		
		mSongAdapter = new SongLoadingListAdapter(getActivity(), Channel.ChannelType.Search,true,true, mGetMicStr);
		// Placeholder channel until a response provides one; this fragment receives its callbacks.
		mChannel = new Channel(Channel.ChannelType.Search, Channel.ChannelSearchType.ByHotBanZou);
		mChannel.setListener(this);
		mListView.setAdapter(mSongAdapter);
	}
	
	

	private void updateViews(){
		// A null mCategorys leaves the footer grid and its title as they were.
		if(mCategorys != null) {
			tuijianAdapter.updateItems(mCategorys.itemList);
			tuijianAdapter.notifyDataSetChanged();
			
			String title = mCategorys.mTitle;
			if(TextUtils.isEmpty(title)) {
				// A missing section title falls back to a fixed heading.
				title = "热门专题";
			}
			((TextView)mFooterView.findViewById(R.id.vod_item_head_title)).setText(title);
		}
		
		mFooterView.findViewById(R.id.vod_item_head_more).setVisibility(View.GONE);
		// The heading follows the adapter count, and the adapter keeps its old items when an
		// update is empty.
		if (tuijianAdapter.getCount() > 0) {
			mFooterView.findViewById(R.id.vod_footer_headtitle).setVisibility(View.VISIBLE);
		}else {
			mFooterView.findViewById(R.id.vod_footer_headtitle).setVisibility(View.GONE);
		}
		
		
		if(mTopCategorys != null){
			// at most one row of four items
			topTuijianAdapter.updateItems(mTopCategorys.itemList.subList(0, Math.min(4, mTopCategorys.itemList.size())));
			topTuijianAdapter.notifyDataSetChanged();
		}else{
			// Without a top section, the local song button is offered instead; nothing here hides
			// it again.
			localSongBtn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Holds one grid cell's image and title; both adapters share it and store it in the view tag.
	 */
	private class ViewHolder {
		public ImageView mImageView;
		public TextView mTextView;
	}

	/**
	 * Header grid adapter; it also handles taps by opening the tapped item.
	 */
	private class TopTuijianAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		ImageLoader imgLoader;
		DisplayImageOptions options = ImageUtil.getDefaultOptionForBanner();
		private LayoutInflater inflater;
		private List<GuangChang.Item> mItems = new ArrayList<GuangChang.Item>();

		public TopTuijianAdapter(DefaultBaseFragment fragment) {
			this.inflater = fragment.getActivity().getLayoutInflater();
			imgLoader = ImageLoader.getInstance();
		}

		public void updateItems(List<GuangChang.Item> updateItems) {
			// An empty list is ignored, so the old items stay on screen rather than the grid being
			// cleared.
			if (updateItems.size() > 0) {
				mItems.clear();
				mItems.addAll(updateItems);
				this.notifyDataSetChanged();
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
			ViewHolder viewHolder;
			// Reuses a recycled cell only when it carries a holder; otherwise it inflates a new
			// one.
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

		private ViewHolder createViewHolder(View convertView) {
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.mImageView = (ImageView) convertView.findViewById(R.id.tuijian_img_main);
			ViewGroup.LayoutParams params = viewHolder.mImageView.getLayoutParams();
			// The image side scales 90 design pixels against a 640-wide design, so a 1080-pixel
			// screen gives about 151 pixels; the height equals the width, making the image square.
			params.width = UIUtil.getInstance().getmScreenWidth() * TOP_ITEM_WIDTH/SCREEN_WIDTH;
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
	
		/**
		 * Footer grid adapter; it uses the same cell layout as the top grid but sizes cells for
		 * two columns.
		 */
		private class TuijianAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		ImageLoader imgLoader;
		DisplayImageOptions options = ImageUtil.getDefaultOptionForBanner();
		private LayoutInflater inflater;
		private List<GuangChang.Item> mItems = new ArrayList<GuangChang.Item>();
		/**
		 * Every newly inflated cell is added to this list, and nothing here removes one.
		 */
		private List<View> mViews = new ArrayList<View>();

		public TuijianAdapter(DefaultBaseFragment fragment) {
			this.inflater = fragment.getActivity().getLayoutInflater();
			imgLoader = ImageLoader.getInstance();
		}

		public void updateItems(List<GuangChang.Item> updateItems) {
			if (updateItems.size() > 0) {
				mItems.clear();
				mItems.addAll(updateItems);
				this.notifyDataSetChanged();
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
		public View getView(final int position, View contentView, ViewGroup parent) {
			ViewHolder viewHolder ;
			// A recycled cell without a holder is treated like a missing one and inflated afresh.
			if(contentView == null || contentView.getTag() == null) {
				contentView = inflater.inflate(R.layout.item_top_tuijian, null);
				viewHolder = createViewHolder(contentView);
				contentView.setTag(viewHolder);
				mViews.add(contentView);
			} else {
				viewHolder = (ViewHolder) contentView.getTag();
			}
			if(mItems.size() > 0 ){
				updateView(viewHolder,position) ;
			}
			return contentView;
		}

		private void updateView(ViewHolder viewHolder,int position){
			GuangChang.Item item = mItems.get(position);			
			imgLoader.displayImage(item.image, viewHolder.mImageView, options);
			viewHolder.mTextView.setText(item.title);
		}
		
		private ViewHolder createViewHolder(View contentView){
			ViewHolder temp = new ViewHolder();
			temp.mImageView = (ImageView)contentView.findViewById(R.id.tuijian_img_main);
			ViewGroup.LayoutParams params = temp.mImageView.getLayoutParams(); 
			// Half the screen after 12dp of spacing: with a 1080 screen and density 3, (1080 - 36)
			// / 2 = 522.
			params.width = (int) ((UIUtil.getInstance().getmScreenWidth() - UIUtil.getInstance().getDensity() * 12.0F)/2.0F);
			// Keeps the 160:308 ratio: 522 * 160 / 308 = 271 after integer division.
			params.height = params.width * ITEM_HEIGHT/ITEM_WIDTH;
			temp.mImageView.setLayoutParams(params);
			
			temp.mTextView = (TextView)contentView.findViewById(R.id.tuijian_title) ;
			return temp;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (mItems.size() > 0) {
				GuangChang.Item item = mItems.get(position);
				UIUtils.GuangChangItemEntry(getActivity(), item, true);
			}
		}

	}

	private class GalleryOnItemSelectedListener implements AdapterView.OnItemSelectedListener{

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
			// With no banner items, the indicator is pinned to the first dot.
			if( advItemsAdapter.getCount() != 0){
				indicator.setSeletion(position);
			}else{
				indicator.setSeletion(0);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}}
	
	/**
	 * Callbacks for the home-page request only; song channel callbacks go to the fragment's own
	 * methods.
	 */
	private SimpleRequestListener vodHomePageListener = new SimpleRequestListener() {
		@Override
		public void onRequestStarted(RequestObj rObj) {
			// Avoids a second show call when a refresh starts while the dialog is already open.
			if(! dialog.isShowing()) {
			dialog.show();
			}
		}

		@Override
		public void onRequestFinished(RequestObj rObj) {
			dialog.dismiss();
			mRefreshListView.onRefreshComplete();
			// This listener is only attached to a GuangChangList, which the cast relies on.
			updateVodHome((GuangChangList)rObj);
		}

		@Override
		public void onRequestFailed(RequestObj rObj) {
			// Failure leaves every section showing its previous data.
			dialog.dismiss();
			mRefreshListView.onRefreshComplete();
		}

		@Override
		public void onRequestCancel(RequestObj rObj) {
			dialog.dismiss();
			mRefreshListView.onRefreshComplete();
		}
	};
	
	private void initADV(GuangChang adv){
		// A null or empty banner section hides the whole banner; a response with no "adv" section
		// never calls this, so the banner stays as it was.
		if( adv == null || adv.itemList.size() == 0){
			mHeadBannerLayout.setVisibility(View.GONE);
		}else{
			mHeadBannerLayout.setVisibility(View.VISIBLE);
			// Replaces rather than appends, so repeated refreshes do not stack banner items.
			advItemsAdapter.clearItem();
			advItemsAdapter.addItem(adv.itemList);
			indicatorCount = adv.itemList.size();
			
			// A single slide gets no dots.
			if(indicatorCount == 1){
				indicator.setVisibility(View.GONE);
			}else{
				indicator.setVisibility(View.VISIBLE);
			}
			
			indicator.setCount(indicatorCount);
		}
	}
	
	private void updateVodHome(GuangChangList rObj) {
		// Sections are read only when getErrno returns -1000; otherwise the grids keep their old
		// data but are still updated and resized below.
		if(rObj.getErrno() == -1000) {
			for(int i=0; i<rObj.mGuangChangs.size(); i++) {
				GuangChang guangchang = rObj.mGuangChangs.get(i);
				// Later sections of the same kind overwrite earlier ones, so the last square of
				// each view type wins.
				if(guangchang.mType.equalsIgnoreCase("adv")){
					initADV(guangchang);
				}else if(guangchang.mType.equalsIgnoreCase("square")) {
					if(guangchang.mViewType.equalsIgnoreCase("0")) {
						mTopCategorys = guangchang ;
					} else {
						mCategorys = guangchang ;
					}
				}
			}
			
			// After adopting the response's channel, later callbacks and more() act on it and the
			// placeholder is dropped.
			if(rObj.mList instanceof Channel) {
				mChannel = (Channel)rObj.mList;
				mChannel.setListener(this);
				// An empty channel leaves the previous songs in place and hides the song heading.
				if(mChannel.getList().size() > 0) {
					mSongList.clear();
					mSongAdapter.clearItem();
					mListViewHeadTitle.findViewById(R.id.vod_item_head_layout).setVisibility(View.VISIBLE);
					String title = mChannel.title;
					if(TextUtils.isEmpty(title)) {
						title = "热门专题";
						// The string resource replaces the fixed fallback; getString throws when
						// the fragment is not attached, and then the fixed text stays.
						try {
							title = getString(R.string.hot_topic);
						}catch(Exception e){}
					}
					((TextView)mFooterView.findViewById(R.id.vod_item_head_title)).setText(title);
				}else {
					mListViewHeadTitle.findViewById(R.id.vod_item_head_layout).setVisibility(View.GONE);
				}
				// Only the first five songs appear on the home page: with 8 songs end stays 5, and
				// with 3 songs it drops to 3.
				int end = 5;
				if(mChannel.getList().size() < end) {
					end = mChannel.getList().size();
				}
				mSongList.addAll(mChannel.getList().subList(0, end));
				mSongAdapter.addItem(mChannel.getList().subList(0, end));
			}
		}
		
		// Both grids are refreshed and resized after every finished home-page request.
		updateViews();
		resizeVodHeadView();
	}

	/**
	 * Gives each grid a fixed pixel height that covers all its rows plus its padding.
	 */
	private void resizeVodHeadView() {
		// 下边的
		ViewGroup.LayoutParams layout = tuijianGridView.getLayoutParams();
		int numColumns = 2;
		// Row count rounds up on 2 columns, so an odd trailing item adds a row. With 5 items, 3
		// rows are sized and verticalNum is 2, giving two 10dp gaps between three rows.
		int verticalNum = (tuijianAdapter.getCount() + numColumns - 1) / numColumns - 1;
		// Cell height is the image height plus 22dp for the title: with a 1080 screen and density
		// 3, 522 * 160 / 308 = 271.17, plus 66 gives 337.
		int itemheight = (int) ((UIUtil.getInstance().getmScreenWidth() - UIUtil.getInstance().getDensity() * 12.0F) / numColumns * ITEM_HEIGHT / ITEM_WIDTH + UIUtil.getInstance().getDensity() * 22.0F);
		// Continuing that example with 4 items: 2 rows * 337 + 1 gap * 30 = 704 pixels.
		int height = (int) (((tuijianAdapter.getCount() + numColumns - 1) / numColumns) * itemheight + verticalNum * UIUtil.getInstance().getDensity() * 10.0F);
		ULog.d(TAG, "layout.height: " + layout.height + "; count : " + tuijianAdapter.getCount() + "; verticalNum: " + verticalNum);
		// Adds the padding, because the rows alone do not include it.
		layout.height = tuijianGridView.getPaddingBottom() + height + tuijianGridView.getPaddingTop() ;
		ULog.d(TAG, "height: " + height + "; itemheight: " + itemheight + "; bootom: " + tuijianGridView.getPaddingBottom() + "; top: " + tuijianGridView.getPaddingTop());
		tuijianGridView.setLayoutParams(layout);
		
		
		// 上边的
		layout = topTuijianGridView.getLayoutParams() ;
		// The same calculation is repeated for the four-column header grid.
		numColumns = 4;
		// Square image plus 22dp for the title: a 1080 screen at density 3 gives about 151 + 66 =
		// 217.
		itemheight = (int) (UIUtil.getInstance().getmScreenWidth() * TOP_ITEM_WIDTH / SCREEN_WIDTH + UIUtil.getInstance().getDensity() * 22.0F);
		// Rows round up on the adapter's count; with no items verticalNum is -1, so a
		// negative gap is added.
		verticalNum = (topTuijianAdapter.getCount() + numColumns - 1) / numColumns - 1;
		// At most four items are ever loaded into this grid, so this is 0 or 1 row; one to three
		// items still give one row.
		height = (int) (((topTuijianAdapter.getCount() + numColumns - 1) / numColumns) * itemheight + verticalNum * UIUtil.getInstance().getDensity() * 10.0F);
		ULog.d(TAG, "layout.height: " + layout.height + "; count : " + topTuijianAdapter.getCount() + "; verticalNum: " + verticalNum);
		layout.height = topTuijianGridView.getPaddingBottom() + height + topTuijianGridView.getPaddingTop() ;
		ULog.d(TAG, "height: " + height + "; itemheight: " + itemheight + "; bootom: " + topTuijianGridView.getPaddingBottom() + "; top: " + topTuijianGridView.getPaddingTop());
		topTuijianGridView.setLayoutParams(layout);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.search_btn:
		case R.id.search_edit_text:
			// The search field and the search button both open the same search screen.
			SearchSongActivity.launch(getActivity());
			break;
		case R.id.local_song_button:
			// Passes the getmic string on to the local song screen.
			LocalSongActivity.launch(getActivity(), true, mGetMicStr);
			break;
		}
	}

	/**
	 * Shared by the channel callbacks to close the dialog and stop the spinner.
	 */
	private void comRefreshComplate() {
		dialog.dismiss();
		mRefreshListView.onRefreshComplete();
	}
	@Override
	public void onRequestStarted(RequestObj rObj) {
	}

	@Override
	public void onRequestFinished(RequestObj rObj) {
		comRefreshComplate();
		
		// An empty result keeps the current songs; otherwise the list is cleared and refilled with
		// the channel's whole list, not limited to five as on the home page.
		if(mChannel.getList().size() > 0) {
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
		// A progress callback also ends the spinner and closes the dialog.
		comRefreshComplate();
	}

	@Override
	public void onRequestCancel(RequestObj rObj) {
		comRefreshComplate();
	}

	@Override
	public void onPullDownToRefresh() {
		// Reloads every section, not only the songs; the result arrives through
		// vodHomePageListener.
		mVodGuangChangList.refresh();
	}

	@Override
	public void onPullUpToRefresh() {
		// more() loads through mChannel, whose listener is this fragment, so the result lands in
		// onRequestFinished.
		if(mChannel.hasMore) {
			mChannel.more();
		}else {
			// With nothing more to load, the spinner is ended at once so it does not keep
			// spinning.
			dialog.dismiss();
			mRefreshListView.onRefreshComplete();
		}
		
	}
}
