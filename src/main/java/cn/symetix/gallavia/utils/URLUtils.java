/*
 * Parses and rewrites URL strings. URLRequest turns a query string into a map with lowercased
 * keys. The two parse methods build a snapshot config or a listing item from that map, falling
 * back to defaults or null on bad input. The remaining helpers split, rebuild or encode URLs with
 * string operations and java.net.URL.
 */
package cn.symetix.gallavia.utils;

import android.text.TextUtils;

import cn.symetix.gallavia.room.message.Snapshot;

import com.garretra.kshare.API.KURL;
import com.garretra.kshare.requestobjs.GuangChang;
import com.garretra.kshare.utils.ULog;

import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class URLUtils {
	private final static String TAG = "URLUtils";
	public static Snapshot.SnapshotConfig parseUrlToSnapshotConfig(String url) {
		Snapshot.SnapshotConfig config = new Snapshot.SnapshotConfig();
		try {
			url = url.replaceFirst("udp", "http");
			URL tURL = new URL(url);
			config.mHost = tURL.getHost();
			config.mPort = tURL.getPort();
			Map<String, String> params = URLUtils.URLRequest(url);
			String time = params.get("intervaltime");
			// A missing intervaltime makes parseInt throw; like any other failure, this sets the
			// fixed fallback host, port 7700 and time 10.
			config.mTime = Integer.parseInt(time);
			ULog.d(TAG, "config, host: " + config.mHost + "; port: " + config.mPort + "; time: " + config.mTime);
		} catch (Exception e) {
			config.mHost = "snapshot.example";
			config.mPort = 7700;
			config.mTime = 10;
			ULog.d(TAG, "error ", e);
		}
		return config;
	}
	
	public static GuangChang.Item parseUrlToItem(String url) {
		GuangChang.Item item = null;
		if (TextUtils.isEmpty(url)) {
			return item;
		}
		try {
			// Query keys arrive lowercased, because URLRequest lowercases them; values keep
			// their case.
			Map<String, String> params = URLUtils.URLRequest(url);
			item = new GuangChang.Item();
			// close_view=1 wins over everything: the item is returned with only isClose set,
			// skipping the required-key checks.
			String close = params.get(ITEM_KEY.CLOSE_VIEW.value);
			if (!TextUtils.isEmpty(close) && close.equalsIgnoreCase("1")) {
				item.isClose = true;
				return item;
			}
			// Keys are visited in declaration order, so when both image and img are given, img is
			// applied last and its value is kept.
			for (ITEM_KEY key : ITEM_KEY.values()) {
				if (key == null || TextUtils.isEmpty(key.value))
					return null;
				String value = params.get(key.value);
				// A required key (url, data_type or access_type) that is absent or empty rejects
				// the whole URL with null.
				if (TextUtils.isEmpty(value) == false) {
					ULog.d(TAG, value);
					switch (key) {
					case URL:
						// Free-text fields are URL-decoded as UTF-8, while the type fields are
						// kept raw.
						item.url = URLDecoder.decode(value, "UTF-8");
						break;
					case TITLE:
						item.title = URLDecoder.decode(value, "UTF-8");
						break;
					case IMAGE:
						item.image = URLDecoder.decode(value, "UTF-8");
						break;
					case DATA_TYPE:
						item.datatype = value;
						break;
					case ACCESS_TYPE:
						item.access_type = value;
						break;
					case KEYWORDS:
						item.keywords = URLDecoder.decode(value, "UTF-8");
						break;
					case VIEW_TYPE:
						item.view_type = value;
						break;
					case IMG:
						item.image = URLDecoder.decode(value, "UTF-8");
						break;
					case CONTENTS:
						item.mContents = URLDecoder.decode(value, "UTF-8");
						break;
					case CLOSE_VIEW:
						String s = value;
						if ("1".equalsIgnoreCase(s)) {
							item.isClose = true;
						}
						break;
					}
				} else {
					if (key.canEmpty == false) {
						return null;
					}
				}
			}
			// isSupport() makes the final accept decision, and an unsupported item becomes null.
			// Any exception, such as a malformed percent escape in URLDecoder, also gives null.
			if (item.isSupport() == false) {
				item = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			item = null;
		}
		return item;
	}
	/**
	 * value is the lowercased query key looked up in the map; canEmpty set to false makes that key
	 * required.
	 */
	enum ITEM_KEY {
		TITLE("title", true),
		IMAGE("image", true),
		IMG("img", true),
		URL("url", false),
		DATA_TYPE("data_type", false),
		ACCESS_TYPE("access_type", false),
		KEYWORDS("keywords", true),
		VIEW_TYPE("view_type", true),
		CLOSE_VIEW("close_view", true),
		CONTENTS("contents", true);
		private String value = "title";
		private boolean canEmpty = false;
		private ITEM_KEY(String value, boolean canempty) {
			this.value = value;
			this.canEmpty = canempty;
		}
	}
	
	/**
	 * Returns the lowercased part of the URL before '?', or null if there is no query.
	 */
    public static String UrlPage(String strURL)
    {
        String strPage = null;
        String s = strURL.trim().toLowerCase();
        
        String[] arrSplit = s.split("[?]");
        if(s.length()>0&&arrSplit.length>1)
        {
            if(arrSplit[0]!=null)
            {
                strPage = arrSplit[0];
            }
        }
        
        return strPage;
    }
    
    public static String[] UrlProgress(String strURL)
    {
    	String[] ret = null;
    	if (strURL == null || strURL.length() < 4)
    		return ret;
    	
    	int lastIndex = strURL.lastIndexOf("/");
    	ret = new String[2];
        if(lastIndex > 0 && lastIndex <= strURL.length() - 2)
        {
        	ret[0] = strURL.substring(0, lastIndex);
        	ret[1] = strURL.substring(lastIndex + 1);
        	
        	System.out.println("ret_0: " + ret[0]);
        	System.out.println("ret_1: " + ret[1]);
        }
        else
        	ret = null;
        
        return ret;
    }
    
    public static String UrlGetHost(String urlstr)
    {
    	String ret = null;
    	try {
    		int posX = urlstr.indexOf("://");
    		String protocol = urlstr.substring(0, posX);
    		urlstr = urlstr.replaceFirst(protocol, "http");
			URL url = new URL(urlstr);

		} catch (Exception e) {
			e.printStackTrace();
		}
    	return ret;
    }
    
    public static String UrlReplaceHost(String urlstr, String hostip)
    {
    	String ret = urlstr, url = urlstr;
    	try {
    		int posX = url.indexOf("://");
    		String protocol = url.substring(0, posX);
    		url = url.replaceFirst(protocol, "http");
			URL url_head = new URL(url);
			
			System.out.println("URL is " + url_head.toString());
			System.out.println("protocol is " + url_head.getProtocol());//获取该url的协议名
			System.out.println("authority is " + url_head.getAuthority());//获取该url的权限信息
			System.out.println("file name is " + url_head.getFile());//获取该url的资源名
			System.out.println("host is " + url_head.getHost());//获取该url的主机名
			System.out.println("path is " + url_head.getPath());//获取该url的路径
			System.out.println("port is " + url_head.getPort());//获取该url的端口号
			System.out.println("default port is " + url_head.getDefaultPort());//获取该url对应协议的端口号
			System.out.println("query is " + url_head.getQuery());//获取该url的查询字符串部分
			System.out.println("ref is " + url_head.getRef());//获取该url的锚点
			
			ret = protocol + "://" + hostip + url_head.getFile();

		} catch (Exception e) {
			e.printStackTrace();
		}
    	return ret;
    }
    /**
     * 截取URL中的参数
     */
    private static String TruncateUrlPage(String strURL)
    {
        String strAllParam=null;
        String s = strURL.trim();
        
        String[] arrSplit = s.split("[?]");
        // Returns the text between the first and second '?': a?x=1 gives x=1, while a? gives null
        // because split drops the trailing empty part.
        if(s.length()>1&&arrSplit.length>1)
        {
            if(arrSplit[1]!=null)
            {
                strAllParam = arrSplit[1];
            }
        }
        
        return strAllParam;
    }
    
    public static Map<String, String> URLRequest(String URL)
    {   
        Map<String, String> mapRequest = new HashMap<String, String>();  
        String strUrlParam=TruncateUrlPage(URL);   
        if(strUrlParam==null)
        {  
            return mapRequest;   
        }  
        String[] arrSplit = strUrlParam.split("[&]");
 
        for(String strSplit:arrSplit)
        {   
            // Only the text before a second '=' is kept as the value, so a=1=2 maps a to 1. A bare
            // flag maps to an empty string, and repeated keys keep the last value.
            String[] arrSplitEqual= strSplit.split("[=]");
            
            if(arrSplitEqual.length>1)
            {   
                mapRequest.put(arrSplitEqual[0].toLowerCase(), arrSplitEqual[1]);   
            }
            else
            {   
                if(!"".equals(arrSplitEqual[0]))
                {   
                    mapRequest.put(arrSplitEqual[0].toLowerCase(), "");   
                }
            }
        }   
        return mapRequest;   
    }
    
    /**
     * When params is null, only the base URL is set before KURL.urlEncode runs.
     */
    public static String URLEncode(String url, Map<String, String> params) {
		KURL kurl = new KURL();
		kurl.baseURL = url;
		if (params != null) {
			kurl.getParameter.putAll(params);
		}
		return kurl.urlEncode();
	}
}
