/*
 * Groups several GuangChang blocks for one screen. The GuangChangListType given at construction
 * decides which of seven API keys refresh() passes to doAPI. mGuangChangs is emptied before every
 * request, so blocks from the previous response are dropped first. mRequestTitle, mRequestLists
 * and mList are plain public holders that this class does not read.
 */
package com.garretra.kshare.requestobjs;

import com.garretra.kshare.API.APIKey;

import java.util.ArrayList;
import java.util.List;

public class GuangChangList extends RequestObj {

    public static enum GuangChangListType {
        VOD_HOME_PAGE,
        GUANGCHANG_MAIN,
        HOME_PAGE,
        VOD_HOME_PAGE_LIVE,
        HOT_ROOM_PAGE_AD,
        HOT_PROGRAM,
        COMMON_DISCOVERY;
    }

    public List<GuangChang> mGuangChangs = new ArrayList<GuangChang>();
    public String mRequestTitle = "";
    public List<RequestObj> mRequestLists = new ArrayList<RequestObj>();
    public RequestObj mList = null;
    public GuangChangListType mType;

    public GuangChangList(GuangChangListType type) {
        mType = type;
    }

    public void refresh() {
        mGuangChangs.clear();
        // Each constant has its own key. The default branch only guards the switch, and a null
        // mType throws NullPointerException here.
        switch (mType) {
            case VOD_HOME_PAGE: 
                doAPI(APIKey.APIKey_Category_AOD_YQ);
                break;

            case GUANGCHANG_MAIN:
                doAPI(APIKey.APIKey_NEW_GUANGCHANG);
                break;
                
            case HOME_PAGE:
                doAPI(APIKey.APIKey_Home_Page);
                break;
                
            case VOD_HOME_PAGE_LIVE:
                doAPI(APIKey.APIKey_Category_AOD_LIVE);
                break;
            case HOT_ROOM_PAGE_AD:
                doAPI(APIKey.APIKey_Hot_Room_Page_AD);
                break;
            case HOT_PROGRAM:
            	doAPI(APIKey.APIKey_Hot_Program);
            	break;
            case COMMON_DISCOVERY:
            	doAPI(APIKey.APIKey_COMMON_DISCOVERY);
            	break;
                
            default:
                break;
        }
    }

}
