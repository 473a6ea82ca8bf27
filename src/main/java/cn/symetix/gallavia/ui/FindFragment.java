/*
 * Builds a tab screen with a fixed header of search and entry buttons above a pull-to-refresh list
 * of hot program items. onCreateView inflates the layout, wires the header and list in initView,
 * then starts the first load in initData; a pull-down reloads the same GuangChangList request. The
 * shared listener ends the refresh indicator on finish, failure or cancel, and on success hands
 * the result to updateHotPrgram. That method fills the adapter from the first group's items and
 * shows or hides the header's section title. Item taps go to the adapter, which shifts the list
 * position by its offset before looking up the item.
 */
package cn.symetix.gallavia.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.symetix.gallavia.room.farmily.FarmilyRoomActivity;
import cn.symetix.gallavia.share.OnekeyShare;
import cn.symetix.gallavia.share.ShareObject;
import cn.symetix.gallavia.square.GuangChangActivity;
import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.garretra.kshare.Session;
import com.garretra.kshare.adapter.ArrayListAdapter;
import com.garretra.kshare.requestobjs.GuangChang.Item;
import com.garretra.kshare.requestobjs.GuangChangList;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.requestobjs.ThirdConfig;
import com.garretra.kshare.requestobjs.ThirdConfig.ThirdInfoType;
import com.garretra.kshare.requestobjs.ThirdConfig.ThirdType;
import com.garretra.kshare.utils.ImageUtil;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.UIUtil;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.PullToRefreshBase.Mode;
import com.garretra.kshare.widget.PullToRefreshBase.OnRefreshListener2;
import com.garretra.kshare.widget.PullToRefreshListView;

import java.util.List;

@SuppressLint("InflateParams")
public class FindFragment extends BaseFragmentTab implements OnClickListener, OnRefreshListener2 {
	/**
	 * These two form a ratio: each header icon is sized to 90/640 of the real screen width in
	 * initViewLayout.
	 */
	public static final int TOP_ITEM_WIDTH = 90;
	public static final int SCREEN_WIDTH = 640;
	
	private View mHeadView;
	private PullToRefreshListView mRefreshListView;
	private ListView mListView;
	private HotProgramAdapter mAdapter = null;
	private GuangChangList mHotProgram = null;
	
