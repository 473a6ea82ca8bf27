/*
 * Shows a video-on-demand home page backed by a GuangChangList of type VOD_HOME_PAGE, which
 * initData loads with the use-all cache policy and each pull-down refreshes again. One shared
 * SimpleRequestListener shows the loading dialog when a request starts. On finish, failure or
 * cancel, it dismisses the dialog and ends the pull-to-refresh animation. Clicks on the search
 * views open SearchSongActivity, and the local-song button opens LocalSongActivity. Two inner
 * adapters bind each GuangChang.Item's image and title into item_top_tuijian rows, size the image
 * from the screen width, and open the tapped item through UIUtils.GuangChangItemEntry.
 */
package cn.symetix.gallavia.songstudio;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.symetix.gallavia.adapter.GuangChangADVItemAdapter;
import cn.symetix.gallavia.adapter.SongLoadingListAdapter;
import cn.symetix.gallavia.ui.UIUtils;
import cn.symetix.gonghui.R;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garretra.kshare.dialog.ProgressLoadingDialog;
import com.garretra.kshare.fragments.DefaultBaseFragment;
import com.garretra.kshare.http.KHttpRequest;
import com.garretra.kshare.requestobjs.GuangChang;
import com.garretra.kshare.requestobjs.GuangChangList;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.utils.ImageUtil;
import com.garretra.kshare.utils.UIUtil;
import com.garretra.kshare.widget.AutoSlideGallery;
import com.garretra.kshare.widget.FlowIndicator;
import com.garretra.kshare.widget.PullToRefreshBase;

import java.util.ArrayList;
import java.util.List;

