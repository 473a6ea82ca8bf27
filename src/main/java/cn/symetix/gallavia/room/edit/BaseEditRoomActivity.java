/*
 * Base screen for editing a room's chat-frequency, flower-sending-frequency and talk-level limits.
 * initView binds three clickable rows and their value labels, then starts a RoomProperty request
 * whose empty listener means the option lists are only read from mRoomProperty when a row is
 * clicked. showResultView renders the limits already in mRoom. A row click opens a choice dialog,
 * and the picked string is shown on the row and written into mRoom's matching setting_ field.
 * mRoom is never assigned here, so it must be set before showResultView runs or a choice is
 * picked.
 */
package cn.symetix.gallavia.room.edit;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.symetix.gallavia.ui.BaseFragmentActivity;
import cn.symetix.gonghui.R;

import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.requestobjs.RoomProperty;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.widget.MMAlert;

import java.util.ArrayList;

public class BaseEditRoomActivity extends BaseFragmentActivity implements View.OnClickListener {
	
	/**
	 * Must be non-null before showResultView runs or a dialog choice is made, because both read or
	 * write its fields directly.
	 */
	public Room mRoom;
	/**
	 * Created only in initDate, so initView must run before any row click or onClick dereferences
	 * null.
	 */
	private RoomProperty mRoomProperty;
	private TextView tvTalkFre,tvFlowerFre,tvTalkGrade;
	
	/**
	 * Holds the options of the dialog shown most recently; the selection callback indexes this
	 * field, not the array passed in.
	 */
	private String[] items;
	
	/**
	 * Does nothing on completion; the loaded option lists stay inside mRoomProperty and are read
	 * on each click.
	 */
	private SimpleRequestListener listener = new SimpleRequestListener(){

		@Override
		public void onRequestFinished(RequestObj rObj) {
		}
		
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	public void initView(){
		
		findViewById(R.id.edit_room_talk_frequency_layout).setOnClickListener(this);
		findViewById(R.id.edit_room_send_flower_frequency_layout).setOnClickListener(this);
		findViewById(R.id.edit_room_talk_grade_layout).setOnClickListener(this);
		
		tvTalkFre = (TextView) findViewById(R.id.edit_room_talk_frequency);
		tvFlowerFre = (TextView) findViewById(R.id.edit_room_send_flower_frequency);
		tvTalkGrade = (TextView) findViewById(R.id.edit_room_talk_grade);
		
		initDate();
	}
	
	private void initDate(){
		mRoomProperty = new RoomProperty();
		mRoomProperty.setListener(listener);
		mRoomProperty.getCommonProperty();
	}
	
	public void showResultView(){
		// Each limit shows the no-limit string when 0, otherwise the number plus a suffix, e.g.
		// talk_fre_time 30 becomes "30s".
		if(mRoom.talk_fre_time == 0){
			tvTalkFre.setText(R.string.room_talk_frequency_no_limit);
		}else{
			tvTalkFre.setText(mRoom.talk_fre_time + "s");
		}
		if(mRoom.send_flower_fre_time == 0){
			tvFlowerFre.setText(R.string.room_talk_frequency_no_limit);
		}else{
			tvFlowerFre.setText(mRoom.send_flower_fre_time + "s");
		}
		if(mRoom.talk_level == 0){
			tvTalkGrade.setText(R.string.room_talk_frequency_no_limit);
		}else{
			tvTalkGrade.setText(mRoom.talk_level + "级");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.edit_room_send_flower_frequency_layout:
			showAlertListView(mRoomProperty.flower_interval,
					getResources().getStringArray(R.array.room_talk_frequency_item),
					getString(R.string.room_send_flower_frequency_title),tvFlowerFre);
			break;
		case R.id.edit_room_talk_frequency_layout:
			showAlertListView(mRoomProperty.talk_interval,
					getResources().getStringArray(R.array.room_talk_frequency_item),
					getString(R.string.room_talk_frequency_title),tvTalkFre);
			break;
		case R.id.edit_room_talk_grade_layout:
			showAlertListView(mRoomProperty.level_restrict,
					getResources().getStringArray(R.array.room_talk_grade_item),
					getString(R.string.room_talk_grade_title),tvTalkGrade);
			break;
		}
	}

	/**
	 * Prefers the server-supplied list, e.g. three entries give a three-item dialog; an empty list
	 * falls back to the resource array passed as defaulItems.
	 */
	private void showAlertListView(ArrayList<String> list,String[] defaulItems,String title, final TextView view) {

		if (list.size() > 0) {
			items = new String[list.size()];
			for (int i = 0; i < list.size(); i++) {
				items[i] = list.get(i);
			}
		} else {
			items = defaulItems;
		}
		MMAlert.showAlertListView(this, title, items, null, true,
				new MMAlert.OnAlertSelectId() {

					@Override
					public void onClick(int whichButton) {
							// Guards against an index past the current options before the text is
							// applied.
							if( whichButton < items.length){
								setText(view,items[whichButton]);
							}
					}
				});
	}
	
	 /**
	  * Empty text is ignored. "0" shows a fixed label and anything else gets "s"; for the grade
	  * row a non-zero value is then overwritten with a level suffix, so "5" ends as "5" plus that
	  * suffix. The raw string, not the label, is stored in mRoom.
	  */
	 private void setText(TextView view, String text){
		 if(!TextUtils.isEmpty(text)){
			 if("0".equalsIgnoreCase(text)){
				 view.setText("无限制");
			 }else{
				 view.setText(text+"s");
			 }
			 // Chooses the target field by comparing view identity against the three cached
			 // labels.
			 if(view == tvTalkGrade){
				 if(!"0".equalsIgnoreCase(text)){
					 view.setText(text + "级");
				 }
				 mRoom.setting_talk_level = text;
			 }else if(view == tvTalkFre){
				 mRoom.setting_talk_fre_time = text;
			 }else if(view == tvFlowerFre){
				 mRoom.setting_send_flower_fre_time = text;
			 }
		 }
	 }
}
