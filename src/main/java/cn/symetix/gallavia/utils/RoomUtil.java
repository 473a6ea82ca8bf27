/*
 * Gathers room helpers: classifying an operator and target by their admin, vice and VIP flags,
 * choosing audio or video before requesting the mic, checking whether the device may do video,
 * keeping a recent-rooms list in a file, and requesting a random room to start a live session. The
 * mic flow always ends by sending get_mic_notify_broadcast and finish_activity_broadcast and
 * finishing the activity.
 */
package cn.symetix.gallavia.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;

import cn.symetix.gonghui.R;

import com.garretra.kshare.KShareApplication;
import com.garretra.kshare.Session;
import com.garretra.kshare.http.ContextError;
import com.garretra.kshare.log.SystemDevice;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.requestobjs.RoomList;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.requestobjs.Song;
import com.garretra.kshare.utils.KShareUtil;
import com.garretra.kshare.utils.PreferencesUtils;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.utils.ULog;

import java.io.File;
import java.io.Serializable;

public class RoomUtil {
	public static int ROOM_RORD_LENGTH = 50;
	/**
	 * Preference key read by sendGetMicBroadcast; when false the media chooser is skipped and
	 * audio is sent.
	 */
	public static final String IS_ALLOW_VIDEO = "is_allow_video";
	
	/**
	 * Branches are tested top to bottom and the first match wins, so an operator who is both admin
	 * and VIP acting on a vice gives Owner_Vice. operator must be non-null for the
	 * case-insensitive name check. When no branch matches, such as an admin acting on a different
	 * admin with no other role, the result stays Owner_Owner.
	 */
	public static OperationType getOperationType(String operator, String user){
		boolean operatorAdmin = cn.symetix.gallavia.room.test.SimpleLiveRoomActivity.isAdminUser(operator);
		boolean operatorVice = cn.symetix.gallavia.room.test.SimpleLiveRoomActivity.isViceUser(operator);
		boolean operatorVip = cn.symetix.gallavia.room.test.SimpleLiveRoomActivity.isVipUser(operator);
		
		boolean userAdmin = cn.symetix.gallavia.room.test.SimpleLiveRoomActivity.isAdminUser(user);
		boolean userVice = cn.symetix.gallavia.room.test.SimpleLiveRoomActivity.isViceUser(user);
		boolean userVip = cn.symetix.gallavia.room.test.SimpleLiveRoomActivity.isVipUser(user);
		
		OperationType type = OperationType.Owner_Owner;
		if(operator.equalsIgnoreCase(user)){
			type = OperationType.Owner_Owner;
		}else if(operatorAdmin && userVice){
			type = OperationType.Owner_Vice;
		}else if(operatorAdmin && !userAdmin && !userVice && !userVip){
			type = OperationType.Owner_User;
		}else if(operatorVice && userAdmin){
			type = OperationType.Vice_Owner;
		}else if(operatorVice && userVice){
			type = OperationType.Vice_Vice;
		}else if(operatorVice && !userAdmin && !userVice && !userVip){
			type = OperationType.Vice_User;
		}else if(!operatorAdmin && !operatorVice && !operatorVip && userAdmin){
			type = OperationType.User_Owner;
		}else if(!operatorAdmin && !operatorVice && !operatorVip && userVice){
			type = OperationType.User_Vice;
		}else if(!operatorAdmin && !operatorVice && !operatorVip && !userAdmin && !userVice && !userVip){
			type = OperationType.User_User;
		}else if(operatorVip && userAdmin){
			type = OperationType.Vip_Owner;
		}else if(operatorVip && userVice){
			type = OperationType.Vip_Vice;
		}else if(operatorVip && userVip){
			type = OperationType.Vip_Vip;
		}else if(operatorVip && !userAdmin && !userVice && !userVip){
			type = OperationType.Vip_User;
		}else if(operatorAdmin && userVip){
			type = OperationType.Owner_Vip;
		}else if(operatorVice && userVip){
			type = OperationType.Vice_Vip;
		}else if(!operatorAdmin && !operatorVice && !operatorVip && userVip){
			type = OperationType.User_Vip;
		}
		return type;
	}
	
