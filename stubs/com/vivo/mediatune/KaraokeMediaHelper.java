// Stand-in for vivo's KaraokeMediaHelper, the in-ear monitor (karaoke mode) of vivo phones. No
// such device here: it reports itself unsupported (isKTVMode is false, so the caller closes it
// again) and every setting does nothing.
package com.vivo.mediatune;

import android.content.Context;

public class KaraokeMediaHelper {

	public KaraokeMediaHelper(Context context) {
	}

	public void openKTVDevice() {
	}

	public void closeKTVDevice() {
	}

	/** Whether the device runs in karaoke mode: never, as there is no such device. */
	public boolean isKTVMode() {
		return false;
	}

	public void setVoiceOutParam(int mode) {
	}

	public void setPlayFeedbackParam(int mode) {
	}

	public void setKTVNSMode(int mode) {
	}

	public void setPreModeParam(int mode) {
	}

	public void setFbDlyParam(int delay) {
	}

	public void setFbGainParam(int gain) {
	}

	public void setRoomTypeParam(int type) {
	}

	public void setMusicVolParam(int vol) {
	}

	public void setMicVolParam(int vol) {
	}

	public void setEchoVolParam(int vol) {
	}
}
