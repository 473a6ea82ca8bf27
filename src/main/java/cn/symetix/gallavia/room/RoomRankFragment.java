/*
 * Shows the same room ranking as RoomRankActivity, but as a fragment that gets its Room through
 * the constructor. onCreateView inflates the shared layout and keeps its root in mCurrentView.
 * onStart issues a RoomRank request for the current account, and the listener stores the reply in
 * mRoomRank before filling the header block and the list. Header updates first check mCurrentView
 * and the host activity, so a reply with no live activity is dropped. Tapping a row opens a user
 * dialog for anyone but the current account, and sharing needs a stored reply whose user has a
 * non-negative rank.
 */
package cn.symetix.gallavia.room;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.symetix.gallavia.room.message.User;
import cn.symetix.gallavia.share.ShareObject;
import cn.symetix.gallavia.share.ShareRoomActivity;
import cn.symetix.gallavia.utils.CameraUtil;
import cn.symetix.gallavia.utils.ImageLoaderUtil;
import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.garretra.kshare.Session;
import com.garretra.kshare.requestobjs.Level;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.requestobjs.RoomRank;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.requestobjs.ThirdConfig;
import com.garretra.kshare.utils.ImageUtil;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.utils.ULog;

import java.util.List;

/**
 * Lint's check on fragment constructors is silenced because the Room comes in through a
 * constructor argument. A fragment made with the no-argument constructor has a null room, so
 * initData never sends a request.
 */
@SuppressLint("ValidFragment")
public class RoomRankFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, View.OnTouchListener{

	private static final String TAG = "RoomRankFragment";
	private TextView mTitle;
	private Button mHeadRight;
	private View mHeadBack;
	private View authIcon;
	
	private ListView mHotListView;
	
