/*
 * Shows a message list backed by an adapter supplied from outside, and keeps the list on the
 * newest item unless the user has scrolled away. setAdapter and setCenterGiftView must be called
 * before onCreateView, because initView and initData read those fields only then. A touch listener
 * sorts each gesture into a mode and reports it on release to the ListViewOnTouch callback.
 * ListViewOnScrollListener records whether the end is visible, and mHandler uses that to return
 * the selection to the last item after a delay.
 */
package cn.symetix.gallavia.room;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.symetix.gallavia.room.message.LiveMessage;
import cn.symetix.gallavia.room.test.LiveCenterGiftView;
import cn.symetix.gallavia.ui.SizeChangedRelativeLayout;
import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.garretra.kshare.adapter.ArrayListAdapter;
import com.garretra.kshare.utils.ULog;

public final class PrivateSessionFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemLongClickListener {

	// Touch gesture modes of the message list
	static final int NONE = 0; 
	
	static final int DRAG = 1; 
	
	static final int DROP_DOWN_MOVE = 2; 
	static final int DROP_UP_MOVE = 3; 
	static final int DROP_X_MOVE = 4; 
	
	/**
	 * Raw-pixel threshold that the accumulated vertical movement must exceed before a gesture
	 * counts as up or down; e.g. a total of 20 stays DRAG and 31 becomes a vertical mode.
	 */
	static final int DROP_MIN_DIS =30; 

	public static final String TAG = "PrivateSessionFragment";
	private static final String KEY_CONTENT = "Fragment:Content";
	private SizeChangedRelativeLayout mLayout; 
	private ListView mListView; 
	private LiveCenterGiftView mCenterGiftView = null;
	public int mId = 0;
	private ArrayListAdapter<LiveMessage> mAdapter = null;
	private ViewGroup mLiveGiftLayout = null;
	/**
	 * True while the last item is visible; set by ListViewOnScrollListener.onScroll and read after
	 * data changes to decide whether to jump to the newest message.
	 */
	private boolean showEnd = true;
	private boolean noPostHanler = true;
	/**
	 * Number of SELECT_AUTO_SCROLL messages still pending; only the last one to arrive restores
	 * the list, so each new stop away from the end pushes the snap back by a full AUTO_SELECT_END.
	 */
	private int mScrollingCount = 0;
	
	/**
	 * Delays in milliseconds for the delayed handler messages.
	 */
	private final long FAST_SELECT_END = 200;
	private final long AUTO_SELECT_END = 5000;
	
