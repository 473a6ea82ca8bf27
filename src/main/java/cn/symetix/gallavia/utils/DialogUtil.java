/*
 * Builds and shows untitled dialogs: a plain one that wraps a caller's view, and a picker of
 * record types for a Song. The picker's one click listener handles every button. Mic buttons pass
 * the original song to RoomUtil. Record buttons clone the song, set the chosen mode on the clone
 * and launch recording with it, so the caller's Song is never changed by them.
 */
package cn.symetix.gallavia.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.TextView;

import cn.symetix.gallavia.record.RecordFragmentActivity;
import cn.symetix.gonghui.R;

import com.garretra.kshare.requestobjs.Song;
import com.garretra.kshare.utils.Toaster;

public class DialogUtil {
	
	
	/**
	 * A click anywhere on view cancels the dialog, as does a touch outside it, and
	 * mOnCancelListener is called in either case.
	 */
	public static Dialog showMyAlertDialog(final Activity activity, View view, DialogInterface.OnCancelListener mOnCancelListener) {
		/* 定义Dialog布局和参数 */
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawableResource(R.color.white);
		
		dialog.setContentView(view);
		
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnCancelListener(mOnCancelListener);
		// A Dialog created just above has not been shown yet, so it is the else branch that runs.
		if (dialog.isShowing()) {
			dialog.cancel();
		} else {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			});
			dialog.show();
		}

		return dialog;
	}
	/**
	 * 显示录制对话框
	 */
	
	public static Dialog showRecordDialog(Song song, Activity context) {
		return showRecordDialog(song, context, true);
	}
	
	/**
	 * isStopMusic is passed on to RecordFragmentActivity.launch; the two-argument overload passes
	 * true.
	 */
	public static Dialog showRecordDialog(final Song song, final Activity context, final boolean isStopMusic) {
		/* 定义Dialog布局和参数 */
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
		
		final View view = LayoutInflater.from(context).inflate(R.layout.layout_record_type, null);
		
		dialog.setContentView(view);
		/* 设置Dialog大小 */
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		dialog.setCanceledOnTouchOutside(true);
		if (dialog.isShowing()) {
			dialog.cancel();
		} else {
			final View.OnClickListener mOnClickListener = new View.OnClickListener() {
				private Song cloneSong;
				@Override
				public void onClick(View v) {
					try {
						// Each click clones again from the original, so mode changes never reach
						// the caller's song; a clone failure is only printed.
						cloneSong = (Song) song.clone();
					} catch (CloneNotSupportedException e) {
						e.printStackTrace();
					}
					// The dialog closes on every button, including close, before the chosen action
					// runs.
					dialog.cancel();
					boolean isclick = false;
					switch (v.getId()) {
					case R.id.btn_video_on_mic:
						cn.symetix.gallavia.utils.RoomUtil.getRondRoom(context, "video", song);
						break;
					case R.id.btn_audio_on_mic:
						cn.symetix.gallavia.utils.RoomUtil.getRondRoom(context, "audio", song);
						break;
					case R.id.btn_video_record:
						// 判断是否支持视频录制
						if (!cn.symetix.gallavia.utils.RoomUtil.isCanLocalVideo(false)) {
							Toaster.showLong(context, "你的机型暂不支持视频录制！需要双核和4.0操作系统哦！");
							return;
						}
						// For an invited song, recording becomes a chorus: the clone keeps the
						// invite's fcid and gets is_hechang set, while is_invite is cleared in
						// both branches.
						if (song.is_invite) {
							cloneSong.is_invite = false;// 视频录制不是邀请模式
							cloneSong.fcid = song.fcid;// 保持是合唱模式
							cloneSong.is_hechang = true;
						} else {
							cloneSong.is_invite = false;
						}
						isclick = true;
						cloneSong.media = "v";
						break;
					case R.id.btn_audio_record:
						if (song.is_invite) {
							cloneSong.is_invite = false;// 音频录制不是邀请模式
							cloneSong.fcid = song.fcid;// 保持是合唱模式
							cloneSong.is_hechang = true;
						} else {
							cloneSong.is_invite = false;
						}
						isclick = true;
						break;
					// This button is hidden for invited songs, so only the non-invite branch acts:
					// it marks the clone as a new invite.
					case R.id.btn_video_record_hechang:
						if (song.is_invite) {
							
						} else {
							cloneSong.is_invite = true;
							cloneSong.is_hechang = false;
							isclick = true;
						}
						break;
					case R.id.btn_record_close:
						break;
					default:
						break;
					}
					// Recording starts only after one of the three record buttons, and only when
					// the song has a file URL.
					if (isclick && !TextUtils.isEmpty(cloneSong.fileURL)) {
						RecordFragmentActivity.launch(context, cloneSong, isStopMusic);
					}
				}
			};
			
			
			// Invited songs hide the chorus-invite button and relabel the two record buttons with
			// chorus text.
			if (song.is_invite) {
				view.findViewById(R.id.btn_video_record_hechang).setVisibility(View.GONE);
				((TextView) view.findViewById(R.id.btn_video_record)).setText(R.string.video_hechang);
				((TextView) view.findViewById(R.id.btn_audio_record)).setText(R.string.audio_hechang);
			} else {
				view.findViewById(R.id.btn_video_record_hechang).setVisibility(View.VISIBLE);
				((TextView) view.findViewById(R.id.btn_video_record)).setText(R.string.video_record);
				((TextView) view.findViewById(R.id.btn_audio_record)).setText(R.string.audio_record);
			}
			view.findViewById(R.id.btn_video_on_mic).setOnClickListener(mOnClickListener);
			view.findViewById(R.id.btn_audio_on_mic).setOnClickListener(mOnClickListener);
			view.findViewById(R.id.btn_video_record).setOnClickListener(mOnClickListener);
			view.findViewById(R.id.btn_record_close).setOnClickListener(mOnClickListener);
			view.findViewById(R.id.btn_audio_record).setOnClickListener(mOnClickListener);
			
			view.findViewById(R.id.btn_video_record_hechang).setOnClickListener(mOnClickListener);

			dialog.show();
		}

		return dialog;
	}
}
