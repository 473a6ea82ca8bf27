/*
 * Hosts a pull-to-refresh WebView that loads a site page with the current account token added as a
 * query parameter, and reloads it on every resume. The WebViewClient intercepts every link. A
 * login marker opens the third-party login screen, app-scheme links are rewritten to http and
 * passed to square-item entry or a live room, http links open in a separate SimpleWebView, and
 * anything else goes to an external ACTION_VIEW intent. The WebChromeClient swaps the WebView for
 * a full-screen custom view and back, with myView and myCallback shared between show and hide.
 * initView runs from onCreateView and must come before onResume, onPause and onDestroy, which all
 * use wv.
 */
package cn.symetix.gallavia.main;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.symetix.gallavia.login.LoginByThirdActivity;
import cn.symetix.gallavia.room.test.SimpleLiveRoomActivity;
import cn.symetix.gallavia.ui.SimpleWebView;
import cn.symetix.gallavia.ui.UIUtils;
import cn.symetix.gallavia.utils.URLUtils;
import cn.symetix.gonghui.R;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.garretra.kshare.Session;
import com.garretra.kshare.requestobjs.GuangChang;
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.utils.PreferencesUtils;
import com.garretra.kshare.utils.QueryEnCode;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.utils.ULog;

import java.util.HashMap;
import java.util.Map;

public class WebViewFragment extends Fragment implements PullToRefreshBase.OnRefreshListener2{
	public static final String REPLACE_HEAD_URL = "http://";
	public static final String TAG = "SimpleWebView";
	private WebView wv;
	public static String Default_URL = "http://qz.gallavia.cn/";
	/**
	 * Static and public, so any code can change the page this fragment loads; isSiteHost checks
	 * hosts against both URL and Default_URL.
	 */
	public static String URL = Default_URL;
    private String title = null;
    /**
     * Last address built by onResume, including the token parameter.
     */
    public String url = null;
	/**
	 * Written by onResume, onPageStarted and shouldOverrideUrlLoading, so it holds whichever of
	 * these ran last.
	 */
	private String currentUrl = null;
	private boolean showTitle = false;
    /**
     * Both fields are non-null only while a custom view is shown in place of wv.
     */
    private View myView = null;
    private WebChromeClient.CustomViewCallback myCallback = null;

	public static WebViewFragment newInstance() {
		WebViewFragment fragment = new WebViewFragment();
		return fragment;
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// The view is inflated without a parent; the fragment manager attaches the returned root.
		ViewGroup root = (ViewGroup)inflater.inflate(R.layout.frag_refresh_webview, null);
		initView(root);
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// WebView.onResume is looked up by reflection; any failure, such as the method being
			// absent, is printed and ignored.
			wv.getClass().getMethod("onResume").invoke(wv, (Object[]) null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
        // The token is read again on every resume, so a login change takes effect; the page is
        // reloaded from the start each time.
        url = getURL(URL);
        wv.loadUrl(url);
		currentUrl = url;
		ULog.d(TAG, "onResume");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public String getURL(String url) {
		// The token from the current account is encoded only when non-empty; an empty token is
		// still added to the parameters as it is.
		Map<String, String> params = new HashMap<String, String>();
		String sig = Session.getCurrentAccount().mToken;
		if (!TextUtils.isEmpty(sig))
			sig = QueryEnCode.base64_encode_xor(sig, "");
		params.put("", sig);
		return URLUtils.URLEncode(url, params);
	}

	protected void initView(View view) {
		PullToRefreshWebView pullToRefreshWebView = (PullToRefreshWebView)view.findViewById(R.id.webview);
		pullToRefreshWebView.setOnRefreshListener(this);
		// Get the webview from PullToRefreshWebView
		wv = pullToRefreshWebView.getRefreshableView();
        wv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		setUpWebViewDefaults(wv);
		
		wv.setBackgroundColor(Color.TRANSPARENT);

		wv.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onHideCustomView() {
                long ThreadId = Thread.currentThread().getId();
                ULog.d(TAG, "rong debug in hideCustom Ex: "+ThreadId);
                ULog.e(TAG, "myView view: "+myView);
                if (myView != null) {
                    if (myCallback != null) {
                        myCallback.onCustomViewHidden();
                        myCallback = null;
                    }
                    ViewGroup parent = (ViewGroup)myView.getParent();
                    parent.removeView(myView);
                    parent.addView(wv);
                    myView = null;
                }
            }
            @Override
            public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
                // If a callback is still pending, the new request only hides the old view and the
                // new one is not shown. Otherwise wv is detached and the custom view fills its
                // former parent.
                if (myCallback != null) {
                    myCallback.onCustomViewHidden();
                    myCallback = null;
                } else {
                    long ThreadId = Thread.currentThread().getId();
                    ULog.d(TAG, "rong debug in showCustomView Ex: "+ThreadId);
                    ViewGroup parent = (ViewGroup)wv.getParent();
                    String pgrand = parent.getClass().getName();
                    ULog.d("WidgetChromeClient", "rong debug Ex: "+pgrand);
                    parent.removeView(wv);
                    // Add the custom view to its container.
                    ViewGroup.LayoutParams defaultparm = new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    parent.addView(view, defaultparm);
                    myView = view;
                    myCallback = callback;
                }
            }

            // These three overloads carry no @Override; each stores the callback in mUploadMessage
            // and starts a chooser with FILECHOOSER_RESULTCODE. Only the two-argument form accepts
            // any type; acceptType and capture are ignored.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                ULog.d(TAG, "openFileChooser 001");

            	// Update message  
            	mUploadMessage = uploadMsg;  
            	// Create file chooser intent.  
            	Intent i = new Intent(Intent.ACTION_GET_CONTENT);  
            	i.addCategory(Intent.CATEGORY_OPENABLE);  
            	i.setType("image/*");  
            	startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE); 
            } 
            