	private final int SELECT_END = 100;
	private final int SELECT_AUTO_SCROLL = 101;
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SELECT_END:
				// Null checks are needed because these delayed messages can arrive before the view
				// exists or when no adapter was set.
				if(mAdapter!=null&&mListView!=null)
					mListView.setSelection(mAdapter.getCount() - 1);
				break;
			case SELECT_AUTO_SCROLL:
				// E.g. two stops within 5 s give a count of 2: the first message drops it to 1 and
				// does nothing, and the second drops it to 0 and snaps to the end.
				mScrollingCount--;
				ULog.d(TAG,"handleMessage mScrollingCount: " + mScrollingCount);
				if(mScrollingCount <=0){
					if(mAdapter!=null)
						mAdapter.setScorllStatus(ArrayListAdapter.ScorllStatus.Normal);
					if(mAdapter!=null&&mListView!=null)
						mListView.setSelection(mAdapter.getCount() - 1);
				}
				break;
			default:
				break;
			}
		}
		
	};
	public static PrivateSessionFragment newInstance() {
		PrivateSessionFragment f = new PrivateSessionFragment();
		return f;
	}
	
	public void setAdapter(ArrayListAdapter<LiveMessage> adapter)
	{
		mAdapter = adapter;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.fragment_roommessage_item_v3, null);
		initView(layout);
		initData();
		return layout;
	}

	protected void initView(ViewGroup layout) {
		mListView = (ListView) layout.findViewById(R.id.public_items_listview);
		mLayout = (SizeChangedRelativeLayout) layout.findViewById(R.id.room_message_page_item_layout);
		
		// A resize, such as the soft keyboard opening, schedules a jump to the last item 200 ms
		// later, so it runs after the new layout.
		mLayout.setSizeChanged(new SizeChangedRelativeLayout.onSizeChangedListener(){

			@Override
			public void onSizeChanged() {
				mHandler.sendEmptyMessageDelayed(SELECT_END, FAST_SELECT_END);
			}
			
		});
		// The gift view is attached only if it was set before the view was created.
		if(mCenterGiftView != null)
		{
			mLiveGiftLayout = (ViewGroup) layout.findViewById(R.id.live_gift_layout);
			mLiveGiftLayout.setVisibility(View.VISIBLE);
			android.view.ViewGroup.LayoutParams pl = new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			mLiveGiftLayout.addView(mCenterGiftView.getContentView(), pl);
		}
	}

	public void initData() {

		// With no adapter, none of the list, touch or scroll listeners are wired.
		if (mAdapter != null) {
			mListView.setAdapter(mAdapter);
			if (mAdapter instanceof RoomMessgeAdapter) {
				mListView.setOnItemClickListener((RoomMessgeAdapter) mAdapter);
			}
			mListView.setOnTouchListener(new View.OnTouchListener(){

				// Per-gesture state, reset on each ACTION_DOWN.
				int mode = NONE;	
				int lastY;
				int lastX;
				int scroll;
				int scrollX;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean consume = false;
					switch(event.getAction()){
					case MotionEvent.ACTION_DOWN:
						mode = DRAG;
						scroll = 0;
						scrollX = 0;
						lastX = (int)event.getRawX();
						lastY = (int)event.getRawY();
						break;
					case MotionEvent.ACTION_MOVE:
						// lastX and lastY are set only on ACTION_DOWN, so disX and disY measure
						// distance from the press point, and scroll and scrollX add up these
						// distances on every move event.
						int currentX = (int)event.getRawX();
						int currentY = (int)event.getRawY();
						int disX = currentX - lastX;
						int disY = currentY - lastY;
						scroll += disY;
						scrollX += disX;
						if(disY < 0)
							mode = DROP_UP_MOVE;
						else
							mode = DROP_DOWN_MOVE;
						// Movement of 30 px or less in total reverts to DRAG, whatever the
						// direction.
						if(Math.abs(scroll) > DROP_MIN_DIS)
						{
						}else
						{
							mode = DRAG;
						}
						// Horizontal dominance overrides the vertical mode; e.g. scroll 40 and
						// scrollX 50 gives DROP_X_MOVE.
						if((Math.abs(scrollX)-Math.abs(scroll)) > 0)
						{
								mode = DROP_X_MOVE;
						}
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						// Without a callback, the gesture is reset and the event is left to the
						// list.
						if(mListViewOnTouch==null){
							mode = NONE;
							break;
						}
						// The callback's return value is what the touch listener returns, so true
						// keeps the release from reaching the ListView's own handling, such as
						// item clicks.
						switch (mode) {
						case DRAG:
							consume = mListViewOnTouch.OnDrag();
							break;
						case DROP_DOWN_MOVE:
							consume = mListViewOnTouch.OnDragDownMove();
							break;
						case DROP_X_MOVE:
							consume = mListViewOnTouch.OnDragXMove();
							break;
						case DROP_UP_MOVE:
							consume = mListViewOnTouch.OnDragUpMove();
							break;

						default:
							mode = NONE;
							break;
						}
						
						break;
					}
					return consume;
				}
				
				
				
		});
			// Image loading pauses during flings but not during ordinary scrolls.
			PauseOnScrollListener pl = new PauseOnScrollListener(ImageLoader.getInstance(),false, true);
			ListViewOnScrollListener onScroll = new ListViewOnScrollListener(pl);
			mListView.setOnScrollListener(onScroll);
			// After each data change, the list jumps to the newest item only if the user was
			// already at the end.
			mAdapter.setOnNotifyDataSetChangedListener(new ArrayListAdapter.OnNotifyDataSetChangedListener(){

				@Override
				public void onNotifyDataSetChangedBefore() {
					ULog.d(TAG,"last: " + mListView.getLastVisiblePosition() + "; count: " + mListView.getCount());
				}

				@Override
				public void onNotifyDataSetChangedEnd() {
					
					ULog.d(TAG,"last: End: " + showEnd);
					if(mListView!=null&&showEnd)
					{
						mListView.setSelection(mAdapter.getCount() - 1);
					}
				}
				
			});
		}
	}

	/**
	 * Wraps another listener: onScroll is always passed on, but only the idle state of
	 * onScrollStateChanged is passed on.
	 */
	public class ListViewOnScrollListener implements AbsListView.OnScrollListener{
		private AbsListView.OnScrollListener listen;
		public ListViewOnScrollListener(AbsListView.OnScrollListener listen)
		{
			this.listen = listen;
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// E.g. first 10, visible 5, total 15 counts as at the end; an empty list never does.
			if(firstVisibleItem + visibleItemCount==totalItemCount&&totalItemCount>0)
			{
				showEnd = true;
			}
			else
			{
				showEnd = false;
			}
			if(listen!=null)
				listen.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Stopping away from the end marks the adapter as scrolling and schedules a return to
			// the end after AUTO_SELECT_END.
			if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
			{
				if(showEnd)
				{
					if(mAdapter!=null)
						mAdapter.setScorllStatus(ArrayListAdapter.ScorllStatus.Normal);
				}
				else
				{
					mScrollingCount ++;
					ULog.d(TAG,"mScrollingCount: " + mScrollingCount);
					if(mAdapter!=null)
						mAdapter.setScorllStatus(ArrayListAdapter.ScorllStatus.Scorlling);
					mHandler.sendEmptyMessageDelayed(SELECT_AUTO_SCROLL, AUTO_SELECT_END);
				}
			}
			if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE&&listen!=null)
				listen.onScrollStateChanged(view, scrollState);
		}
		
	}
	
	public interface ListViewOnTouch{
		public boolean OnDrag();
		public boolean OnDragDownMove();
		public boolean OnDragXMove();
		public boolean OnDragUpMove();
	}
	@Override
	public void onDestroyView() {
		// Detaches the gift view so the next onCreateView can add it to a fresh layout, since a
		// view can have only one parent.
		if(mCenterGiftView!=null&&mLiveGiftLayout!=null)
		{
			mLiveGiftLayout.removeAllViews();
		}
		
		super.onDestroyView();
		
		ULog.d(TAG,mId + " onDestroyView");
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		ULog.d(TAG,mId + " onDestroy");
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		ULog.d(TAG,mId + " onPause");
	}

	@Override
	public void onResume() {
		super.onResume();
		ULog.d(TAG,mId + " onResume");
	}

	@Override
	public void onStart() {
		super.onStart();
		ULog.d(TAG,mId + " onStart");
	}

	@Override
	public void onStop() {
		super.onStop();
		ULog.d(TAG,mId + " onStop");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		return true;
	}
	/**
	 * Read on each ACTION_UP, so it can be replaced at any time.
	 */
	private ListViewOnTouch mListViewOnTouch = null;
	public ListViewOnTouch getListViewOnTouch() {
		return mListViewOnTouch;
	}

	public void setListViewOnTouch(ListViewOnTouch mListViewOnTouch) {
		this.mListViewOnTouch = mListViewOnTouch;
	}

	public LiveCenterGiftView getCenterGiftView() {
		return mCenterGiftView;
	}

	public void setCenterGiftView(LiveCenterGiftView mCenterGiftView) {
		this.mCenterGiftView = mCenterGiftView;
	}

}
