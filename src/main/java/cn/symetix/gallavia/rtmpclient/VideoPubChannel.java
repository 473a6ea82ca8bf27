/*
 * A publish-side channel that forwards encoded frames and size changes to manager2 as output
 * (isInput false), for the cid and sid stored in mFinger. Missing or unparsable ids default to 0.
 * Once stopChannel sets shouldStop, both pushdata and updateVideoSize are ignored. Without
 * manager2, nothing is sent and isConnected reports false.
 */
package cn.symetix.gallavia.rtmpclient;

import android.text.TextUtils;

public class VideoPubChannel extends Channel implements PubInterface{

	public VideoPubChannel(String name, String[] finger) {
		super(name, finger);
	}

	@Override
	public void startChannel() {

	}

	@Override
	public void stopChannel() {
		int sid = 0;
		int cid = 0;
		if (!TextUtils.isEmpty(mFinger.get("sid"))) {
			try {
				sid = Integer.parseInt(mFinger.get("sid"));
			} catch (Exception e) {
			}
		}
		
		if (!TextUtils.isEmpty(mFinger.get("cid"))) {
			try {
				cid = Integer.parseInt(mFinger.get("cid"));
			} catch (Exception e) {
			}
		}
		shouldStop = true;
	}

	@Override
	public void pushdata(byte[] data, int size, long pts, boolean keyframe) {
		int sid = 0;
		int cid = 0;
		if (!TextUtils.isEmpty(mFinger.get("sid"))) {
			try {
				sid = Integer.parseInt(mFinger.get("sid"));
			} catch (Exception e) {
			}
		}
		
		if (!TextUtils.isEmpty(mFinger.get("cid"))) {
			try {
				cid = Integer.parseInt(mFinger.get("cid"));
			} catch (Exception e) {
			}
		}
		
		if (manager2 != null && !shouldStop) {
			manager2.pushdata(cid, sid, false, data, size, pts, keyframe);
		}
	}

	@Override
	public void pushdata(byte[] data, int size) {

	}

	@Override
	public void stop() {
		stopChannel();
	}

	@Override
	public void start() {
		startChannel();
	}
	
	@Override
	public boolean isConnected() {
		boolean ret = false;
		if (manager2 != null) {
			int cid = 0;
			if (!TextUtils.isEmpty(mFinger.get("cid"))) {
				try {
					cid = Integer.parseInt(mFinger.get("cid"));
				} catch (Exception e) {
					return ret;
				}
			}
			ret = manager2.isConnected(cid);
		}
			
		return ret;
	}

	@Override
	public void updateVideoSize(VideoSize in, VideoSize out, int bitrate, int quality) {
		int sid = 0;
		int cid = 0;
		if (!TextUtils.isEmpty(mFinger.get("sid"))) {
			try {
				sid = Integer.parseInt(mFinger.get("sid"));
			} catch (Exception e) {
			}
		}
		
		if (!TextUtils.isEmpty(mFinger.get("cid"))) {
			try {
				cid = Integer.parseInt(mFinger.get("cid"));
			} catch (Exception e) {
			}
		}
		
		if (manager2 != null && !shouldStop) {
			// Passes the input size as the source dimensions and the output size as the encoded
			// dimensions, with the given bitrate and quality.
			manager2.changeInputConfig(cid, sid, false, in.width, in.height, out.width, out.height, bitrate, quality);
		}
	}

}