public class CopyOfVodFragment extends DefaultBaseFragment implements PullToRefreshBase.OnRefreshListener2,
								View.OnClickListener {
	private static final String TAG = "VodFragment";

	private FlowIndicator indicator = null;
	
	private GuangChangList mVodGuangChangList = null ;
	private AutoSlideGallery advSlideGallery = null;
	private ScrollView mScrollView = null ;
	private int indicatorCount = 0;
	private GuangChangADVItemAdapter advItemsAdapter = null;

	private PullToRefreshScrollView mPullRefreshScrollView ;

	/**
	 * 本地歌曲
	 */
	private View localSongBtn;

	/**
	 * 立即搜索
	 */
	private TextView searchBtn;
	
	private ProgressLoadingDialog dialog = null ;
	private SongLoadingListAdapter mSongAdapter;

	private void updateViews() {
	}

	private static final float WIDTH = 320;
	private static final float HEIGHT = 80;

	/**
	 * Reference sizes for scaling: a real width is the screen width times a size over
	 * SCREEN_WIDTH, and ITEM_HEIGHT over ITEM_WIDTH gives a height-to-width ratio.
	 */
	public static final int SCREEN_WIDTH = 640;
	public static final int ITEM_WIDTH = 380;
	public static final int ITEM_HEIGHT = 160;
	public static final int TOP_ITEM_WIDTH = 90;

	public static final int ONE_ITEM_HEIGHT = 142;
	public static final int ONE_ITEM_WIDTH = 960;

	private void resizeVodHeadView() {
	}

	public static CopyOfVodFragment newInstance() {

		CopyOfVodFragment fragment = new CopyOfVodFragment();

		return fragment;
	}

	@Override
	protected int preContentView() {
		return R.layout.frag_vod_view_v6;
	}

	private void initHeadADVView(View view) {
	}

	@SuppressLint("InflateParams")
	@Override
	protected void initView(View view) {
	}

	@Override
	protected void initData() {
		mVodGuangChangList = new GuangChangList(GuangChangList.GuangChangListType.VOD_HOME_PAGE);
		mVodGuangChangList.setCachePolicy(KHttpRequest.HttpCachePolicy.Cache_Policy_UseALL);
		// The listener is set before refresh() is called, so the callbacks of this first load are
		// delivered to it.
		mVodGuangChangList.setListener(vodHomePageListener);
		mVodGuangChangList.refresh();
	}

	private SimpleRequestListener vodHomePageListener = new SimpleRequestListener(){

		@Override
		public void onRequestStarted(RequestObj rObj) {
			// The guard keeps a second start, such as a pull-down while a load is running, from
			// calling show() on a dialog already on screen.
			if(!dialog.isShowing()) {
				dialog.show();
			}
		}

		@Override
		public void onRequestFinished(RequestObj rObj) {
			// Finished, failed and cancelled requests all close the dialog and end the
			// pull-to-refresh animation.
			dialog.dismiss();
			mPullRefreshScrollView.onRefreshComplete();
		}

		@Override
		public void onRequestFailed(RequestObj rObj) {
			comRefreshComplate();
		}

		@Override
		public void onRequestCancel(RequestObj rObj) {
			comRefreshComplate();
		}
		
	};

	@Override
	public void onClick(View v) {
		// The search text field and the search button share one case, so tapping either opens the
		// search screen.
		switch (v.getId()) {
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
	 * Repeats the steps of onRequestFinished for the failed and cancelled callbacks.
	 */
	private void comRefreshComplate() {
		dialog.dismiss();
		mPullRefreshScrollView.onRefreshComplete();
	}

	@Override
	public void onPullDownToRefresh() {
		// A pull-down that arrives before initData has created the list does nothing and does not
		// start a request.
		if(mVodGuangChangList != null) {
			mVodGuangChangList.refresh();
		}
	}

	@Override
	public void onPullUpToRefresh() {
	}
		
	/**
	 * Adapter for square thumbnails with a title below. It keeps its own copy of the items, and
	 * the same object serves as the click listener, so it must be set as both adapter and
	 * item-click listener on the same list.
	 */
	private class TopTuijianAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		DisplayImageOptions options = ImageUtil.getDefaultOptionForBanner();
		
		private List<GuangChang.Item> mItems = new ArrayList<GuangChang.Item>();
		private LayoutInflater inflater;
		ImageLoader imgLoader;
		public TopTuijianAdapter(DefaultBaseFragment frg) {
			this.inflater = frg.getActivity().getLayoutInflater();
			this.imgLoader  = ImageLoader.getInstance();
		}

		
		/**
		 * An empty update keeps the previous items and sends no change notice, so a refresh that
		 * returns nothing leaves the old rows on screen; a null list throws.
		 */
		public void updateItems(List<GuangChang.Item> updateItems) {
			if(updateItems.size() > 0) {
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
			ViewHolder viewHolder = null;
			// A recycled view is reused only if it carries a holder tag; an untagged view is
			// replaced by a freshly inflated row.
			if(convertView == null || convertView.getTag() == null) {
				convertView = inflater.inflate(R.layout.item_top_tuijian, null);
				viewHolder = createViewHolder(convertView);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			// With no items, a row is still returned but its image and title are left as they
			// were.
			if(mItems.size() > 0) {
				updateView(viewHolder,position);
			}
			return convertView;
		}
		
		private void updateView(ViewHolder mViewHolder,int index){
			GuangChang.Item item = mItems.get(index);
			imgLoader.displayImage(item.image,mViewHolder.mImageView, options);
			mViewHolder.mTextView.setText(item.title);
		}
		
		private ViewHolder createViewHolder(View view) {
			ViewHolder mViewHolder = new ViewHolder();
			mViewHolder.mImageView = (ImageView)view.findViewById(R.id.tuijian_img_main);
			ViewGroup.LayoutParams params = (ViewGroup.LayoutParams)mViewHolder.mImageView.getLayoutParams();
			// The thumbnail width is TOP_ITEM_WIDTH/SCREEN_WIDTH of the screen, in integer maths.
			// For example, 1080 * 90 / 640 = 151, and the height is set equal to that, so the
			// image is 151 by 151.
			params.width = UIUtil.getInstance().getmScreenWidth()*TOP_ITEM_WIDTH/SCREEN_WIDTH;
			params.height = params.width;
			mViewHolder.mImageView.setLayoutParams(params);
			mViewHolder.mTextView = (TextView)view.findViewById(R.id.tuijian_title);
			return mViewHolder;
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int index,
				long id) {
			// The empty check guards get() against a click that arrives before any items are
			// loaded.
			if(mItems.size() <= 0) {
				return ;
			}
			GuangChang.Item item = mItems.get(index);
			UIUtils.GuangChangItemEntry(getActivity(), item, true);
		}
		
		class ViewHolder { 
			public ImageView mImageView ; 
			public TextView mTextView ; 
		}
		
	}	
	
	/**
	 * Works like TopTuijianAdapter but sizes images for two columns. It also records every row it
	 * inflates in mViews.
	 */
	private class TuijianAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		DisplayImageOptions options = ImageUtil.getDefaultOptionForBanner();
		
		private List<View> mViews = new ArrayList<View>();
		private List<GuangChang.Item> mItems = new ArrayList<GuangChang.Item>();
		private LayoutInflater inflater;
		ImageLoader imgLoader;
		public TuijianAdapter(DefaultBaseFragment frg) {
			this.inflater = frg.getActivity().getLayoutInflater();
			this.imgLoader  = ImageLoader.getInstance();
		}

		public void updateItems(List<GuangChang.Item> updateItems) {
			if(updateItems.size() > 0) {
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
			ViewHolder viewHolder = null;
			if(convertView == null || convertView.getTag() == null) {
				convertView = inflater.inflate(R.layout.item_top_tuijian, null);
				viewHolder = createViewHolder(convertView);
				convertView.setTag(viewHolder);
				// Only newly inflated rows are appended; recycled rows are not added again, so
				// mViews grows to the number of distinct row views created.
				mViews.add(convertView);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			if(mItems.size() > 0) {
				updateView(viewHolder,position);
			}
			return convertView;
		}
		
		private void updateView(ViewHolder mViewHolder,int index){
			GuangChang.Item item = mItems.get(index);
			imgLoader.displayImage(item.image,mViewHolder.mImageView, options);
			mViewHolder.mTextView.setText(item.title);
		}
		
		private ViewHolder createViewHolder(View view) {
			ViewHolder mViewHolder = new ViewHolder();
			mViewHolder.mImageView = (ImageView)view.findViewById(R.id.tuijian_img_main);
			ViewGroup.LayoutParams params = (ViewGroup.LayoutParams)mViewHolder.mImageView.getLayoutParams();
			// The width is half of the screen after taking 12 dp off. For example, with a 1080 px
			// screen at density 3: (1080 - 36) / 2 = 522, and the height is 522 * 160 / 380 = 219.
			params.width = (int)((UIUtil.getInstance().getmScreenWidth()-UIUtil.getInstance().getDensity()*12.0F)/2.0F);
			params.height = params.width*ITEM_HEIGHT/ITEM_WIDTH;
			mViewHolder.mImageView.setLayoutParams(params);
			mViewHolder.mTextView = (TextView)view.findViewById(R.id.tuijian_title);
			return mViewHolder;
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int index,
				long id) {
			if(mItems.size() <= 0) {
				return ;
			}
			GuangChang.Item item = mItems.get(index);
			UIUtils.GuangChangItemEntry(getActivity(), item, true);
		}
		
		class ViewHolder { 
			public ImageView mImageView ; 
			public TextView mTextView ; 
		}
		
	}
	
	private class GalleryOnItemSelectedListener implements
			AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {

			// The indicator follows the gallery position while the banner adapter has items and
			// falls back to 0 when it is empty.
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
