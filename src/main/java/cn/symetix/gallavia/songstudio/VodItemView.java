/*
 * Declares an abstract view for one home-page section, plus static checks for which inputs it
 * accepts: a section whose type is exactly "adv" or "square", or, when no section is given, a
 * request that is a Channel. createView returns null for every input.
 */
package cn.symetix.gallavia.songstudio;

import android.view.View;

import com.garretra.kshare.requestobjs.Channel;
import com.garretra.kshare.requestobjs.GuangChang;
import com.garretra.kshare.requestobjs.RequestObj;

public abstract class VodItemView {
	private View mView;
	private RequestObj mObj;
	private GuangChang mGuangChang;
	
	/**
	 * A non-null section decides the result even when a request is also given; both null gives
	 * false.
	 */
	public static boolean isSupport(GuangChang guangchang, RequestObj obj) {
		if(guangchang != null) {
			return isSupportForGuangChang(guangchang);
		} else if(obj != null){
			return isSupportForRequest(obj); 
		}
		return false;
	}
	
	private static boolean isSupportForGuangChang(GuangChang guangchang) {
		return "adv".equals(guangchang.mType) || "square".equals(guangchang.mType);
	}
	
	private static boolean isSupportForRequest(RequestObj obj) {
		return obj instanceof Channel;
	}
	
	public static VodItemView createView(GuangChang guangchang, RequestObj obj) {
		if(isSupport(guangchang, obj)) {
		}
		return null;
	}
	
	private VodItemView(GuangChang guangchang) {
	}
	
	private VodItemView(RequestObj obj) {
	}
	
	public abstract View getView();
	
	public abstract void initView();
	
}
