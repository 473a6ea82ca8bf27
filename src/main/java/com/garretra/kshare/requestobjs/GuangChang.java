/*
 * Models one content block on the square screen: layout fields (columns, rows, view type, title)
 * plus a list of Item entries. refresh() sends one of three API keys. accessByItem takes
 * precedence over mAPIType, so an instance built with the boolean constructor and true always
 * requests the item endpoint. Each Item fills itself from a JSON object in parseOut. isSupport()
 * checks the parsed numeric data type against a fixed whitelist, and getAccessUrl() joins url and
 * keywords into one address.
 */
package com.garretra.kshare.requestobjs;

import android.text.TextUtils;

import com.garretra.kshare.API.APIKey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GuangChang extends RequestObj implements Serializable {

    private static final long serialVersionUID = -455287172609888683L;
    public static final String GUANGCHANG_ADV = "adv";
    public static final String GUANGCHANG_SQUARE = "square";
    public static final String GUANGCHANG_SQUARE_TOP = "square_top";
    public static final String GUANGCHANG_SQUARE_ITEM = "square_item";
    
    public static enum GUANGCHANG_TYPE {
        GUANGCHANG_MAIN,
        GUANGCHANG_TOP;
    }
    /**
     * One entry of a block. parseOut fills the string fields, and the helper methods only read
     * them.
     */
    public static class Item implements Serializable {

        private static final long serialVersionUID = 8250246573250032281L;
        
        public String datatype = "";
        public String access_type = "";
        public String title = "";
        public String subTitle = "";
        public String image = "";
        public String icon = "";
        public String url = "";
        public String keywords = "";
        public String view_type = "";
        public boolean isClose = false; // 是否是点击了关闭按钮
    	public int intentFlag = 0;
    	public String mContents = "";
    	/**
    	 * Whitelist of numeric data_type values accepted by isSupport(); a value outside this
    	 * array marks the item as unsupported.
    	 */
    	int[] suport = { 1, 2, 4, 5, 6, 7, 10, 11, 12, 13, 14, 15, 16, 18, 201, };
    	
    	/**
    	 * Maps parameter names from the append_param array to constants. NO_SUPPORT is the
    	 * fallback result, so it never ends up in mMoreAppendParams.
    	 */
    	public enum AppendParamType {
    	    UID("uid"),
    	    PASSWORD("password"),
    	    SIG("sig"),
    	    NO_SUPPORT("__xxx__"),
    	    ;
    	    
    	    private String key;
    	    
    	    private AppendParamType(String key) {
    	        this.key = key;
    	    }
    	    
    	    public String getKey() {
    	        return key;
    	    }
    	    
    	    /**
    	     * Matching ignores case, so "UID" and "uid" both give UID. A null or empty key, or a
    	     * name not in the table, returns NO_SUPPORT.
    	     */
    	    public static AppendParamType getType(String key) {
                if(!TextUtils.isEmpty(key)) {
                    for(AppendParamType type:AppendParamType.values()) {
                        if(type.key.equalsIgnoreCase(key)) {
                            return type;
                        }
                    }
                }
                
                return NO_SUPPORT;
            }
    	}
    	
    	/**
    	 * Stays null unless parseOut finds a non-empty append_param array. Even then the list can
    	 * be empty when every entry is unrecognised.
    	 */
    	public List<AppendParamType> mMoreAppendParams = null;
    	
    	/**
    	 * Starts at 100, which is not in suport, so an empty or non-numeric datatype returns
    	 * false. For example, "201" returns true and "3" returns false.
    	 */
    	public boolean isSupport() {
    		int datype = 100;
    		try {
    		    datype = Integer.parseInt(datatype);
    		} catch (Exception e) {}
    		
    		for(int i = 0; i < suport.length; i++) {
    			if(datype == suport[i]) {
    				return true;
    			}
    		}
    		return false;
    	}
    	
    	/**
    	 * Returns null whenever url is empty, even if keywords is set. Otherwise keywords is
    	 * appended as is: url "x/search?q=" with keywords "song" gives "x/search?q=song".
    	 */
    	public String getAccessUrl() {
            if (TextUtils.isEmpty(url)) {
                return null;
            }
            
            if (TextUtils.isEmpty(keywords)) {
                return url;
            }
            
            return url + keywords;
        }
	    
        /**
         * Every field is overwritten. A missing key becomes "", except data_type, which becomes
         * "100", and isSupport() rejects that value. A null jo throws NullPointerException.
         */
        public void parseOut(JSONObject jo) {
            title = jo.optString("title", "");
            image = jo.optString("image", "");
            icon = jo.optString("icon", "");
            url = jo.optString("url", "");
            datatype = jo.optString("data_type", "100");
            access_type = jo.optString("access_type", "");
            keywords = jo.optString("keywords", "");
            view_type = jo.optString("view_type", "");
            subTitle = jo.optString("subtitle", "");
            mContents = jo.optString("contents", "");
            
            JSONArray appendparams = jo.optJSONArray("append_param");
            if(appendparams != null && appendparams.length() > 0) {
                mMoreAppendParams = new ArrayList<Item.AppendParamType>();
                for(int j = 0; j < appendparams.length(); j++) {
                    String param = appendparams.optString(j);
                    AppendParamType paramtype = AppendParamType.getType(param);
                    // Unrecognised names are dropped, so the list keeps only the known parameter
                    // types, in the order they arrived.
                    if(paramtype != AppendParamType.NO_SUPPORT) {
                        mMoreAppendParams.add(paramtype);
                    }
                }
            }
        }
    };
    
    /**
     * When true, refresh() ignores mAPIType.
     */
    public boolean accessByItem = false;
    public GUANGCHANG_TYPE mAPIType;
    public Item mItem = null;
    public int total;
    public String mType;
    public int columns;
    public int rows;
    public String mViewType;
    public int select;
    public String mTitle;
    public List<Item> itemList = new ArrayList<Item>();
    
    /**
     * Defaults to the main-square request with item access off. The other two constructors change
     * exactly one of these two settings.
     */
    public GuangChang() {
    	accessByItem = false;
    	mAPIType = GUANGCHANG_TYPE.GUANGCHANG_MAIN;
    }
    
    public GuangChang(GUANGCHANG_TYPE type) {
    	accessByItem = false;
    	mAPIType = type;
    }
    
    public GuangChang(boolean access) {
    	accessByItem = access;
    	mAPIType = GUANGCHANG_TYPE.GUANGCHANG_MAIN;
    }

    public void add(Item item) {
        itemList.add(item);
    }

    /**
     * itemList is left untouched here; items are added only through add().
     */
    public void refresh() {
        if (accessByItem) {
            doAPI(APIKey.APIKey_GUACHANG_ITEM);
        } else {
        	switch (mAPIType) {
			case GUANGCHANG_MAIN:
				doAPI(APIKey.APIKey_GUACHANG);
				break;
				
			case GUANGCHANG_TOP:
	            doAPI(APIKey.APIKey_Category_TopList);
	            break;
			default:
				break;
			}
        }
    }

}