	/**
	 * Sends audio at once when the video preference is off or isCanVideo(true) fails; otherwise
	 * shows a full-screen chooser.
	 */
	public static void sendGetMicBroadcast(final Activity mContext, final Song song){
		ULog.d("allowVideo", "allowVideo="+PreferencesUtils.loadPrefBooleanWriteable(mContext, IS_ALLOW_VIDEO, false));
		if(!PreferencesUtils.loadPrefBooleanWriteable(mContext, IS_ALLOW_VIDEO, false) || !isCanVideo(true)) {
			Intent i = new Intent("get_mic_notify_broadcast");
			i.putExtra("song", (Serializable) song);
			i.putExtra("media", "audio");
			ULog.d("LiveRoomActivity", "intent.getAction: " + song.toString());
			mContext.sendBroadcast(i);
			mContext.sendBroadcast(new Intent("finish_activity_broadcast"));
			mContext.finish();
		} else {
			KShareUtil.hideSoftInputFromActivity(mContext);
			final Dialog dialog = new Dialog(mContext);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
			View  view = LayoutInflater.from(mContext).inflate(R.layout.layout_record_type, null);
			dialog.setContentView(view);
			dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			dialog.setCanceledOnTouchOutside(true);
			
			if(dialog.isShowing()){
				dialog.cancel();
				return;
			}
			// One listener serves all six buttons: every click closes the dialog, but only the
			// audio and video mic buttons broadcast, with media "audio" or "V"; the other four
			// buttons just dismiss it.
			OnClickListener mOnClickListener = new OnClickListener() {
				private Song cloneSong;

				@Override
				public void onClick(View v) {
					dialog.cancel();
					boolean isclick = false;
					
					Intent i = new Intent("get_mic_notify_broadcast");
					i.putExtra("song", (Serializable) song);
		        	
					switch (v.getId()) {
					case R.id.btn_audio_on_mic:
						isclick = true;
						i.putExtra("media", "audio");
						break;
					case R.id.btn_video_on_mic:
						isclick = true;
						i.putExtra("media", "V");
						break;
					default:
						break;
					}
					
					if(isclick){
						ULog.d("LiveRoomActivity", "intent.getAction: " + song.toString());
						mContext.sendBroadcast(i);
						mContext.sendBroadcast(new Intent("finish_activity_broadcast"));
						mContext.finish();
					}
				}
			};
			view.findViewById(R.id.layout_record_bottom).setVisibility(View.GONE);
			view.findViewById(R.id.btn_video_on_mic).setOnClickListener(mOnClickListener);
			view.findViewById(R.id.btn_audio_on_mic).setOnClickListener(mOnClickListener);
			view.findViewById(R.id.btn_video_record).setOnClickListener(mOnClickListener);
			view.findViewById(R.id.btn_record_close).setOnClickListener(mOnClickListener);
			view.findViewById(R.id.btn_audio_record).setOnClickListener(mOnClickListener);
			view.findViewById(R.id.btn_video_record_hechang).setOnClickListener(mOnClickListener);
			dialog.show();
		}
	}
	
	public static enum OperationType{
		Owner_Owner,
		Owner_Vice,
		Owner_User,
		
		Vice_Owner,
		Vice_Vice,
		Vice_User,
		
		User_Owner,
		User_Vice,
		User_User,
		
		Vip_Owner,
		Vip_Vice,
		Vip_Vip,
		Vip_User,
		
		Owner_Vip,
		Vice_Vip,
		User_Vip,
	}
	
	/**
	 * Starts true and any failing check clears it: one core, or total memory at or below 358400
	 * (350*1024), fails. With checknet true the stored server video flag must also be set.
	 */
	public static boolean isCanVideo(boolean checknet) {
		boolean ret = true;
		if (SystemDevice.getNumCores() <= 1 || SystemDevice.getTotalMemory() <= 350 * 1024) {
			ret = false;
		}
		if (Build.VERSION.SDK_INT < 9) {// ANDROID2.3之前无法使用视频连麦
			ret = false;
		}
		
		if (checknet) {
			if (ret && SharedPreferencesUtil.getServiceVideoSupport(KShareApplication.getInstance())){
				ret = true;
			} else {
				ret = false;
			}
		}
		return ret;
	}
	
