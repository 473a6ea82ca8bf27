/*
 * Declares the four lifecycle callbacks an activity-like object must supply.
 */
package cn.symetix.gallavia.room;

import android.os.Bundle;

public interface AbstractActivity {
	public void onCreate(Bundle savedInstanceState);

	public void onResume();

	public void onPause();
	
	public void onDestroy();
}
