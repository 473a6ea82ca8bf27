/*
 * Shows report menus for a user or a room and sends the chosen reason through Report. Each popup
 * lists fixed reasons; picking the last one opens showReportDialog, where free text is typed and
 * sent instead, while other picks send the reason's own text when an account is logged in. Both
 * popups return without showing anything when the activity is null or finishing, or when the id or
 * nickname is empty.
 */
package cn.symetix.gallavia.utils;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;

import cn.symetix.gonghui.R;

import com.garretra.kshare.Session;
import com.garretra.kshare.requestobjs.Report;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.widget.MMAlert;

public class ReportUtil {
	public static void showPopupWindow(final Activity activity, final String uid, final String nickname){
		if(activity == null || activity.isFinishing() || TextUtils.isEmpty(uid) || TextUtils.isEmpty(nickname)){
			return;
		}
		final String items[] = {"政治或色情内容", "歌曲来源（引用原唱.非手机录制）", "侵权（盗用他人作品和肖像）", "人身攻击.辱骂类文字", "发表垃圾评论进行骚扰", "其它原因"};
		MMAlert.showAlertListView(activity, null, items, null, true, new MMAlert.OnAlertSelectId() {
			@Override
			public void onClick(int whichItem) {
				// Index 5 is the last of the six entries, so it opens the free-text dialog with a
				// null room id; 101 is outside the list and returns without reporting.
				if(whichItem == 5 || whichItem == 101){
					if(whichItem == 5){
						showReportDialog(activity, uid, null, nickname);
					}
					return;
				}
				// With no current account nothing is sent and no toast appears.
				if(Session.getCurrentAccount() != null){
					new Report().report(uid, nickname, items[whichItem]);
					Toaster.showLong(activity, "感谢举报!");
				}
			}
		});
	}
	
	public static void showRoomPopupWindow(final Activity activity,  final String rid, final String nickname){
		if(activity == null || activity.isFinishing() || TextUtils.isEmpty(rid) || TextUtils.isEmpty(nickname)){
			return;
		}
		final String items[] = {"房间包含色情暴力内容", "房间包含政治反动内容", "房间包含言语攻击和辱骂", "其它"};
		MMAlert.showAlertListView(activity, null, items, null, true, new MMAlert.OnAlertSelectId() {
			@Override
			public void onClick(int whichItem) {
				// Same scheme as the user menu, but the last entry is index 3 and the dialog gets
				// a null user id.
				if(whichItem == 3 || whichItem == 101){
					if(whichItem == 3){
						showReportDialog(activity, null, rid, nickname);
					}
					return;
				}
				if(Session.getCurrentAccount() != null){
					new Report().reportRoom(rid, nickname, items[whichItem]);
					Toaster.showLong(activity, "感谢举报");
				}
			}
		});
	}
	
	/**
	 * Callers in this class pass one of uid and rid as null; each non-empty id gets its own report
	 * carrying the typed text.
	 */
	public static void showReportDialog(final Activity activity, final String uid, final String rid, final String nickname){
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawableResource(R.color.white);
		final View view = dialog.getLayoutInflater().inflate(R.layout.zone_report_dialog, null);
		EditText report_edittext = (EditText)view.findViewById(R.id.report_edittext);
		report_edittext.setSelection(0);
		dialog.setContentView(view);
		if(dialog.isShowing()){
			dialog.cancel();
		}else {
			view.findViewById(R.id.report_send_btn).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					EditText report_edittext = (EditText)view.findViewById(R.id.report_edittext);
					// Empty text only shows a toast and leaves the dialog open; it closes after a
					// successful send or a cancel.
					if(!TextUtils.isEmpty(report_edittext.getText())){
						if(!TextUtils.isEmpty(uid)){
							new Report().report(uid, nickname, report_edittext.getText().toString());
						}
						if(!TextUtils.isEmpty(rid)){
							new Report().reportRoom(rid, nickname, report_edittext.getText().toString());
						}
						Toaster.showLong(activity, "感谢举报!");
						dialog.cancel();
					}else {
						Toaster.showLong(activity, "举报內容不能为空");
					}
				}
			});
			view.findViewById(R.id.report_cancel_btn).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			});
			dialog.show();
		}
	}
}
