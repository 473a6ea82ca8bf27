/*
 * Makes every recording fragment accept forwarded volume-key directions and posted message codes,
 * and leaves the handling to each subclass.
 */
package cn.symetix.gallavia.realtime.record;

import android.support.v4.app.Fragment;

/**
 * Base of the real-time recording fragments. The host activity forwards the volume keys with
 * adjustStreamVolume, and TongingPopupWindow posts its messages (4002: hide the audio panel) back
 * through handleMessage.
 */
public abstract class BaseFragment extends Fragment {

	public abstract void adjustStreamVolume(int direction);

	public abstract void handleMessage(int what);
}
