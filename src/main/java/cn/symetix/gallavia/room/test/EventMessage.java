/*
 * A plain event value carrying a type plus a view id, an attached object, or both.
 */
package cn.symetix.gallavia.room.test;

public class EventMessage {

	public enum EventMessageType{
		ViewMessage,
		ObjectMessage,
	}
	
	public EventMessageType mType;

	public int mViewId = -1;
	
	public Object mObject;
	
	public EventMessage(EventMessageType type, int viewid){
		mType = type;
		mViewId = viewid;
	}
	
	public EventMessage(EventMessageType type,int viewid, Object extend){
		mType = type;
		mViewId = viewid;
		mObject = extend;
	}
	

	/**
	 * Without a view id, mViewId keeps its default of -1.
	 */
	public EventMessage(EventMessageType type, Object extend){
		mType = type;
		mObject = extend;
	}
	
	/**
	 * The attached object is left out of the text.
	 */
	public String toString() {
		return mType + "; viewid: " + mViewId;
	}
}
