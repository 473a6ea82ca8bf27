/*
 * Shows the hot-room screen: a pull-to-refresh list topped by an ad banner and a header card for
 * the first room, with the rest shown two per row by HotRoomAdapter. The view tree is built once
 * in onCreate and returned from every onCreateView, so it must be taken off its old parent when
 * the view is destroyed. One request listener serves both the room list and the ad list, telling
 * them apart by API key. Room results refill the adapter and header card, and ad results fill the
 * banner. Pulling down reloads the first page and the ads, while pulling up or reaching the last
 * item loads the next page.
 */
package cn.symetix.gallavia.main;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import cn.symetix.gallavia.adapter.GuangChangADVItemAdapter;
import cn.symetix.gallavia.room.livehall.BaseFragment;
import cn.symetix.gonghui.R;

import com.garretra.kshare.http.KHttpRequest;
import com.garretra.kshare.requestobjs.GuangChang;
import com.garretra.kshare.requestobjs.GuangChangList;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.requestobjs.RoomList;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.utils.UIUtil;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.AutoSlideGallery;
import com.garretra.kshare.widget.PullToRefreshBase;
import com.garretra.kshare.widget.PullToRefreshListView;

@SuppressLint("InflateParams")
public class HotRoomFragment extends BaseFragment implements PullToRefreshBase.OnRefreshListener2 {

	private PullToRefreshListView mHotRefreshListView;
	private ListView mHotListView;
	private HotRoomAdapter mAdapter;
	private RoomList mRoomList = null;// 房间列表对象
	

	private ViewGroup container;
    private View mHeadBannerView; // 广告视图
    private View mHeadBannerLayout; // 广告视图
    /**
     * True before the first room result and while the rows on screen came from cache, so the next
     * room result clears them before adding.
     */
    private boolean useCache = false;
    private View headView;