	/**
	 * Same checks as isCanVideo, but the SDK floor is 14 instead of 9.
	 */
	public static boolean isCanLocalVideo(boolean checknet) {
		boolean ret = true;
		if (SystemDevice.getNumCores() <= 1 || SystemDevice.getTotalMemory() <= 350 * 1024) {
			ret = false;
		}
		if (Build.VERSION.SDK_INT < 14) {// ANDROID4.0之前无法使用本地视频录音
			ret = false;
		}
		
		if (checknet) {
			if (ret && SharedPreferencesUtil.getServiceVideoSupport(KShareApplication.getInstance())){
				ret = true;
			} else {
				ret = false;
			}
		}
		return ret;
	}
	
	/**
	 * Skips a null room, an empty rid or the current account's own room, then runs the file update
	 * on mHandler's thread. A current account must exist.
	 */
	public static void saveRoomVisitRord(final Room room, Handler mHandler) {
		if(room == null || TextUtils.isEmpty(room.rid)){
			return;
		}
		
		if(Session.getCurrentAccount().mRoom != null && Session.getCurrentAccount().mRoom.rid.equalsIgnoreCase(room.rid)){
			return;
		}
		
		Runnable r = new Runnable() {
			@Override
			public void run() {
				RoomList list = (RoomList) SharedPreferencesUtil.getObjectFromFile(KShareApplication.getInstance(), "room_list");
				if(list == null){
					list = new RoomList(RoomList.RoomListType.LIST);
				}
				// Drops an earlier entry with the same rid, ignoring case, so the room moves to
				// the front instead of appearing twice; breaking right after the remove ends the
				// loop before the iterator sees the changed list.
				for(Room r : list.getList()){
					if(room.rid.equalsIgnoreCase(r.rid)){
						list.getList().remove(r);
						break;
					}
				}
				list.getList().add(0, room);
				// Only one entry is dropped, which holds the cap while the stored list was within
				// it: 50 stored plus a new room gives 51, then the last is removed to return to
				// 50; revisiting a stored room gives 49 then 50 with nothing dropped.
				if(list.length() > ROOM_RORD_LENGTH){// 只显示50条数据
					list.getList().remove(list.length() - 1);
				}
				
				SharedPreferencesUtil.saveObjectToFile(KShareApplication.getInstance(), list, "room_list");
			}
		};
		
		mHandler.post(r);
	}
	
	/**
	 * Anonymous accounts get a login prompt, and a song whose local file is gone gets a toast;
	 * neither sends a request. Otherwise a Room request with media type mMedia is sent, and on
	 * success the returned Room opens SimpleLiveRoomActivity with the song and mMedia.
	 */
	public static void getRondRoom(final Activity activity, final String mMedia, final Song song) {
		if(Session.getCurrentAccount().isAnonymous()){
			KShareUtil.tipLoginDialog(activity);
			return;
		}
		 
		File file = new File(song.fileURL);
		if (!file.exists()) {
			KShareUtil.showToast(activity, R.string.song_delete_for_error);
			return;
		}
		
		Room room = new Room();
		room.mediatype = mMedia;
		room.setListener(new SimpleRequestListener() {
			
			@Override
			public void onRequestFinished(RequestObj rObj) {
				super.onRequestFinished(rObj);
				if(rObj instanceof Room){
					Room mRoom = (Room)rObj;
					cn.symetix.gallavia.room.test.SimpleLiveRoomActivity.launch(activity, mRoom, song, mMedia);
				}
			}
			
			@Override
			public void onRequestFailed(RequestObj rObj) {
				super.onRequestFailed(rObj);
				// Errno -1000 ends silently; any other code is shown as a centered toast with
				// ContextError's message.
				if(rObj.getErrno() == -1000){
					return;
				}
				Toaster.showLongAtCenter(activity, ContextError.getErrorString(rObj.getErrno(), rObj.getErrObj()));
			}
		});
		room.getRondomRoomInfo();
	}
}
