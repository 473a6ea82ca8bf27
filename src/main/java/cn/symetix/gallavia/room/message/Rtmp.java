/*
 * Holds RTMP stream addresses parsed from a JSON object: the audio and publish URLs, parameters
 * and checksum, plus one RtmpUrls entry per stream in "urls". Each entry records its audio and
 * video URLs, media type, uid and host, and whether the "streams" object marks it as a mixed
 * stream.
 */
package cn.symetix.gallavia.room.message;

import android.text.TextUtils;

import com.garretra.kshare.utils.ULog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Rtmp implements Serializable {


	private static final long serialVersionUID = 5864034354439894629L;
	public String urlaud = null;
	public String urlpub = null;
	public String params = null;
	public String checksum = null;
	/**
	 * Replaced only when a non-empty "urls" array arrives; an absent or empty array keeps the
	 * previous entries.
	 */
	public List<RtmpUrls> urlsList = new ArrayList<Rtmp.RtmpUrls>();

	public class RtmpUrls implements Serializable {
		public String urlAudio = null;
		public String urlVideo = null;
		public String media = null;
		public String uid = null;
		public String host = null;
		public boolean isMixStream = false;

		/**
		 * "V" is widened to "video" and a missing media reads as audio. A missing or empty host
		 * falls back to a fixed default address.
		 */
		public void parseUrls(JSONObject obj) {
			urlAudio = obj.optString("a", "");
			urlVideo = obj.optString("v", "");
			media = obj.optString("media", "audio");
			if (media.equalsIgnoreCase("V")) {
				media = "video";
			}
			uid = obj.optString("uid", "");
			this.host = obj.optString("host");
			if (TextUtils.isEmpty(this.host)) {
				this.host = "203.0.113.10:1936";			
				}
			
		}
		public String toString(){
			return "media: "+media +"; uid: "+uid +"; a: "+urlAudio +"; v: "+urlVideo;
		}
	}

	/**
	 * A null object changes nothing. A JSONException stops the loop, keeping the entries already
	 * added and skipping the logging.
	 */
	public void parseRtmp(JSONObject obj) {
		if (obj != null) {
			try {
				urlaud = obj.optString("urlaud", "");
				urlpub = obj.optString("urlpub", "");
				params = obj.optString("params", "");
				checksum = obj.optString("checksum", "");
				
				JSONObject streams = obj.optJSONObject("streams");
				JSONArray urls = obj.optJSONArray("urls");
				
				if (urls != null && urls.length() > 0) {
					urlsList.clear();
					for(int i=0;i<urls.length();i++){
						Object object = urls.get(i);
						if (object != null && object != JSONObject.NULL ) {
							RtmpUrls rtmpUrls = new RtmpUrls();
							// getJSONObject throws when the element is not an object, for example
							// a string, and that exception ends the whole parse.
							rtmpUrls.parseUrls(urls.getJSONObject(i));
							rtmpUrls.isMixStream = getIsMixStream(streams, i);
							urlsList.add(rtmpUrls);
						}						
					}
					
					ULog.d("SocketRouter", "RtmpUrls="+urlsList.size());
					if (!urlsList.isEmpty()) {
						ULog.d("SocketRouter", "RtmpUrls urlAudio="+urlsList.get(0).urlAudio);
						ULog.d("SocketRouter", "RtmpUrls urlVideo="+urlsList.get(0).urlVideo);
					}
				} 
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Only the first two positions can be mixed: index 0 reads "m1", index 1 reads "m2", and any
	 * other index or a null streams object gives false.
	 */
	private boolean getIsMixStream(JSONObject streams, int num) {
		boolean mixStream = false;
		if (streams != null) {
		    if (num == 0) {
				mixStream = "mix".equals(streams.optString("m1"));
			} else if (num == 1) {
				mixStream = "mix".equals(streams.optString("m2"));
			}
		}
		return mixStream;
	}
}
