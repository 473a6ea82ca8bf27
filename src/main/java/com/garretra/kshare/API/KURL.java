/*
 * Holds one HTTP request's target and turns it into encoded URL strings: a base URL, its query and
 * form parameters, and file parts for upload. A static map of app-wide parameters (version,
 * platform, device, market) is filled once, on first construction, and every instance shares it.
 * urlEncode and toString append that map to the URL, and getHash derives a relative path from
 * toString. KPostContent carries an upload part either as bytes in memory or as a byte range that
 * is read from a file when asked for.
 */
package com.garretra.kshare.API;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.garretra.kshare.KShareApplication;
import com.garretra.kshare.log.SystemDevice;
import com.garretra.kshare.utils.PreferencesUtils;
import com.garretra.kshare.utils.ULog;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class KURL{
	public enum KURLType{
		KURL_Type_Default,
		KURL_Type_More,
		KURL_Type_String
	}
	
	
	public String baseURL;
	public KURLType type;
	
	
	
	public Map<String, String> getParameter;
	public Map<String, String> postParameter;
	/**
	 * Upload parts keyed by field name. hasPost counts them along with postParameter.
	 */
	public Map<String, KPostContent> binaryParameter;
	/**
	 * Shared by all instances and filled by initBaseParameters only while it is empty, so any
	 * later change to this map shows in every URL built afterwards.
	 */
	public static Map<String, String> baseParameter = new LinkedHashMap<String, String>();
	public static String Encoding = HTTP.UTF_8;

	public static class KPostContent
	{
		private String mContentType = null;
		private String mFilename = "kfile";
		private Uri mFilePath = null;
		private byte[] mData = null;
		private String mFile = null;
		private boolean isSlice = false;
		private int mBegin = 0;
		private int mSize = 0;
		
		/**
		 * Slice form holds no bytes. getData reads size bytes from the file path given in files,
		 * starting at offset begin.
		 */
		public KPostContent(String contentType, String filename, String files, boolean slice, int begin, int size)
		{
			mContentType = contentType;
			mFilename = filename;
			mFilePath = null;
			mFile = files;
			mData = null;
			setSlice(slice);
			mBegin = begin;
			mSize = size;
		}

		/**
		 * In-memory form. isSlice stays false, so getData returns data as given.
		 */
		public KPostContent(String contentType, String filename, Uri filePath, byte[] data)
		{
			mContentType = contentType;
			mFilename = filename;
			mFilePath = filePath;
			mData = data;
		}

		public String getContentType() {
			return mContentType;
		}

		public void setContentType(String mContentType) {
			this.mContentType = mContentType;
		}

		public String getFilename() {
			return mFilename;
		}

		public void setFilename(String mFilename) {
			this.mFilename = mFilename;
		}
		public Uri getFilePath() {
			return mFilePath;
		}

		public void setFilePath(Uri mFilePath) {
			this.mFilePath = mFilePath;
		}

		/**
		 * Slice content is read from the file again on every call. On any exception the error is
		 * logged and the method falls through to return mData, which the slice constructor leaves
		 * null.
		 */
		public byte[] getData() {
			if(isSlice())
			{
				File inFile = new File(mFile);
				RandomAccessFile in = null;
				try {
					in = new RandomAccessFile(inFile, "r");
					// Cuts the requested size to the bytes left after mBegin and stores that in
					// mSize, so later calls use the shorter size. For example, a 1000-byte file
					// with begin 900 and size 200 gives 100 bytes.
					if (in.length() - mBegin < mSize)
					{
						mSize = (int) (in.length() - mBegin);
					}
					byte[] slicedData = new byte[mSize];
					int readSize = 0;
					in.seek(mBegin);
					// RandomAccessFile.read may return fewer bytes than asked for, so reading
					// repeats until mSize bytes are in the buffer.
					do 
					{
						int size = in.read(slicedData, readSize, (int)(mSize - readSize));
						readSize += size;
					}
					while (readSize < mSize);
					
					ULog.d("slice_upload", "kpostcontent getData begin: " + mBegin + "; size: " + mSize);
					
					return slicedData;
				} catch (Exception e) {
					e.printStackTrace();
					ULog.d("slice_upload", "kpostcontent getdata error", e);
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			return mData;
		}

		public void setData(byte[] mData) {
			this.mData = mData;
		}
		public String toString(){
			return getClass()+"Content-Type:"+mContentType+"File-Name:"+mFilename+"File-Path:"+mFilePath+(mData != null? "has data" : "has not data");
		}

		public boolean isSlice() {
			return isSlice;
		}

		public void setSlice(boolean isSlice) {
			this.isSlice = isSlice;
		}
	}

	/**
	 * The parameter maps keep insertion order for query and form fields. Building any KURL also
	 * fills the shared base parameters on first use.
	 */
	public KURL()
	{
		getParameter = new LinkedHashMap<String, String>();
		postParameter = new LinkedHashMap<String, String>();
		binaryParameter = new HashMap<String, KPostContent>();
		initBaseParameters();
	}

	/**
	 * The body runs only while baseParameter is empty. The version check happens before the
	 * rewrite, so "3.9.2" gets base_version and ver "4.0.0" but no real_ver, while "4.1" gets all
	 * three as "4.1". Market falls back to "no_market" and device_id falls back to "0" when they
	 * are absent.
	 */
	public static void initBaseParameters()
	{
		if (baseParameter.size() == 0)
		{
			Bundle metaBundle = KShareApplication.getApplicationMetaData();
			String ver = KShareApplication.getPackInfo();
			boolean isreal = false;
			if (ver.startsWith("4.") == true){
				isreal = true;
			}
			if (ver.startsWith("3.9."))
				ver = "4.0.0";            
			
			if (isreal == true)
			{
				baseParameter.put("real_ver", ver);
			}
			
			baseParameter.put("base_version", ver);	
			baseParameter.put("ver", ver);	

			baseParameter.put("base_platform", "android");
			baseParameter.put("base_machine", SystemDevice.getInstance().getSystemMachine());

			if (metaBundle != null && metaBundle.getString("market") != null)
				baseParameter.put("base_market", metaBundle.getString("market"));
			else
				baseParameter.put("base_market", "no_market");

			String firstMarket = PreferencesUtils.loadPrefString(KShareApplication.getInstance(), "First_Market", null);
			if(!TextUtils.isEmpty(firstMarket))
			{
				baseParameter.put("first_market", firstMarket);
			}
			if (TextUtils.isEmpty(SystemDevice.getInstance().DEVICE_ID))
			{
				baseParameter.put("device_id", "0");
			}
			else
			{
				baseParameter.put("device_id", SystemDevice.getInstance().DEVICE_ID);
			}
			baseParameter.put("appname", "aichangzgh_new");
				
		}

	}

	public KURLType getType() {
		return type;
	}

	public void setType(KURLType type) {
		this.type = type;
	}
	
	/**
	 * Entries with a null value are dropped. The order follows the map's iteration order.
	 */
	public static List<BasicNameValuePair> getParamsList(Map<String, String> parameter) {
		List<BasicNameValuePair> lparams = new LinkedList<BasicNameValuePair>();
		for (Map.Entry<String, String> entry : parameter.entrySet())
			if (entry.getValue() != null) {
				lparams.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
			}

			return lparams;
	}

	/**
	 * Joins the URL and parameters with "?" or "&", depending on whether baseURL already holds a
	 * query. Returns baseURL unchanged when both maps are empty, and "" when baseURL is empty.
	 * KURL_Type_String URLs get only their own getParameter; other URLs get the base parameters
	 * first, then their own.
	 */
	public String urlEncode() {
		String ret;    

		if (getParameter.size() == 0 && baseParameter.size() == 0)
			ret = baseURL;
		else if (TextUtils.isEmpty(baseURL))
		{
			ret = "";
		}
		else if( type == KURLType.KURL_Type_String)
		{
			if(baseURL.indexOf("?") > -1 )
			{
				ret = baseURL + "&" + URLEncodedUtils.format(getParamsList( getParameter ), Encoding);
			}
			else
			{
				ret = baseURL + "?" + URLEncodedUtils.format(getParamsList( getParameter ), Encoding);
			}
		}
		else {
			if (getParameter.size() == 0)
			{
				if(baseURL.indexOf("?") > -1 )
				{
					ret = baseURL + "&" + URLEncodedUtils.format(getParamsList( baseParameter ), Encoding);
				}
				else
				{
					ret = baseURL + "?" + URLEncodedUtils.format(getParamsList( baseParameter ), Encoding);
				}
			}
			else if (baseParameter.size() == 0)
			{
				if(baseURL.indexOf("?") > -1 )
				{
					ret = baseURL + "&" + URLEncodedUtils.format(getParamsList( getParameter ), Encoding);
				}
				else
				{
					ret = baseURL + "?" + URLEncodedUtils.format(getParamsList( getParameter ), Encoding);
				}
			}
			else{
				if(baseURL.indexOf("?") > -1 )
				{
					ret = baseURL + "&" + URLEncodedUtils.format(getParamsList( baseParameter ), Encoding) + "&" + URLEncodedUtils.format(getParamsList( getParameter ), Encoding);
				}
				else
				{
					ret = baseURL + "?" + URLEncodedUtils.format(getParamsList( baseParameter ), Encoding) + "&" + URLEncodedUtils.format(getParamsList( getParameter ), Encoding);
				}
			}
		}

		return ret;
	}

	public boolean cacheWhenHttp = false;

	/**
	 * True when there are form fields or upload parts, whatever getParameter holds.
	 */
	public boolean hasPost() {
		return postParameter.size() > 0 || binaryParameter.size() > 0; 
	}


	/**
	 * Unlike urlEncode, this encodes values with URLEncoder, skips empty values, and appends
	 * postParameter after getParameter. Each field adds a trailing "&" that deleteCharAt then
	 * removes. For example, baseURL "/p" with addBase false and get {a:"1", b:""} becomes
	 * "/p?a=1". If every value is empty, the removed character is the separator itself.
	 */
	public String toString(boolean addBase) {
		StringBuilder sb = new StringBuilder();
		sb.append(this.baseURL);   
		
		if(addBase)
		{
			if(baseParameter.size() > 0)
			{
				if(sb.indexOf("?") > -1)
				{
					sb.append("&" + URLEncodedUtils.format(getParamsList( baseParameter ), Encoding));
				}
				else
				{
					sb.append("?" + URLEncodedUtils.format(getParamsList( baseParameter ), Encoding));
				}
			}
		}

		String ret;

		if (getParameter.size() == 0 && postParameter.size() == 0)
			ret = sb.toString();
		else if (getParameter.size() > 0 && postParameter.size() == 0)
		{
			if (sb.indexOf("?") < 0)
				sb.append("?");
			else
				sb.append("&");
			for (Map.Entry<String, String> entry : getParameter.entrySet())
				if (TextUtils.isEmpty(entry.getValue()) == false)
					sb.append(entry.getKey()).append("=").append(java.net.URLEncoder.encode(entry.getValue())).append("&");
			sb.deleteCharAt(sb.length() - 1);
			ret = sb.toString();
		}
		else
		{

			if (getParameter.size() == 0 && postParameter.size() > 0)
			{
				if (sb.indexOf("?") < 0)
					sb.append("?");
				else
					sb.append("&");
				for (Map.Entry<String, String> entry : postParameter.entrySet())
					if (TextUtils.isEmpty(entry.getValue()) == false)
						sb.append(entry.getKey()).append("=").append(java.net.URLEncoder.encode(entry.getValue())).append("&");
				sb.deleteCharAt(sb.length() - 1);
			}

			if (getParameter.size() > 0 && postParameter.size() > 0)
			{
				if (sb.indexOf("?") < 0)
					sb.append("?");
				else
					sb.append("&");
				for (Map.Entry<String, String> entry : getParameter.entrySet())
					if (TextUtils.isEmpty(entry.getValue()) == false)
						sb.append(entry.getKey()).append("=").append(java.net.URLEncoder.encode(entry.getValue())).append("&");
				for (Map.Entry<String, String> entry : postParameter.entrySet())
					if (TextUtils.isEmpty(entry.getValue()) == false)
						sb.append(entry.getKey()).append("=").append(java.net.URLEncoder.encode(entry.getValue())).append("&");
				sb.deleteCharAt(sb.length() - 1);  
			}

			ret = sb.toString();
		}
		return ret;
	}

	public String toString() {
		return toString(true);
	}

	/**
	 * Turns the hash of toString() into a relative path made of two two-digit buckets and the full
	 * hash. For example, hash 123456 gives i1 56 and i2 (1234 % 100) 34, so the result is
	 * "56/34/123456" where the separator is '/'.
	 */
	public String getHash() {
		ULog.d("KURL", "hash: " + toString());
		int hash = toString().hashCode();
		int i1 = Math.abs(hash) % 100;
		int i2 = Math.abs(hash / 100) % 100;
		return String.valueOf(i1) + File.separator + String.valueOf(i2) + File.separator + String.valueOf(hash);
	}

	/**
	 * Appends an already-encoded parameter string as given, using "&" if url already has a query
	 * and "?" if not.
	 */
	public static String urlEncode(String url,  String parameter) {
		if (TextUtils.isEmpty(url))
		{
			return "";
		}
		if(url.indexOf("?") > -1)
		{
			return url + "&" + parameter;
		}
		else
		{
			return url + "?" + parameter;
		}	
	}

	/**
	 * Copies parameter into a HashMap, so field order is not kept. With isAddNeedPeremeter, the
	 * base parameters are merged last and replace any entries with the same name. Returns "" for
	 * an empty url.
	 */
	public static String urlEncode(String url,  Map<String, String> parameter,boolean isAddNeedPeremeter) {
		if (TextUtils.isEmpty(url))
		{
			return "";
		}
		Map<String, String> currentParameter = new HashMap<String, String>();
		currentParameter.putAll(parameter);
		
		if (isAddNeedPeremeter) 
		{
			initBaseParameters();
			currentParameter.putAll(baseParameter);
		}
		if(url.indexOf("?") > -1)
		{
			return url + "&" + URLEncodedUtils.format(getParamsList( currentParameter ), Encoding);
		}
		else
		{
			return url + "?" + URLEncodedUtils.format(getParamsList( currentParameter ), Encoding);
		}	
	}
}
