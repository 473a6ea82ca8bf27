/*
 * An Activity whose onCreate only calls the superclass, setting no content view or state.
 */
package cn.symetix.gallavia.room;

import android.app.Activity;
import android.os.Bundle;

public class SendRoomNoticeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