	private RoomRank mRoomRank = null;
	private RoomRankAdapter mRoomRankAdapter = null;
	private View mCurrentView = null;
	private Room room;
	/**
	 * The Room is kept only in this field and not in fragment arguments, so an instance rebuilt
	 * through the no-argument constructor has a null room and shows no data.
	 */
	public RoomRankFragment(Room room) {
		this.room = room;
	}
	public RoomRankFragment(){};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ULog.d(TAG , "onCreateView");
		ViewGroup group = (ViewGroup)inflater.inflate(R.layout.activity_roomrank_list_v3, null);
		mCurrentView = group;
		initView(group);
		return group;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so each return to the fragment sends a fresh request that replaces
		// mRoomRank when it finishes.
		initData();
	}
	
	private void initView(View group) {
		mTitle = (TextView) group.findViewById(R.id.head_title);
		mTitle.setText(R.string.rank);
		mHeadBack = group.findViewById(R.id.head_back);
		// This uses head_right where the activity uses head_right_margin, and onClick handles both
		// ids.
		mHeadRight = (Button)group.findViewById(R.id.head_right);
		mHeadRight.setVisibility(View.VISIBLE);
		mHeadRight.setText(R.string.share);
		
		mHeadBack.setOnClickListener(this);
		mHeadRight.setOnClickListener(this);
		
		mHotListView = (ListView) group.findViewById(R.id.public_items_listview);
		boolean pauseOnScroll = false;
		boolean pauseOnFling = true;
		PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(), pauseOnScroll, pauseOnFling);
		mHotListView.setOnScrollListener(listener);
		
		// getActivity() is the context here, so the fragment must be attached when onCreateView
		// runs.
		mRoomRankAdapter = new RoomRankAdapter(getActivity());
		
		mHotListView.setOnItemClickListener(this);
		mHotListView.setAdapter(mRoomRankAdapter);
		// swallow touches so they don't reach the list under the header
		group.findViewById(R.id.roomrank_headview_layout).setOnTouchListener(this);
		// Cached once here and reused by showCurrentUserScore for the auth badge.
		authIcon = group.findViewById(R.id.face_page_user_auth);
	}

	private void initData() {
		if (room != null) {
			mRoomRank = new RoomRank(Session.getCurrentAccount().uid, room.rid);
			mRoomRank.setListener(new RoomRankRequestListener());
			mRoomRank.getRoomRank();
		}
	}
	
	private void showCurrentUserScore(final User user) {
		// The request reply can come back after the view or host activity is gone, so a missing
		// view, a detached fragment or a finishing activity skips every update.
		if (mCurrentView == null || getActivity() == null || getActivity().isFinishing()) return;
		ImageView face_pager_head_image = (ImageView)mCurrentView.findViewById(R.id.face_pager_head_image);
		View layout = mCurrentView.findViewById(R.id.roomrank_headview_layout);
		// A null user hides the header block for the current account.
		if (user == null) {
			layout.setVisibility(View.GONE);
			return;
		}
		
		if (!TextUtils.isEmpty(user.mFace))ImageLoader.getInstance().displayImage(user.mFace, face_pager_head_image, ImageUtil.getOvalDefaultOption());
		if (!TextUtils.isEmpty(user.getFullName()))((TextView)mCurrentView.findViewById(R.id.face_pager_nickname)).setText(user.getFullName());
		
		if (user.mGender == 1) {
			((ImageView)mCurrentView.findViewById(R.id.face_pager_sex)).setImageResource(R.drawable.zone_image_boy);
		} else {
			((ImageView)mCurrentView.findViewById(R.id.face_pager_sex)).setImageResource(R.drawable.zone_image_girl);
		}
		
		// Same rule as the activity: mRankString wins, a positive mRank of 5 gives 第5名, and zero
		// or negative gives the room_rank_50 string.
		String rank = user.mRankString;
		if (TextUtils.isEmpty(rank)) {
			if (user.mRank > 0) {
				rank = "第" + user.mRank + "名";
			} else {
				rank = getString(R.string.room_rank_50);
			}
		}
		((TextView)mCurrentView.findViewById(R.id.face_page_user_rank)).setVisibility(View.VISIBLE);
		((TextView)mCurrentView.findViewById(R.id.face_page_user_no_rank)).setVisibility(View.GONE);
		((TextView)mCurrentView.findViewById(R.id.face_page_user_rank)).setText(rank);
		((TextView)mCurrentView.findViewById(R.id.face_page_user_no_rank)).setText(rank);
		((TextView)mCurrentView.findViewById(R.id.face_page_user_score)).setText(getString(R.string.high_score,user.mHighScore));
		
		// A negative mRank swaps in the no-rank view and replaces the score with the no_high_score
		// text.
		if (user.mRank < 0) {
			((TextView)mCurrentView.findViewById(R.id.face_page_user_rank)).setVisibility(View.GONE);
			((TextView)mCurrentView.findViewById(R.id.face_page_user_no_rank)).setVisibility(View.VISIBLE);
			((TextView)mCurrentView.findViewById(R.id.face_page_user_score)).setText(getString(R.string.no_high_score));
		}
		
		ImageView levelImage = (ImageView)mCurrentView.findViewById(R.id.face_page_user_level);
		// The level image is requested only for a positive level.
		if(user.mLevel > 0)ImageLoader.getInstance().displayImage(Level.getLevelStaticImage(Level.ImageSize.SIM, user.mLevel), levelImage, ImageUtil.getDefaultLevelOption());
		if(TextUtils.isEmpty(user.auth_info) == false){
		    ImageLoaderUtil.displayImageBg(authIcon, user.authIcon, ImageUtil.getDefaultLevelOption());
		    authIcon.setVisibility(View.VISIBLE);
		}else{
		    authIcon.setVisibility(View.GONE);
		}
	}
	
	private void showRoomRankUsers(final List<User> users) {
		// A null or empty list leaves the adapter's current rows in place.
		if (users == null || users.size() == 0) return;
		mRoomRankAdapter.refreshUI(users);
	}
	
	private class RoomRankRequestListener extends SimpleRequestListener {
		@Override
		public void onRequestStarted(RequestObj rObj) {
			super.onRequestStarted(rObj);
		}

		@Override
		public void onRequestFinished(RequestObj rObj) {
			if (rObj == null) return;
			if (rObj instanceof RoomRank) {
				RoomRank rank = (RoomRank)rObj;
				mRoomRank = rank;
				showCurrentUserScore(rank.mUser);
				showRoomRankUsers(rank.mUsers);
			}
		}

		@Override
		public void onRequestFailed(RequestObj rObj) {
			super.onRequestFailed(rObj);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.head_back:
			KShareUtil.pop(this);
			break;
		case R.id.head_right:
		case R.id.head_right_margin:
			// Returns before any string lookup or toast when the fragment has no activity, because
			// both need one.
			if (getActivity() == null) return;
			// A negative mRank, or no finished reply yet, blocks sharing and shows the
			// no_room_rank toast.
			if (mRoomRank == null || mRoomRank.mUser == null || mRoomRank.mUser.mRank < 0) {
				Toaster.showLongAtCenter(getActivity(), getString(R.string.no_room_rank));
				return;
			}
			if (room != null) {
				// The screenshot source is looked up in the root view kept from onCreateView.
				String picPath = CameraUtil.getCurrentDecorView(mCurrentView.findViewById(R.id.room_rank_layout), "room_share_pic");
				String rank = mRoomRank.mUser.mRankString;
				// A positive mRank of 5 is shared as "5". If mRankString is empty and mRank is
				// zero or less, the room_rank_50 text is used.
				if (TextUtils.isEmpty(rank)) {
					if (mRoomRank.mUser.mRank > 0) {
						rank = ""+mRoomRank.mUser.mRank;
					} else {
						rank = getString(R.string.room_rank_50);
					}
				}
				ShareObject mShareObject = new ShareObject(room, ThirdConfig.ThirdInfoType.RoomRank,
						getString(R.string.share_rank_sina), null, rank);
				mShareObject.picPath = picPath;
				ShareRoomActivity.launch(getActivity(), mShareObject);;
			}
		default :
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// Rejects any position outside 0 to getCount()-1 before the item is read.
		if (arg2 < 0 || arg2 >= mRoomRankAdapter.getCount()) return;
		User user = (User) mRoomRankAdapter.getItem(arg2);
		showUserDialog(user);
		
	}
	
	private void showUserDialog(User user) {
		// The dialog opens for any user whose uid is null or differs from the current account's
		// uid, so tapping your own row does nothing.
		if (user != null && (user.mUid == null || !user.mUid.equals(Session.getCurrentAccount().uid))) {
			LiveDialogUtil.showDialog(getActivity(), user, room);
		}
	}
	@Override
	public boolean onTouch(View arg0, MotionEvent arg1) {
		return true;
	}
}
