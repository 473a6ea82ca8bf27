/*
 * Builds the live tab: a ViewPager of three child fragments with a tab indicator, plus header
 * buttons for room records and the user's own room. The room button shows a login prompt to
 * anonymous users, and opens the account's room when it already has one. Otherwise it creates a
 * room and opens it once the server returns a room id.
 */
package cn.symetix.gallavia.main;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.symetix.gallavia.room.RoomRordActivity;
import cn.symetix.gallavia.room.test.SimpleLiveRoomActivity;
import cn.symetix.gallavia.ui.BaseFragmentTab;
import cn.symetix.gonghui.R;

import com.garretra.kshare.Session;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.utils.KShareUtil;
import com.viewpagerindicator.TabPageIndicator;

public class LiveFragment extends BaseFragmentTab {

	private ViewPager mPager;

	private LiveFragmentAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup group = (ViewGroup) inflater.inflate(
				R.layout.activity_live_tabs, null);
		initView(group);
		return group;
	}

	private void initView(ViewGroup container) {

		// The child fragment manager is used because the pages live inside this fragment.
		mAdapter = new LiveFragmentAdapter(getChildFragmentManager());
		mPager = (ViewPager) container.findViewById(R.id.pager);
		// An offscreen limit equal to the page count keeps all three pages alive while swiping.
		mPager.setOffscreenPageLimit(mAdapter.getCount());
		mPager.setAdapter(mAdapter);

		TabPageIndicator mIndicator = (TabPageIndicator) container
				.findViewById(R.id.indicator);
		mIndicator.setViewPager(mPager);
		// Opens on index 1, which the adapter maps to the hot room list.
		mPager.setCurrentItem(1);

		ImageView roombtn = (ImageView) container
				.findViewById(R.id.head_room_btn);
		roombtn.setImageResource(R.drawable.bg_main_room_btn);
		roombtn.setOnClickListener(mOnClickListener);

		container.findViewById(R.id.head_search_btn).setVisibility(View.GONE);
		((TextView) container.findViewById(R.id.head_title)).setText("直播");
		container.findViewById(R.id.head_room_record_btn).setVisibility(
				View.VISIBLE);
		container.findViewById(R.id.head_room_record_btn).setOnClickListener(
				mOnClickListener);
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.head_room_record_btn:
				RoomRordActivity.launch(getActivity());
				break;
			case R.id.head_room_btn:
				if (Session.getCurrentAccount().isAnonymous()) {
					KShareUtil.tipLoginDialog(getActivity());
				} else if (Session.getCurrentAccount().mRoom != null) {
					SimpleLiveRoomActivity.launch(getActivity(),
							Session.getCurrentAccount().mRoom);
				} else {
					// Without a cached room, one is created; if the finished request leaves rid
					// empty, nothing opens. A success is stored on the session account, so the
					// next tap opens it directly.
					final Room mRoom = new Room();
					mRoom.setListener(new SimpleRequestListener() {

						@Override
						public void onRequestFinished(RequestObj rObj) {
							if (!TextUtils.isEmpty(mRoom.rid)) {
								Session.getCurrentAccount().mRoom = mRoom;
								SimpleLiveRoomActivity.launch(getActivity(),
										mRoom);
							}
						}

					});
					mRoom.createRoom();
				}
				break;
			}
		}
	};

}