    		// openFileChooser for Android 3.0+  
    		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {  
    			ULog.d(TAG, "openFileChooser 002");

    			// Update message  
    			mUploadMessage = uploadMsg;  
    			// Create file chooser intent  
    			Intent i = new Intent(Intent.ACTION_GET_CONTENT);  
    			i.addCategory(Intent.CATEGORY_OPENABLE);  
    			i.setType("*/*");  
    			Intent chooserIntent = Intent.createChooser(i, "File Browser");  
    			startActivityForResult(chooserIntent, FILECHOOSER_RESULTCODE);  
    		} 
    		
    		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {  
                ULog.d(TAG, "openFileChooser 003");
                mUploadMessage = uploadMsg;  

                Intent i = new Intent(Intent.ACTION_GET_CONTENT);  
                i.addCategory(Intent.CATEGORY_OPENABLE);  
                i.setType("image/*");  
                startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);          
            }  

    		@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
			}

		});

		wv.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Keeps currentUrl in step with navigations that do not pass through
				// shouldOverrideUrlLoading.
				currentUrl = url;
                ULog.d(TAG, "shouldOverrideUrlLoading onPageStarted url: "
								+ url);

			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				ULog.d(TAG, "shouldOverrideUrlLoading url: "
						+url);
				currentUrl = url;
				
				// The login marker is tested first, so any link containing it, even an http one,
				// opens login and nothing else.
				if(!TextUtils.isEmpty(url)&&url.contains("aichangzgh_denglu")){
					//跳转到登陆界面
					LoginByThirdActivity.launch(getActivity());
				}else if(!TextUtils.isEmpty(url)&&(url.indexOf("aichangzghnew://")==0||url.indexOf("gallavia://")==0)){
					String reloadurl = "";
					if(url.indexOf("aichangzghnew://")==0){
						reloadurl = url.replaceFirst("aichangzghnew://", REPLACE_HEAD_URL);
					}else{
						reloadurl = url.replaceFirst("gallavia://", REPLACE_HEAD_URL);
					}
					GuangChang.Item item = URLUtils.parseUrlToItem(reloadurl);
					// A closed item is swallowed without a message. An item that square entry
					// handles stops here. Otherwise enterNew gets the original, unrewritten link,
					// and a toast appears if it launches nothing.
					if(item!=null&&item.isClose == true){
						//公会已关闭
					}else if(item!=null&&UIUtils.GuangChangItemEntry(getActivity(),item,false)){
						//说明广场跳转操作已经处理了，不用再处理跳转
					}else{
						if(enterNew(url)){
							
						}else{
							Toaster.showLongAtCenter(getActivity(), getString(R.string.not_suport_type));
						}
					}
				}else if (url.startsWith("http")) {
					String realURL = url;
					// Only links whose host matches the site get the token parameter, built the
					// same way as in getURL.
					if (isSiteHost(url)) {
						Map<String, String> params = new HashMap<String, String>();
						String sig = Session.getCurrentAccount().mToken;
						if (!TextUtils.isEmpty(sig))
							sig = QueryEnCode.base64_encode_xor(sig, "");
						params.put("", sig);
						realURL = URLUtils.URLEncode(url, params);
					}
					
					// Opens a new screen instead of navigating this WebView.
					SimpleWebView.launch(getActivity(), "", realURL, true);
				} else {
					// If everything else fails, ask a browser to open it
					try {
						// Other schemes such as tel: or mailto: go to the system; if nothing can
						// open them the exception is swallowed and the tap does nothing.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
					} catch (Exception e) {
					}
				}
				
				// Always true, so this WebView never follows a link itself; only onResume and
				// pull-down reload change its page.
				return true;
			}
		});
		
		// On focus it only reads and logs the default zoom density.
		wv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
                ULog.d(TAG, "onFocusChange 001");
				if (hasFocus) {
					try {
						WebSettings.ZoomDensity des = wv.getSettings().getDefaultZoom();
                        ULog.d(TAG, "onFocusChange "+des);
					} catch (SecurityException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	private static boolean isSiteHost(String link) {
		String host = Uri.parse(link).getHost();
		if (TextUtils.isEmpty(host)) {
			return false;
		}
		String[] bases = { URL, Default_URL };
		for (String base : bases) {
			if (base != null && host.equalsIgnoreCase(Uri.parse(base).getHost())) {
				return true;
			}
		}
		return false;
	}

	private boolean enterNew(String shareLaunchUri) {
		boolean result = false;
		if(!TextUtils.isEmpty(shareLaunchUri)&&(shareLaunchUri.indexOf("aichangzghnew://")==0||shareLaunchUri.indexOf("aichangzghnewliveshow://")==0||shareLaunchUri.indexOf("gallavia://")==0)){
			String reloadurl = shareLaunchUri.replaceFirst("aichangzghnew://", REPLACE_HEAD_URL);
			GuangChang.Item item = URLUtils.parseUrlToItem(reloadurl);
			if(item!=null&&UIUtils.GuangChangItemEntry(getActivity(),item,false)){
				//说明广场跳转操作已经处理了，不用再处理跳转
			}else{
				//直播
				Map<String, String> tmpmap = URLUtils.URLRequest(reloadurl);
				// The room id comes from "roomid", falling back to a second parameter when that
				// one is empty or absent.
				String rid = tmpmap.get("roomid");
				if(TextUtils.isEmpty(rid)){
					rid = tmpmap.get("");
				}
				if(!TextUtils.isEmpty(rid)){
					Room mRoom = new Room();
					mRoom.rid = rid;
					result = true;
					// The running flag is saved before the room activity starts.
					PreferencesUtils.savePrefBoolean(getActivity(), MainTabHostActivity.APLICATION_RUNNING, MainTabHostActivity.isRunning);
					SimpleLiveRoomActivity.launch(getActivity(), mRoom);
					ULog.d("WelcomeActivity", ""+rid);
				}
			}
		}
		return result;
	}

	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setUpWebViewDefaults(WebView webView) {
		WebSettings settings = webView.getSettings();

		// Every load bypasses the cache, so each resume or reload fetches fresh content.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		// Enable Javascript
		settings.setJavaScriptEnabled(true);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {  
			settings.setPluginState(WebSettings.PluginState.ON);  
		} 

		
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setAllowFileAccess(true);
		settings.setDefaultTextEncodingName("UTF-8");

		// This replaces the default user agent string entirely.
		settings.setUserAgentString("I am gallavia");

		// Both branches turn zoom on and wide viewport and overview mode off; the older branch
		// guards calls by API level.
		if (Build.VERSION.SDK_INT >= 19) {
			settings.setBuiltInZoomControls(true);
			settings.setSupportZoom(true);
			settings.setDisplayZoomControls(true);
			settings.setUseWideViewPort(false);
			settings.setLoadWithOverviewMode(false);
		} else {
			settings.setBuiltInZoomControls(true);
			settings.setSupportZoom(true);
			if (Build.VERSION.SDK_INT > 11) {
				settings.setDisplayZoomControls(true);
			}
			settings.setUseWideViewPort(false);

			if (Build.VERSION.SDK_INT >= 7) {
				DisplayMetrics metrics = new DisplayMetrics();
				getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
				@SuppressWarnings("unused")
				int densityDpi = metrics.densityDpi;

				settings.setLoadWithOverviewMode(false);
			}
		}
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		

		// setAllowContentAccess exists from API 11 and setAllowFileAccessFromFileURLs from API 16,
		// hence the guards.
		if (Build.VERSION.SDK_INT >= 11) {
			settings.setAllowContentAccess(true);
		}
		if (Build.VERSION.SDK_INT >= 16) {
			settings.setAllowFileAccessFromFileURLs(true);
		}

		settings.setSupportMultipleWindows(true);
	}


	@Override
	public void onPause() {
		super.onPause();

		try {
			// Mirrors the reflective call in onResume.
			wv.getClass().getMethod("onPause").invoke(wv, (Object[]) null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		ULog.d(TAG, "onPause");
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// After destroy, wv must not be used; the fragment is not reused past this point.
		wv.destroy();
		ULog.d(TAG, "onDestroy");
	}
	
	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		// The indicator closes at once rather than when the reload finishes; a null wv only skips
		// the reload.
		if (wv != null)
			wv.reload();
		refreshView.onRefreshComplete();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {
		// Pull-up has no action; it only closes the indicator.
		refreshView.onRefreshComplete();
	}
	/**
	 * The request code shared by all three chooser overloads.
	 */
	private static final int FILECHOOSER_RESULTCODE=100; 
	/**
	 * Each chooser call overwrites the previous callback, so only the latest one is kept.
	 */
	ValueCallback<Uri> mUploadMessage;
}
