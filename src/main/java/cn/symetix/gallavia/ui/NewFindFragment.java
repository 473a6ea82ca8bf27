/*
 * Builds a discovery screen as a pull-to-refresh list whose content lives in four header views and
 * one footer: an auto-sliding banner with a page indicator, two horizontal strips, a three-slot
 * panel and a two-column grid. onCreateView inflates the layout once and keeps it across view
 * recreations, and initData runs 300 ms later to attach the adapters and start a cached
 * GuangChangList refresh. The request listener shows a progress dialog, and updateVodHome routes
 * each returned section by its type key to the matching header or footer. resizeVodHeadView then
 * sets the grid and panel heights from the screen width. A pull-down gesture re-runs the same
 * request, and onClick handles the back button and the three panel slots.
 */
package cn.symetix.gallavia.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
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
import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garretra.kshare.dialog.ProgressLoadingDialog;
import com.garretra.kshare.http.KHttpRequest;
import com.garretra.kshare.requestobjs.Channel;
import com.garretra.kshare.requestobjs.GuangChang;
import com.garretra.kshare.requestobjs.GuangChangList;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.utils.ImageUtil;
import com.garretra.kshare.utils.UIUtil;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.AutoSlideGallery;
import com.garretra.kshare.widget.FlowIndicator;
import com.garretra.kshare.widget.HorizontalListView;
import com.garretra.kshare.widget.PullToRefreshBase;
import com.garretra.kshare.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class NewFindFragment extends BaseFragmentTab implements PullToRefreshBase.OnRefreshListener2, View.OnClickListener {
	
	/**
	 * Set on every onCreateView call; initView uses it to inflate the headers and footer, so it
	 * must be set before initView runs.
	 */
	private LayoutInflater inflater;
	
	/**
	 * Headers 1 to 4 are added to the list in that order, so they stack top to bottom; the footer
	 * sits below the list rows.
	 */
	private View mRootview, mHeadView1,mHeadView2,mHeadView3,mHeadView4, mFooterView;
	private PullToRefreshListView mRefreshListView;
	private ListView mListView;
	
	private SongLoadingListAdapter mSongAdapter;
	
	private static final String TAG = "VodFragment";
	/**
	 * Created in initView and shown or dismissed only by the request listener, which is attached
	 * later in initData.
	 */
	private ProgressLoadingDialog dialog;
	
	// banner advs gallery
	private View mHeadBannerLayout = null;
	/**
	 * Null until initData runs; onPullDownToRefresh checks for that case.
	 */
	private GuangChangList mVodGuangChangList = null;
	private AutoSlideGallery advSlideGallery = null;
	private FlowIndicator indicator;
	/**
	 * Number of banner pages; it stays 0 until initADV receives an events section with items.
	 */
	private int indicatorCount = 0 ;
	private GuangChangADVItemAdapter advItemsAdapter = null;
	
	//top tuijian gridview
	private HorizontalListView tuijianListView2,tuijianListView3;
	private TopTuijianAdapter topTuijianAdapter,topTuijianAdapter3;
	
	//foot tuijian gridview
	private GridView  footTuijianGridView;
	private TuijianAdapter footTuijianAdapter;
	
	/**
	 * ITEM_WIDTH and ITEM_HEIGHT give the grid image aspect ratio, so height = width × 213 / 462.
	 */
	public static final int ITEM_WIDTH  = 462;
	public static final int ITEM_HEIGHT = 213;
	
	/**
	 * Paired with ITEM_HEIGHT in resizeJiazuListView to turn a third of the screen width into the
	 * panel height.
	 */
	public static final int TUIJIAN_ITEM_WIDTH  = 306;
	public static final int TUIJIAN_ITEM_HEIGHT = ITEM_HEIGHT;
	
	/**
	 * Banner item size handed to the banner adapter.
	 */
	private final static float WIDTH = 320;
	private final static float HEIGHT = 147;
	
	public static NewFindFragment newInstance(){
		NewFindFragment f = new NewFindFragment();
		return f;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		// The root is inflated and set up only once; a later call reuses it so loaded data
		// survives, after detaching it from any old parent, because a view can belong to only one
		// parent.
		if(mRootview == null) {
			mRootview = inflater.inflate(R.layout.frag_discover_view, parent, false);
			initView(mRootview);
			delayIninData();
		} else {
			ViewGroup root = (ViewGroup)(mRootview.getParent());
			if(root != null && root != parent) {
				root.removeView(mRootview);
			}
		}
		
		return mRootview;
	}
	
	private void delayIninData(){
		// The Handler binds to the looper of the thread calling onCreateView, the main thread, so
		// initData runs on the UI thread after the 300 ms delay.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				initData();
				
			}
		}, 300);
		
	}

	/**
	 * Drives the progress dialog and the pull-to-refresh indicator for both the first load and
	 * every pull-down refresh.
	 */
	private SimpleRequestListener vodHomePageListener = new SimpleRequestListener() {

		@Override
		public void onRequestStarted(RequestObj rObj) {
			// The guard avoids a second show() when a request starts while the dialog is already
			// visible.
			if(!dialog.isShowing()) {
				dialog.show();
			}
		}

		@Override
		public void onRequestFinished(RequestObj rObj) {
			dialog.dismiss();
			// Ends the refresh spinner that was started by setRefreshing in initData or by the
			// pull gesture.
			mRefreshListView.onRefreshComplete();
			// The list is updated only on success. Failure and cancel close the dialog, end the
			// refresh and keep what is already on screen.
			updateVodHome((GuangChangList)rObj);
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
	
	@SuppressLint("InflateParams")
	protected void initView(View view) {
		TextView headTitle= (TextView)view.findViewById(R.id.head_title);
		// Fixed screen title.
		headTitle.setText("发现");
		
		view.findViewById(R.id.head_back).setOnClickListener(this);
		mHeadView1 = inflater.inflate(R.layout.frag_discover_head1, null);
		mHeadView2 = inflater.inflate(R.layout.frag_discover_head2, null);
		// This uses the same layout as mHeadView2, so each header is searched separately to reach
		// its own strip and title view.
		mHeadView3 = inflater.inflate(R.layout.frag_discover_head2, null);
		mHeadView4 = inflater.inflate(R.layout.frag_discover_head3, null);
		
		initHeadADVView(mHeadView1);
		
		tuijianListView2 = ((HorizontalListView)mHeadView2.findViewById(R.id.vod_gridview_tuijian));
		
		tuijianListView3 = ((HorizontalListView)mHeadView3.findViewById(R.id.vod_gridview_tuijian));
		
		mFooterView = inflater.inflate(R.layout.frag_discover_foot, null);
		footTuijianGridView = ((GridView)mFooterView.findViewById(R.id.vod_gridview_tuijian));
		
		mRefreshListView = (PullToRefreshListView)view.findViewById(R.id.public_items_listview);
		mRefreshListView.setOnRefreshListener(this);
		// Only pull-down is enabled, so onPullUpToRefresh is never expected to fire.
		mRefreshListView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
		mListView = mRefreshListView.getRefreshableView();
		mListView.addHeaderView(mHeadView1);
		mListView.addHeaderView(mHeadView2);
		mListView.addHeaderView(mHeadView3);
		mListView.addHeaderView(mHeadView4);
		mListView.addFooterView(mFooterView);
		dialog = new ProgressLoadingDialog(getActivity(), "loading...");
	}
	
	/**
	 * Needs initView to have run, because it reads the strips, the grid and the list view created
	 * there.
	 */
	protected void initData() {
		topTuijianAdapter = new TopTuijianAdapter(this);
		
		tuijianListView2.setAdapter(topTuijianAdapter);
		tuijianListView2.setOnItemClickListener(topTuijianAdapter);
		
		topTuijianAdapter3 = new TopTuijianAdapter(this);
		
		tuijianListView3.setAdapter(topTuijianAdapter3);
		tuijianListView3.setOnItemClickListener(topTuijianAdapter3);
		
		//set footview 
		footTuijianAdapter = new TuijianAdapter(this);
		
		footTuijianGridView.setAdapter(footTuijianAdapter);
		
		footTuijianGridView.setOnItemClickListener(footTuijianAdapter);
		
		// The headers and footer were added in initView before this setAdapter call, which older
		// platform versions require.
		mSongAdapter = new SongLoadingListAdapter(getActivity(),Channel.ChannelType.Search);
		mListView.setAdapter(mSongAdapter);

		mVodGuangChangList = new GuangChangList(GuangChangList.GuangChangListType.COMMON_DISCOVERY);
		mVodGuangChangList.setCachePolicy(KHttpRequest.HttpCachePolicy.Cache_Policy_UseALL);
		// The listener is attached before refresh() so that the start callback can show the
		// dialog.
		mVodGuangChangList.setListener(vodHomePageListener);
		// Shows the refresh indicator during the first load; every listener outcome ends it.
		mRefreshListView.setRefreshing(true);
		mVodGuangChangList.refresh();
	}
	
	/**
	 * The banner stays hidden and the indicator starts at 0 pages until initADV gets a non-empty
	 * events section.
	 */
	private void initHeadADVView(View view) {
		mHeadBannerLayout = view.findViewById(R.id.headbanner_top_layout);
		mHeadBannerLayout.setVisibility(View.GONE);
		advSlideGallery = (AutoSlideGallery)view.findViewById(R.id.advs_gallery);
		indicator = (FlowIndicator)view.findViewById(R.id.advs_pos_fi);
		indicator.setCount(indicatorCount);
		advItemsAdapter = new GuangChangADVItemAdapter(getActivity(), WIDTH, HEIGHT);
		advItemsAdapter.showTitle = true;
		advSlideGallery.setAdapter(advItemsAdapter);
		advSlideGallery.setOnItemClickListener(advItemsAdapter);
		advSlideGallery.setOnItemSelectedListener(new GalleryOnItemSelectedListener());
	}
	
	/**
	 * A null or empty section hides the banner but leaves the old items in the adapter. One item
	 * turns auto-slide off and hides the indicator. For example, 3 items turn auto-slide on and
	 * show a 3-dot indicator.
	 */
	private void initADV(GuangChang adv) {
		
		if(adv == null || adv.itemList.size() == 0) {
			mHeadBannerLayout.setVisibility(View.GONE);
			return ;
		}
		if(adv.itemList.size() == 1){
			advSlideGallery.setAutoSlide(false);
		} else{
			advSlideGallery.setAutoSlide(true);
		}
		advSlideGallery.cancelAutoSlide();
		advSlideGallery.startAutoSlide();
		mHeadBannerLayout.setVisibility(View.VISIBLE);
		// The items are replaced rather than appended, so repeated refreshes do not duplicate
		// banner pages.
		advItemsAdapter.clearItem();
		advItemsAdapter.addItem(adv.itemList);
		indicatorCount = adv.itemList.size();
		if(indicatorCount == 1){
			indicator.setVisibility(View.GONE);
		}else{
			indicator.setVisibility(View.VISIBLE);
		}
		
		indicator.setCount(indicatorCount);
	}
	
	/**
	 * Sections are handled only when errno is -1000; any other code goes straight to the resize.
	 * Type keys are matched case-insensitively, unknown types are ignored, and a type that appears
	 * twice is applied twice, so the later section wins.
	 */
	private void updateVodHome(GuangChangList rObj) {
		if(rObj.getErrno() == -1000) {
			for (int i = 0; i < rObj.mGuangChangs.size(); i++) {
				GuangChang guangchang = rObj.mGuangChangs.get(i);
				if (guangchang.mType.equalsIgnoreCase(DiscoveryItemsKey.Items_events.getKey())) {
					initADV(guangchang);
				}else if (guangchang.mType.equalsIgnoreCase(DiscoveryItemsKey.Items_celebrities.getKey())) {
					((TextView)mHeadView2.findViewById(R.id.vod_item_head_title)).setText(guangchang.mTitle);
					// updateItems ignores an empty list, so an empty section keeps the strip's
					// previous items while the title still changes.
					topTuijianAdapter.updateItems(guangchang.itemList);
					topTuijianAdapter.notifyDataSetChanged();
				}else if (guangchang.mType.equalsIgnoreCase(DiscoveryItemsKey.Items_favorites.getKey())) {
					
					((TextView)mHeadView3.findViewById(R.id.vod_item_head_title)).setText(guangchang.mTitle);
					
					topTuijianAdapter3.updateItems(guangchang.itemList);
					topTuijianAdapter3.notifyDataSetChanged();
				}else if (guangchang.mType.equalsIgnoreCase(DiscoveryItemsKey.Items_families.getKey())) {
					
					((TextView)mHeadView4.findViewById(R.id.vod_item_head_title)).setText(guangchang.mTitle);
					
					// The panel is filled only from a list of at least three items.
					updateJiazuList(guangchang.itemList);
					
				}else if (guangchang.mType.equalsIgnoreCase(DiscoveryItemsKey.Items_boards.getKey())) {
					
					String title = guangchang.mTitle;
					
					// The fallback title is used when the section title is null or empty.
					if(TextUtils.isEmpty(title)){
						title = "排行榜";
					}
					((TextView)mFooterView.findViewById(R.id.vod_item_head_title)).setText(title);
					footTuijianAdapter.updateItems(guangchang.itemList);
					footTuijianAdapter.notifyDataSetChanged();
				}
			}
		}
		
		// The resize runs for every errno, so the grid height always follows the adapter's current
		// item count.
		resizeVodHeadView();
	}
	
	/**
	 * With fewer than three items nothing changes and the slots keep their earlier content; items
	 * after the third are ignored.
	 */
	private void updateJiazuList(List<GuangChang.Item> itemList) {
		if(itemList.size() >= 3){
			updateJiazuView(itemList.get(0),
					((ImageView)mHeadView4.findViewById(R.id.tuijian_img_main)),
					((TextView)mHeadView4.findViewById(R.id.tuijian_title)),
					mHeadView4.findViewById(R.id.tuijian_img_layout));
			updateJiazuView(itemList.get(1),
					((ImageView)mHeadView4.findViewById(R.id.tuijian_img_main2)),
					((TextView)mHeadView4.findViewById(R.id.tuijian_title2)),
					mHeadView4.findViewById(R.id.tuijian_img_layout2));
			updateJiazuView(itemList.get(2),
					((ImageView)mHeadView4.findViewById(R.id.tuijian_img_main3)),
					((TextView)mHeadView4.findViewById(R.id.tuijian_title3)),
					mHeadView4.findViewById(R.id.tuijian_img_layout3));
		}
	}
	private void updateJiazuView(GuangChang.Item item,ImageView imageview,TextView titleview,View layout){
		ImageLoader.getInstance().displayImage(item.image,imageview, ImageUtil.getDefaultOptionForBanner());
		titleview.setText(item.title);
		// The item is stored as the tag so onClick can open it; the fragment itself listens for
		// the click.
		layout.setTag(item);
		layout.setOnClickListener(this);
	}
	
	/**
	 * The grid sits inside a list footer, so its full height is set explicitly here instead of
	 * being left to the grid to measure.
	 */
	private void resizeVodHeadView() {
		ViewGroup.LayoutParams layout = footTuijianGridView.getLayoutParams();
		
		// Two columns, matching the half-screen item width set in TuijianAdapter.createViewHolder.
		int numColumns = 2;
		int verticalNum = (footTuijianAdapter.getCount() / numColumns);
		verticalNum --;
		
		// Row height is the item width scaled by 213/462 plus 12·density for spacing. For example,
		// a 1080 px screen at density 3 gives (1080 − 36) / 2 × 213 / 462 + 36 ≈ 276 px.
		int itemheight = (int)((UIUtil.getInstance().getmScreenWidth() - UIUtil.getInstance().getDensity()*12) / numColumns * ITEM_HEIGHT / ITEM_WIDTH + UIUtil.getInstance().getDensity()*12);
		
		// The row count is rounded up, so an incomplete last row also gets height. Example: 5
		// items give 3 rows.
		int height = itemheight * ( (footTuijianAdapter.getCount() + numColumns - 1) / numColumns);
		ULog.d(TAG,"layout.height: " + layout.height + "; count : " + footTuijianAdapter.getCount() + "; verticalNum: " + verticalNum);
		// Padding is added so the last row is not clipped by the grid's own top and bottom
		// padding.
		layout.height = height + footTuijianGridView.getPaddingBottom() + footTuijianGridView.getPaddingTop();
		ULog.d(TAG,"height: " + height +"; itemheight: " + itemheight +"; bootom: " + footTuijianGridView.getPaddingBottom() + "; top: " + footTuijianGridView.getPaddingTop() );
		footTuijianGridView.setLayoutParams(layout);
		
		resizeJiazuListView(mHeadView4.findViewById(R.id.tuijian_img_jiazu_list));
		
	}
	/**
	 * Only the height is set, to a third of (screen width − 5·density) scaled by 213/306. For
	 * example, 1080 px at density 3 gives 1065 / 3 × 213 / 306 ≈ 247 px.
	 */
	private void resizeJiazuListView(View view){
		ViewGroup.LayoutParams layout = view.getLayoutParams();
		int numColumns = 3;
		int width = (int)((UIUtil.getInstance().getmScreenWidth() - UIUtil.getInstance().getDensity()*5) / numColumns * ITEM_HEIGHT / TUIJIAN_ITEM_WIDTH);
		
		layout.height = width;
		
		view.setLayoutParams(layout);
	}

	@Override
	public void onPullDownToRefresh() {
		// A pull that arrives before initData has created the request only closes the indicator.
		if (mVodGuangChangList == null) {
			mRefreshListView.onRefreshComplete();
			return;
		}
		mVodGuangChangList.refresh();
	}

	@Override
	public void onPullUpToRefresh() {
	}
	
	/**
	 * Backs the footer grid. Each image is half the screen width less margins, its height follows
	 * the 462:213 ratio, and the title view is hidden.
	 */
	private class TuijianAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

		DisplayImageOptions options = ImageUtil.getDefaultOptionForBanner();
		
		private List<View> mViews = new ArrayList<View>();
		private List<GuangChang.Item> mItems = new ArrayList<GuangChang.Item>();

		private LayoutInflater inflater;
		ImageLoader imgLoader;

		public TuijianAdapter(Fragment fragment) {
			inflater = fragment.getActivity().getLayoutInflater();
			imgLoader = ImageLoader.getInstance();
		}

		/**
		 * An empty list is ignored and keeps the previous items. A non-empty one replaces the
		 * contents and is copied into the adapter's own list.
		 */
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// A recycled view is reused only if it carries a holder tag; otherwise a fresh row is
			// inflated and tagged.
			if ((convertView != null) && (convertView.getTag() != null)) {
				viewHolder = (ViewHolder) convertView.getTag();
			} else {
				convertView = inflater.inflate(R.layout.item_top_tuijian, null);
				viewHolder = createViewHolder(convertView);
				convertView.setTag(viewHolder);
				mViews.add(convertView);
			}
			// With no items there is nothing to bind, so the bare inflated row is returned.
			if (mItems.size() > 0) {
				updateView(viewHolder, position);
			}
			return convertView;
		}

		private void updateView(ViewHolder viewHolder, int position) {
			GuangChang.Item item = mItems.get(position);
			imgLoader.displayImage(item.image, viewHolder.mImageView,options);
			viewHolder.mTextView.setVisibility(View.GONE);
		}

		private ViewHolder createViewHolder(View convertView) {
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.mImageView = (ImageView) convertView
					.findViewById(R.id.tuijian_img_main);
			
			ViewGroup.LayoutParams params = viewHolder.mImageView.getLayoutParams();
			// For example, a 1080 px screen at density 3 gives width (1080 − 36) / 2 = 522 and
			// height 522 × 213 / 462 = 240 in integer math.
			params.width  = (int) ((UIUtil.getInstance().getmScreenWidth() - UIUtil.getInstance().getDensity()*12) / 2);
			params.height = params.width * ITEM_HEIGHT / ITEM_WIDTH;
			viewHolder.mImageView.setLayoutParams(params);
			
			viewHolder.mTextView = (TextView) convertView
					.findViewById(R.id.tuijian_title);
			return viewHolder;
		}

		class ViewHolder {
			public ImageView mImageView;
			public TextView mTextView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Positions come from the same list that getCount reports, so a click maps straight to
			// an item.
			if (mItems.size() > 0) {
				GuangChang.Item item = mItems.get(position);
				UIUtils.GuangChangItemEntry(getActivity(), item, true);
			}
		}

	}
	
	/**
	 * Backs each horizontal strip. With the families key as type, rows show a banner-style image
	 * and no badge. With any other type, rows show an oval image and load the item icon into the
	 * auth view.
	 */
	private class TopTuijianAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

		DisplayImageOptions options = ImageUtil.getOvalDefaultOption();
		DisplayImageOptions options2 = ImageUtil.getDefaultOptionForBanner();
		public String type = "";
		private List<GuangChang.Item> mItems = new ArrayList<GuangChang.Item>();
		

		private LayoutInflater inflater;
		ImageLoader imgLoader;

		public TopTuijianAdapter(Fragment fragment) {
			inflater = fragment.getActivity().getLayoutInflater();
			imgLoader = ImageLoader.getInstance();
		}

		/**
		 * The same rule applies here: an empty update keeps the old items, and a non-empty one
		 * replaces them.
		 */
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if ((convertView != null) && (convertView.getTag() != null)) {
				viewHolder = (ViewHolder) convertView.getTag();
			} else {
				convertView = inflater.inflate(R.layout.item_discover_tuijian, null);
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
			// The type check must agree with createViewHolder, because auth is looked up only for
			// non-family types.
			if(DiscoveryItemsKey.Items_families.getKey().equalsIgnoreCase(type)){
				imgLoader.displayImage(item.image, viewHolder.mImageView,options2);
			}else{
				imgLoader.displayImage(item.image, viewHolder.mImageView,options);
				imgLoader.displayImage(item.icon, viewHolder.auth);
			}
			viewHolder.mTextView.setText(item.title);
		}

		private ViewHolder createViewHolder(View convertView) {
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.mImageView = (ImageView) convertView.findViewById(R.id.tuijian_img_main);
			// auth is looked up only when updateView will load an icon into it, that is, for
			// non-family types.
			if(!DiscoveryItemsKey.Items_families.getKey().equalsIgnoreCase(type)){
				viewHolder.auth = (ImageView) convertView.findViewById(R.id.useritem_img_auth);
			}
			viewHolder.mTextView = (TextView) convertView.findViewById(R.id.tuijian_title);
			return viewHolder;
		}

		class ViewHolder {
			public ImageView mImageView,auth;
			public TextView mTextView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (mItems.size() > 0) {
				GuangChang.Item item = mItems.get(position);
				UIUtils.GuangChangItemEntry(getActivity(), item, true);
			}
		}

	}

	/**
	 * The three panel slots share one case because updateJiazuView stores each slot's item as its
	 * tag.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.head_back:
			// The back button closes the whole hosting activity, not just this fragment.
			getActivity().finish();
			break;
		case R.id.tuijian_img_layout:
		case R.id.tuijian_img_layout2:
		case R.id.tuijian_img_layout3:
			UIUtils.GuangChangItemEntry(getActivity(), (GuangChang.Item) v.getTag(), true);
			break;
		default:
			break;
		}
	}
	/**
	 * Keeps the indicator dot in step with the banner page in view, and resets it to 0 while the
	 * banner adapter is empty.
	 */
	private class GalleryOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			if (advItemsAdapter.getCount() != 0) {
				indicator.setSeletion(position);
			} else {
				indicator.setSeletion(0);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}
}
