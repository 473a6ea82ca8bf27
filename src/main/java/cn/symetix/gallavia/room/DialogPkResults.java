/*
 * Shows a white, untitled dialog with one singer's contest result, read from a User: avatar, name,
 * gender icon, level badge, rank, song, gift count and value, and score. showDialog builds the
 * dialog, wires the two buttons through initView, shows it, then fills the views through
 * showInfToView and setSex. The share button needs a Room; it snapshots the dialog's view and
 * launches a share screen that carries the rank. The confirm button closes the dialog. Cancelling
 * the dialog drops this object's references to the activity, view, listener, user and room.
 */
package cn.symetix.gallavia.room;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import cn.symetix.gallavia.room.message.User;
import cn.symetix.gallavia.share.ShareObject;
import cn.symetix.gallavia.share.ShareRoomActivity;
import cn.symetix.gallavia.utils.CameraUtil;
import cn.symetix.gonghui.R;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.garretra.kshare.Session;
import com.garretra.kshare.requestobjs.Level;
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.requestobjs.ThirdConfig;
import com.garretra.kshare.utils.ImageUtil;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.UIUtil;

public class DialogPkResults implements View.OnClickListener {
	public static final String TAG = "ZoneActivity";
	private Activity activity;
	private User user;
	private Room room;
	private View view;
	private View.OnClickListener mOnClickListener;

	private Dialog dialog;

	/**
	 * Leaves room null, so the share button does nothing past the login check.
	 */
	public DialogPkResults(Activity activity, User user) {
		this.activity = activity;
		this.user = user;
	}

	// roompk
	public DialogPkResults(Activity activity, User user, Room room) {
		this.activity = activity;
		this.user = user;
		this.room = room;
	}

	public void showDialog() {
		dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawableResource(R.color.white);
		view = dialog.getLayoutInflater().inflate(R.layout.dialog_pk_results,
				null);
		initView(view);
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(false);
		// Back presses and cancelDialog both run this listener, since touches outside are set not
		// to cancel.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				activity = null;
				view = null;
				mOnClickListener = null;
				user = null;
				room = null;
			}
		});
		// The dialog was created just above and is not yet showing, so the else branch runs: the
		// keyboard is hidden, then the dialog is shown.
		if (dialog.isShowing()) {
			cancelDialog();
		} else {
			KShareUtil.hideSoftInputFromActivity(activity);
			dialog.show();
		}
		// Needs view set by the inflate above; it runs after show.
		showInfToView();
	}

	/**
	 * After the first call, dialog is null, so repeated calls do nothing.
	 */
	public void cancelDialog() {
		if (null != dialog) {
			dialog.cancel();
			dialog = null;
		}
	}

	private void initView(View v) {
		v.findViewById(R.id.face_pager_share_btn).setOnClickListener(this);
		v.findViewById(R.id.face_pager_true_btn).setOnClickListener(this);
	}

	private void showInfToView() {
		ImageView face_pager_head_image = (ImageView) view
				.findViewById(R.id.face_pager_head_image);
		View layout = view.findViewById(R.id.face_pager_layout);
		android.view.ViewGroup.LayoutParams params = layout.getLayoutParams();
		// Integer math multiplies first: a 1080-pixel screen gives 4 * 1080 / 5 = 864.
		params.width = 4 * UIUtil.getInstance().getmScreenWidth() / 5;
		layout.setLayoutParams(params);

		if (!TextUtils.isEmpty(user.mFace))
			ImageLoader.getInstance().displayImage(user.mFace,
					face_pager_head_image, ImageUtil.getOvalDefaultOption());
		if (!TextUtils.isEmpty(user.getFullName())) {
			((TextView) view.findViewById(R.id.face_pager_nickname))
					.setText(user.getFullName());
		}
		setSex(view);
		ImageView levelImage = (ImageView) view
				.findViewById(R.id.face_page_user_level);
		if (user.mLevel > 0) {
			String url = Level.getLevelStaticImage(Level.ImageSize.SIM,
					user.mLevel);
			ImageLoader.getInstance().displayImage(url, levelImage,
					ImageUtil.getDefaultLevelOption());
		}
		// A non-empty mRankString is used as is; otherwise a positive mRank becomes 第N名 (3 gives
		// 第3名), and zero or less uses the room_rank_50 string.
		String rank = user.mRankString;
		if (TextUtils.isEmpty(rank)) {
			if (user.mRank > 0)
				rank = "第" + user.mRank + "名";
			else
				rank = activity.getString(R.string.room_rank_50);
		}
		((TextView) view.findViewById(R.id.face_page_user_rank)).setText(rank);
		((TextView) view.findViewById(R.id.face_pager_song_name))
				.setText(user.mSongName);
		((TextView) view.findViewById(R.id.face_pager_gift_num)).setText(user.mGiftCount + "个");
		((TextView) view.findViewById(R.id.face_pager_gift_price)).setText(user.mGiftValue+"爱币");
		((TextView) view.findViewById(R.id.face_pager_total_sore)).setText("" + user.mScore);
	}

	private void setSex(View v) {
		// Only gender 1 gets the boy icon; every other value gets the girl icon.
		if (user.mGender == 1)
			((ImageView) v.findViewById(R.id.face_pager_sex))
					.setImageResource(R.drawable.zone_image_boy);
		else
			((ImageView) v.findViewById(R.id.face_pager_sex))
					.setImageResource(R.drawable.zone_image_girl);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.face_pager_share_btn:
			// Anonymous accounts get a login prompt and nothing is shared.
			if(Session.getCurrentAccount().isAnonymous()) {
				KShareUtil.tipLoginDialog(activity);
				break;
			}
			// Room is set only by the three-argument constructor, and view is cleared on cancel.
			if (room == null || view == null)
				break;
			// The returned path becomes the share object's picture.
			String picPath = CameraUtil.getCurrentDecorView(view,
					"room_share_pic");
			// Unlike the displayed rank, a positive mRank is shared as the bare number, so 3 stays
			// "3".
			String rank = user.mRankString;
			if (TextUtils.isEmpty(rank)) {
				if (user.mRank > 0)
					rank = user.mRank + "";
				else
					rank = activity.getString(R.string.room_rank_50);
			}
			ShareObject mShareObject = new ShareObject(room,
					ThirdConfig.ThirdInfoType.RoomPk,
					activity.getString(R.string.share_rank_sina), null,
					rank);
			mShareObject.picPath = picPath;
			ShareRoomActivity.launch(activity, mShareObject);
			// Cancels directly, which runs the cancel listener but leaves the dialog field set.
			dialog.cancel();

			break;
		case R.id.face_pager_true_btn:
			cancelDialog();
			break;
		default:
			break;
		}
	}
}