	/**
	 * Receives results of the hot program request; onRefreshComplete is called in each of the
	 * three callbacks so the pull-down indicator is cleared whatever the outcome.
	 */
	private SimpleRequestListener hotProgramListen = new SimpleRequestListener() {
		@Override
		public void onRequestFinished(RequestObj rObj) {
			mRefreshListView.onRefreshComplete();
			// Only a GuangChangList result is applied; any other request object just ends the
			// refresh.
			if(rObj instanceof GuangChangList){
				GuangChangList hot = (GuangChangList)rObj;
				updateHotPrgram(hot);
			}
		}
		@Override
		public void onRequestFailed(RequestObj rObj) {
			mRefreshListView.onRefreshComplete();
		}
		@Override
		public void onRequestCancel(RequestObj rObj) {
			mRefreshListView.onRefreshComplete();
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflating with a null parent means the root's XML layout params are not applied; the
		// class-level SuppressLint covers this.
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.activity_simple_pulllist, null);
		// initView runs first so mRefreshListView and mAdapter exist before the request started in
		// initData can report back through hotProgramListen.
		initView(rootView);
		initData();
		return rootView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.find_people:
			SearchCommonActivity.launch(getActivity(), SearchCommonActivity.SearchType.People);
			break;
		case R.id.find_room:
			SearchCommonActivity.launch(getActivity(), SearchCommonActivity.SearchType.Room);
			break;
		case R.id.find_farmilys:
			SearchCommonActivity.launch(getActivity(), SearchCommonActivity.SearchType.Farmily);
			break;
		case R.id.find_invite:
			// Anonymous accounts get a login prompt instead of the invite share.
			if(Session.getCurrentAccount().isAnonymous()){
				KShareUtil.tipLoginDialog(getActivity());
			}else{
				ThirdConfig.ThirdInfo info = ThirdConfig.getThirdInfo(ThirdType.SINA, ThirdInfoType.InviteFriends);
				// Without a SINA invite config the tap does nothing.
				if (info != null) {
					ShareObject mShareObject = new ShareObject();
					mShareObject.mType = ThirdType.SINA;
					mShareObject.mInfoType = ThirdInfoType.InviteFriends;
					mShareObject.shareTitle = "邀请好友";
					mShareObject.shareUrl = info.url;
					mShareObject.picUrl = info.imgurl;
					mShareObject.shareNikeName = Session.getCurrentAccount().nickname;
					mShareObject.shareContent = info.msg;
					OnekeyShare mOnekeyShare = new OnekeyShare(mShareObject, getActivity());
					mOnekeyShare.show();
				}
			}
			break;
		case R.id.find_enter_farmily:
			FarmilyRoomActivity.launch(getActivity());
			break;
		case R.id.find_enter_ranking:
			GuangChangActivity.launch(getActivity());
			break;
		}
	}

	private void initViewLayout(View view){
		if(view != null){
			LayoutParams params = view.getLayoutParams();
			// Multiplying before dividing keeps integer precision: a 1080 px screen gives 1080 *
			// 90 / 640 = 151 px. The height is set to the same value, so the icon is square.
			params.width = UIUtil.getInstance().getmScreenWidth() * TOP_ITEM_WIDTH / SCREEN_WIDTH;
			params.height = params.width;
			view.setLayoutParams(params);
		}
	}
	
	private void initView(View parent) {
		TextView head = (TextView)parent.findViewById(R.id.head_title);
		head.setText("发现");
		parent.findViewById(R.id.head_back).setVisibility(View.GONE);
		
		// The header has no parent here because the ListView adopts it through addHeaderView
		// below.
		mHeadView = LayoutInflater.from(getActivity()).inflate(R.layout.view_find_headview, null);
		initHeadLayoutView(mHeadView);
		// The section title stays hidden until a load returns items.
		initMoreProgramTitle(false);
		
		mRefreshListView = (PullToRefreshListView) parent.findViewById(R.id.public_items_listview);
		mRefreshListView.setOnRefreshListener(this);
		// Only pull-down is enabled; onPullUpToRefresh just closes the indicator.
		mRefreshListView.setMode(Mode.PULL_DOWN_TO_REFRESH);
		mListView = mRefreshListView.getRefreshableView();
		mListView.setDividerHeight(0);
		// addHeaderView is called before setAdapter, which older Android versions require.
		mListView.addHeaderView(mHeadView);
		mAdapter = new HotProgramAdapter(getActivity());
		// onItemClick subtracts this offset, so list position 2 maps to adapter item 0, and
		// positions 0 and 1 become negative and are ignored.
		mAdapter.setOffset(2);
		mListView.setAdapter(mAdapter);
		// The adapter also handles item taps, so it needs the offset set above.
		mListView.setOnItemClickListener(mAdapter);
	}
	
	private void initMoreProgramTitle(boolean show){
		if(show){
			mHeadView.findViewById(R.id.find_more_program_head).setVisibility(View.VISIBLE);
		}else{
			mHeadView.findViewById(R.id.find_more_program_head).setVisibility(View.GONE);
		}
	}
	
	protected void initHeadLayoutView(View headView) {

		headView.findViewById(R.id.find_people).setOnClickListener(this);
		headView.findViewById(R.id.find_room).setOnClickListener(this);
		headView.findViewById(R.id.find_farmilys).setOnClickListener(this);
		headView.findViewById(R.id.find_invite).setOnClickListener(this);
		headView.findViewById(R.id.find_enter_farmily).setOnClickListener(this);
		headView.findViewById(R.id.find_enter_ranking).setOnClickListener(this);
		
		initViewLayout(headView.findViewById(R.id.find_people_img));
		initViewLayout(headView.findViewById(R.id.find_room_img));
		initViewLayout(headView.findViewById(R.id.find_farmilys_img));
		initViewLayout(headView.findViewById(R.id.find_invite_img));
	}
	
	private void updateHotPrgram(GuangChangList hot){
		List<Item> hotitems = null;
		// Only the first group's items are shown; a null or empty group list leaves hotitems null.
		if(hot != null && hot.mGuangChangs != null && hot.mGuangChangs.size() > 0){
			hotitems = hot.mGuangChangs.get(0).itemList;
		}
			
		// On an empty result the adapter keeps its previous items and only the section title is
		// hidden.
		if(hotitems != null && hotitems.size() != 0){
			initMoreProgramTitle(true);
			// Clearing first makes a refresh replace the list instead of appending to it.
			mAdapter.clearItem();
			mAdapter.addItem(hotitems);
		} else {
			initMoreProgramTitle(false);
		}
	}
	
	private void initData() {
		mHotProgram = new GuangChangList(GuangChangList.GuangChangListType.HOT_PROGRAM);
		mHotProgram.setListener(hotProgramListen);
		mHotProgram.refresh();
	}

	@Override
	public void onPullDownToRefresh() {
		// Reuses the same request object, whose result arrives at hotProgramListen.
		if(mHotProgram != null)
			mHotProgram.refresh();
	}

	@Override
	public void onPullUpToRefresh() {
		// Pull-up is not enabled by the mode, so this only ends the indicator if it is ever
		// triggered.
		mRefreshListView.onRefreshComplete();
	}
	
	private static class HotProgramAdapter extends ArrayListAdapter<Item> implements OnItemClickListener {
		/**
		 * Banner images keep a 612:280 width-to-height ratio (see createViewHolder).
		 */
		private static final int ItemHeight = 280;
		private static final int ItemWidth = 612;
		
		DisplayImageOptions options = ImageUtil.getDefaultOptionForBanner();
		ImageLoader imgLoader = ImageLoader.getInstance();
		
		
		public HotProgramAdapter(Activity context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Item item = (Item) getItem(position);
			// For a null item the convertView is returned as given, which may be null.
			if(null != item)
			{
				ViewHolder viewHolder;
				// A recycled view without a tag is treated as unusable and a fresh row is
				// inflated.
				if(convertView == null || convertView.getTag() == null){
					convertView = LayoutInflater.from(mContext).inflate(R.layout.hot_program_item, null);
					viewHolder = createViewHolder(convertView);
					convertView.setTag(viewHolder);
					
				}else{
					viewHolder = (ViewHolder) convertView.getTag();
				}
				// Restores default visibility, since a recycled row may last have been a "more"
				// row.
				initViewHolder(viewHolder);
				
				// view type "7" is shown as a "more" link row
				if(item.view_type.equalsIgnoreCase("7")){
					viewHolder.mItemLayout.setVisibility(View.GONE);
					viewHolder.mItemMore.setVisibility(View.VISIBLE);
					viewHolder.mItemMore.setText(item.title + " >>");
				}else{
					// Ordinary rows show title, optional subtitle and banner image.
					viewHolder.mItemTitle.setText(item.title);
					// An empty or null subtitle hides the time line entirely.
					if(TextUtils.isEmpty(item.subTitle)){
						viewHolder.mItemTime.setVisibility(View.GONE);
					} else {
						viewHolder.mItemTime.setVisibility(View.VISIBLE);
						viewHolder.mItemTime.setText(item.subTitle + " >>");
					}
					// The image loads asynchronously with the banner display options; recycled
					// rows get the new URL each bind.
					imgLoader.displayImage(item.image, viewHolder.mItemPic, options);
				}
			}
			return convertView;
		}
		
		private void initViewHolder(ViewHolder ViewHolder){
			ViewHolder.mItemLayout.setVisibility(View.VISIBLE);
			ViewHolder.mItemMore.setVisibility(View.GONE);
		}
		
		private ViewHolder createViewHolder(View convertView){
			ViewHolder ViewHolder = new ViewHolder();
			ViewHolder.mItemLayout = convertView.findViewById(R.id.hot_program_item_layout);
			ViewHolder.mItemPic = (ImageView)convertView.findViewById(R.id.hot_program_item_pic);
			LayoutParams params = ViewHolder.mItemPic.getLayoutParams();
			// The image spans the screen minus 14 dp. Example: 1080 px width at density 3 gives
			// 1080 - 42 = 1038 px, and height 1038 * 280 / 612 = 474 px after integer division.
			params.width = (int) (UIUtil.getInstance().getmScreenWidth() - UIUtil.getInstance().getDensity() * 14);
			params.height = params.width * ItemHeight / ItemWidth;
			ViewHolder.mItemTitle = (TextView)convertView.findViewById(R.id.hot_program_item_title);
			ViewHolder.mItemTime = (TextView)convertView.findViewById(R.id.hot_program_item_time);
			ViewHolder.mItemMore = (TextView)convertView.findViewById(R.id.hot_more_program);
			return ViewHolder;
		}
		
		class ViewHolder {
			private View mItemLayout;
			private ImageView mItemPic;
			private TextView mItemTitle;
			private TextView mItemTime;
			private TextView mItemMore;
			
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			ULog.d("FindFragment", "onItemClick: "+position);
			// Converts a ListView position, which counts header rows, into an adapter index.
			position = position - getOffset();
			ULog.d("FindFragment", "onItemClick: "+position+"; offset: "+getOffset());
			// The range check drops taps on header rows and any position past the data before the
			// item is opened.
			if(position >= 0 && position < getCount()){
				Item item = (Item) getItem(position);
				if(item != null)
					UIUtils.GuangChangItemEntry(mContext, item, true);
			}
		}
		
	}
}
