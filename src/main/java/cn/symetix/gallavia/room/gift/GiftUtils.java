/*
 * Keeps a process-wide lookup of gifts by gid in two static maps. The first is loaded lazily from
 * a file through SharedPreferencesUtil, and the second is filled at runtime by putGift and
 * putGifts. getGift loads the first map if it is empty and checks the second only when the first
 * has no entry.
 */
package cn.symetix.gallavia.room.gift;

import cn.symetix.gallavia.utils.SharedPreferencesUtil;

import com.garretra.kshare.KShareApplication;
import com.garretra.kshare.requestobjs.Gift;
import com.garretra.kshare.requestobjs.GiftList;

import java.util.HashMap;
import java.util.List;

public class GiftUtils {

	public static String fileName = "gift_classic_file";
	public static GiftList mGifts = null;
	public static HashMap<String, Gift> mHashGifts = null;
	public static HashMap<String, Gift> mExtendGifts = null;
	
	private static void InitGifts(){
		if(mHashGifts == null){
			mHashGifts = new HashMap<String, Gift>();
		}
		// The load is triggered by an empty map, not by a flag, so after resetHash the next
		// getGift reads the file again; if the file yields no gifts, the map stays empty and the
		// file is read on every call.
		if(mHashGifts.size() == 0){
			GiftList gifts = (GiftList) SharedPreferencesUtil.getObjectFromFile(KShareApplication.getInstance(), fileName);
			if(gifts != null){
				for(int i = 0; i < gifts.length(); i ++){
					Gift gift = gifts.get(i);
					if(gift != null){
						mHashGifts.put(gift.gid, gift);
					}
				}
			}
		}
	}
	
	public static void resetHash(){
		if(mHashGifts != null){
			mHashGifts.clear();
		}
	}
	
	public static Gift getGift(String gid){
		InitGifts();
		Gift gift = mHashGifts.get(gid);
		// File-loaded gifts take precedence: when both maps hold the same gid, the runtime entry
		// is not returned.
		if(gift == null && mExtendGifts != null){
			gift = mExtendGifts.get(gid);
		}
		return gift;
	}
	
	public static void putGift(Gift gift){
		if(gift != null){
			if(mExtendGifts == null){
				mExtendGifts = new HashMap<String, Gift>();
			}
			// A gift whose gid is already present replaces the earlier entry.
			mExtendGifts.put(gift.gid, gift);
		}
	}
	
	public static void putGifts(List<Gift> g){
		if(g != null && g.size() != 0){
			if(mExtendGifts == null){
				mExtendGifts = new HashMap<String, Gift>();
			}
			for(Gift gift:g){
				mExtendGifts.put(gift.gid, gift);
			}
		}
	}
}
