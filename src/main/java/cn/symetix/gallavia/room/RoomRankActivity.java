/*
 * Shows a room's ranking as a standalone screen. launch puts a Room into the intent. onCreate
 * builds the header and list, then initData reads the Room back and starts a RoomRank request for
 * the current account. When the request finishes, the inner listener stores the reply in
 * mRoomRank, fills the header block with the current user's entry and hands the ranked users to
 * the list adapter. The share button reads that stored reply, so until one arrives with a user of
 * non-negative rank it only shows a toast.
 */
package cn.symetix.gallavia.room;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.symetix.gallavia.room.message.User;
import cn.symetix.gallavia.share.ShareObject;
import cn.symetix.gallavia.share.ShareRoomActivity;
import cn.symetix.gallavia.ui.BaseFragmentActivity;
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
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.utils.ULog;

import java.util.List;

public class RoomRankActivity extends BaseFragmentActivity implements View.OnClickListener {

	private static final String TAG = "RoomRankActivity";
	
	private static final String ROOM = "room";
	
	private TextView mTitle;
	private Button mHeadRight;
	private View mHeadBack;
	
	private ListView mHotListView;
	
	private RoomRank mRoomRank = null;
	private RoomRankAdapter mRoomRankAdapter = null;
	private Room room;
	
	/**
	 * Starts the screen only for a non-null room; with a null room nothing is launched and no
	 * intent is sent.
	 */
	public static void launch(Context c, Room r) {
		ULog.d(TAG , "launch");
		Intent intent = new Intent(c, RoomRankActivity.class);
		if (r != null) {
			intent.putExtra(ROOM, r);
			c.startActivity(intent);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_roomrank_list_v3);
		initView();
		initData();
	}

	private void initView() {
		mTitle = (TextView) this.findViewById(R.id.head_title);
		mTitle.setText(R.string.rank);
		mHeadBack = findViewById(R.id.head_back);
		mHeadRight = (Button)this.findViewById(R.id.head_right_margin);
		mHeadRight.setBackgroundResource(R.drawable.roomrank_share);
		mHeadRight.setVisibility(View.VISIBLE);
		mHeadRight.setText(R.string.share);
		
		mHeadBack.setOnClickListener(this);
		mHeadRight.setOnClickListener(this);
		
		mHotListView = (ListView) findViewById(R.id.public_items_listview);
		// The library's scroll listener lets images keep loading while the list scrolls slowly and
		// pauses the shared ImageLoader during a fling.
		boolean pauseOnScroll = false;
		boolean pauseOnFling = true;
		PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(), pauseOnScroll, pauseOnFling);
		mHotListView.setOnScrollListener(listener);
		

		mRoomRankAdapter = new RoomRankAdapter(this);
		mHotListView.setAdapter(mRoomRankAdapter);
	}

	private void initData() {
		// Reads back the extra written by launch. If it is absent, no request is made and the
		// header and list stay as the layout inflated them.
		room = (Room) getIntent().getSerializableExtra(ROOM);
		if (room != null) {
			mRoomRank = new RoomRank(Session.getCurrentAccount().uid, room.rid);
			mRoomRank.setListener(new RoomRankRequestListener());
			mRoomRank.getRoomRank();
		}
	}
	
	/**
	 * Fills the header block for the current account, and a null user hides the whole block. The
	 * rank text prefers mRankString. Otherwise a positive mRank of 3 becomes 第3名, and zero or a
	 * negative value falls back to the room_rank_50 string. Both rank views get the same text, and
	 * a negative mRank then decides which of the two is visible.
	 */
	private void showCurrentUserScore(final User user) {
		ImageView face_pager_head_image = (ImageView)findViewById(R.id.face_pager_head_image);
		View layout = findViewById(R.id.roomrank_headview_layout);
		if (user == null) {
			layout.setVisibility(View.GONE);
			return;
		}
		
		if (!TextUtils.isEmpty(user.mFace))ImageLoader.getInstance().displayImage(user.mFace, face_pager_head_image, ImageUtil.getOvalDefaultOption());
		if (!TextUtils.isEmpty(user.getFullName()))((TextView)findViewById(R.id.face_pager_nickname)).setText(user.getFullName());
		
		// Gender 1 picks the boy icon, and every other value, including 0, picks the girl icon.
		if (user.mGender == 1) {
			((ImageView)findViewById(R.id.face_pager_sex)).setImageResource(R.drawable.zone_image_boy);
		} else {
			((ImageView)findViewById(R.id.face_pager_sex)).setImageResource(R.drawable.zone_image_girl);
		}
		
		String rank = user.mRankString;
		if (TextUtils.isEmpty(rank)) {
			if (user.mRank > 0) {
				rank = "第" + user.mRank + "名";
			} else {
				rank = getString(R.string.room_rank_50);
			}
		}
		((TextView)findViewById(R.id.face_page_user_rank)).setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.face_page_user_no_rank)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.face_page_user_rank)).setText(rank);
		((TextView)findViewById(R.id.face_page_user_no_rank)).setText(rank);
		((TextView)findViewById(R.id.face_page_user_score)).setText(getString(R.string.high_score,user.mHighScore));
		
		// A negative rank means the user has no rank here, so the no-rank view is shown and the
		// score text is replaced with no_high_score.
		if (user.mRank < 0) {
			((TextView)findViewById(R.id.face_page_user_rank)).setVisibility(View.GONE);
			((TextView)findViewById(R.id.face_page_user_no_rank)).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.face_page_user_score)).setText(getString(R.string.no_high_score));
		}
		
		ImageView levelImage = (ImageView)findViewById(R.id.face_page_user_level);
		// The level image is requested only for a positive level; otherwise the view keeps what
		// the layout gives it.
		if(user.mLevel > 0)ImageLoader.getInstance().displayImage(Level.getLevelStaticImage(Level.ImageSize.SIM, user.mLevel), levelImage, ImageUtil.getDefaultLevelOption());
		// The auth badge is shown only when auth_info is non-empty, and its image comes from
		// authIcon rather than auth_info.
		if(TextUtils.isEmpty(user.auth_info) == false){
		    ImageLoaderUtil.displayImageBg(findViewById(R.id.face_page_user_auth), user.authIcon, ImageUtil.getDefaultLevelOption());
	        findViewById(R.id.face_page_user_auth).setVisibility(View.VISIBLE);
		}else{
		    findViewById(R.id.face_page_user_auth).setVisibility(View.GONE);
		}
	}
	
	private void showRoomRankUsers(final List<User> users) {
		// A null or empty list returns early, leaving any rows the adapter already holds.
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
				// Storing the returned object here is what gives onClick the mUser it checks
				// before sharing.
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
			finish();
			break;
		case R.id.head_right_margin:
			// Sharing needs a finished request with a user of non-negative rank. A click before
			// the reply, or from an unranked user, gets the no_room_rank toast instead.
			if (mRoomRank == null || mRoomRank.mUser == null || mRoomRank.mUser.mRank < 0) {
				Toaster.showLongAtCenter(this, getString(R.string.no_room_rank));
				return;
			}
			if (room != null) {
				// Takes an image of the rank layout through CameraUtil, and the returned path
				// becomes the share object's picPath.
				String picPath = CameraUtil.getCurrentDecorView(findViewById(R.id.room_rank_layout), "room_share_pic");
				String rank = mRoomRank.mUser.mRankString;
				// Unlike the header text, a positive mRank is shared as the bare number, so rank 3
				// gives "3" and not 第3名.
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
				ShareRoomActivity.launch(this, mShareObject);;
			}
		default :
			break;
		}
	}
}