	public static HotRoomFragment newInstance() {
		HotRoomFragment fragment = new HotRoomFragment();
		return fragment;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated once here so the same tree can be handed back each time onCreateView runs.
        container = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.public_pulllistview_v3,
                null);
        initView( container);
        initData();
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup view,
			Bundle savedInstanceState) {

		return container;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
        // The reused container must be removed from its old parent before it is returned again,
        // since Android will not add a view that already has a parent.
        ViewGroup mGroup = (ViewGroup) container.getParent();  
        if (mGroup != null) {  
            mGroup.removeAllViewsInLayout();  
  
        }  
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	}

    @SuppressLint("InflateParams")
    private void initView(ViewGroup view) {
        mHotRefreshListView = (PullToRefreshListView) view.findViewById(R.id.public_items_listview);
        mHotRefreshListView.setOnRefreshListener(this);
        // Reaching the last item triggers the same load as pulling up, so scrolling to the end
        // fetches the next page.
        mHotRefreshListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            
            @Override
            public void onLastItemVisible() {
                onPullUpToRefresh();
            }
        });
        
        mHotListView = mHotRefreshListView.getRefreshableView();
        mHotListView.setDividerHeight(0);
        /*
         * 添加广告视图
         */
        mHeadBannerView = LayoutInflater.from(getActivity()).inflate(R.layout.public_adv_head, null);
        initHeadADVView(mHeadBannerView);
        // The banner is added before the room header, so it sits above it.
        mHotListView.addHeaderView(mHeadBannerView);
        addHeaderView();
        // Built without showback, so no slot is reserved in the first row.
        mAdapter = new HotRoomAdapter(getActivity());
        mRoomList = new RoomList(RoomList.RoomListType.HOT);
        mHotListView.setAdapter(mAdapter);
    }
    
    @SuppressLint("InflateParams")
    private void addHeaderView(){

		headView = LayoutInflater.from(getActivity()).inflate(
				R.layout.item_hot_room_v4, null);
		// Kept hidden until adapterHeaderView receives a room.
		headView.setVisibility(View.GONE);
		// The header shows one room, so the second slot is hidden.
		headView.findViewById(R.id.hot_item_02).setVisibility(View.GONE);
		ImageView head = ((ImageView) headView.findViewById(R.id.hot_item_image_01));
		head.setBackgroundResource(R.drawable.default_my);
		View topLayout = headView.findViewById(R.id.hot_item_layout_top);
		ViewGroup.LayoutParams params = (ViewGroup.LayoutParams) topLayout.getLayoutParams();
		// A screen width of 1080 gives 675, taller than the 423 used for list rows.
		params.height = UIUtil.getInstance().getmScreenWidth() * 5 / 8;
		topLayout.setLayoutParams(params);
		mHotListView.addHeaderView(headView);
    	
    }

	/*
	 * 初始化自定义广告的View
	 */
    private static final float WIDTH = 320.0f;
    private static final float HEIGHT = 44.0f;
    
	private GuangChangList mGuangChangList = null;
	
	private AutoSlideGallery advSlideGallery = null;
	private GuangChangADVItemAdapter advItemsAdapter = null;
    private void initHeadADVView(View view) {
        mHeadBannerLayout = view.findViewById(R.id.headbanner_top_layout);
        // The banner stays hidden until initAdData receives items.
        mHeadBannerLayout.setVisibility(View.GONE);

        advSlideGallery = (AutoSlideGallery) view.findViewById(R.id.advs_gallery);
        advSlideGallery.setDelay(4000);
        advSlideGallery.setAutoSlide(true);
        advSlideGallery.setCanOnTouchEvent(true);

        view.findViewById(R.id.advs_pos_fi).setVisibility(View.GONE);
        // WIDTH and HEIGHT are passed to the ad adapter as given.
        advItemsAdapter = new GuangChangADVItemAdapter(getActivity(), WIDTH, HEIGHT);
        advItemsAdapter.setCirculation(true);
        advItemsAdapter.setCanOnTouchEvent(true);
        advSlideGallery.setAdapter(advItemsAdapter);
        advSlideGallery.setOnItemClickListener(advItemsAdapter);
    }
    
    private void updateAdData(GuangChangList rObj) {
        // Ads are read only when the error number equals -1000; otherwise the banner is left as it
        // was.
        if (rObj.getErrno() == -1000) {
            for (int i = 0; i < rObj.mGuangChangs.size(); i++) {
                GuangChang guangchang = rObj.mGuangChangs.get(i);
                // Every entry typed adv, in any case, is passed on; since each call clears the
                // items first, the last such entry is what stays shown.
                if (guangchang.mType.equalsIgnoreCase("adv")) {
                    initAdData(guangchang);
                }
            }
        }
    }
	/*
	 *初始化数据 
	 */
    private void initAdData(GuangChang adv) {
        if (adv == null || adv.itemList.size() == 0) {
            mHeadBannerLayout.setVisibility(View.GONE);
        } else {
            mHeadBannerLayout.setVisibility(View.VISIBLE);
            advItemsAdapter.clearItem();
            advItemsAdapter.addItem(adv.itemList);
            // A single ad is not auto-slid.
            if (adv.itemList.size() == 1) {
                advSlideGallery.setAutoSlide(false);
            }else {
                advSlideGallery.setAutoSlide(true);
            }
            // Cancelling before starting restarts the slide timer for the new items.
            advSlideGallery.cancelAutoSlide();
            advSlideGallery.startAutoSlide();
        }
    }
    
    private void initData() {
		// The first page may come from cache; useCache set next makes the first result clear the
		// adapter before adding.
		mRoomList.setCachePolicy(KHttpRequest.HttpCachePolicy.Cache_Policy_UseALL);
        useCache = true;
        mRoomList.setListener(mRequestListener);
		mRoomList.getNextPage();
        mGuangChangList = new GuangChangList(GuangChangList.GuangChangListType.HOT_ROOM_PAGE_AD);
        // Ads always come from the network on first load.
        mGuangChangList.setCachePolicy(KHttpRequest.HttpCachePolicy.Cache_Policy_NeverUseCache);
        mGuangChangList.setListener(mRequestListener);
        mGuangChangList.refresh();
    }


	/** 网络请求回调 */
	private SimpleRequestListener mRequestListener = new SimpleRequestListener() {

		@Override
		public void onRequestStarted(RequestObj rObj) {
			switch (rObj.getAPIKey()) {
			case APIKey_HotRoomList:
				break;
			default:
				break;
			}
			super.onRequestStarted(rObj);
		}

		@Override
		public void onRequestFinished(RequestObj rObj) {
			// Any finished request stops the refresh indicator, whichever list it was for.
			mHotRefreshListView.onRefreshComplete();
			switch (rObj.getAPIKey()) {
			case APIKey_HotRoomList:
				// A pull-down result with rooms replaces the rows instead of appending to them.
				if (mHotRefreshListView.getCurrentMode() == PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH && mRoomList.getList().size() > 0) {
				    mAdapter.clearItem();
				}
				// Rows that came from cache, or the initial empty state, are replaced by the next
				// result.
				if (useCache) {
                    mAdapter.clearItem();
                }
				// For example, a cached first page keeps this true, so the network page that
				// follows clears the cached rows.
				useCache = rObj.isCache();
				ULog.d("JSGAPI", "cache: " + rObj.isCache());
				mAdapter.addItem(mRoomList.getList());
				// The header card always shows the adapter's first room, which the adapter itself
				// leaves out of its rows.
				if(mAdapter.getList().size() > 0){
				    adapterHeaderView((Room) mAdapter.getList().get(0));
				}else{
				    adapterHeaderView(null);
				}
				break;
			case APIKey_Hot_Room_Page_AD:
			    updateAdData((GuangChangList) rObj);
			    break;
			default:
				break;
			}
		}

		@Override
		public void onRequestFailed(RequestObj rObj) {
			mHotRefreshListView.onRefreshComplete();
			switch (rObj.getAPIKey()) {
			default:
				break;
			}
            // Shows a toast built from the request's status.
            KShareUtil.showToastJsonStatus(getActivity(), rObj);
		}

		@Override
		public void onRequestCancel(RequestObj rObj) {
			// A cancelled request only stops the refresh indicator.
			mHotRefreshListView.onRefreshComplete();
			switch (rObj.getAPIKey()) {
			    default:
				break;
			}
		}
	};
	
	/**
     * 适配头部视图，有数据时显示第一个房间，没有数据时隐藏
     * @param room 头部显示的房间，为 null 时隐藏头部
     */
    private void adapterHeaderView(Room room) {
        // Guards against a call before addHeaderView has run.
        if(headView == null)
         return ;
        
        if(room != null){
            headView.setVisibility(View.VISIBLE);
            // A new holder is built each time with height setup off, so the header keeps the 5/8
            // height set in addHeaderView.
            mAdapter.showRoom(mAdapter.createHolder(headView ,false), room);
        }else{
            headView.setVisibility(View.GONE);
        }
    }

	@Override
	public void onPullDownToRefresh() {
		// Rooms and ads are reloaded from the network, falling back to cache only if the request
		// fails.
		mRoomList.setCachePolicy(KHttpRequest.HttpCachePolicy.Cache_Policy_UseCacheWhenFailed);
		mRoomList.refreshPage();
        mGuangChangList.setCachePolicy(KHttpRequest.HttpCachePolicy.Cache_Policy_UseCacheWhenFailed);
        mGuangChangList.refresh();
	}

	@Override
	public void onPullUpToRefresh() {
		// Next pages skip the cache.
		if(mRoomList.canDoNext()){
			mRoomList.setCachePolicy(KHttpRequest.HttpCachePolicy.Cache_Policy_NeverUseCache);
			mRoomList.getNextPage();
		} else {
			Toaster.showShort(getActivity(), R.string.listview_no_more);
			// No request is made here, so the indicator must be stopped by hand or it would keep
			// spinning.
			mHotRefreshListView.onRefreshComplete();
		}
	}

}
