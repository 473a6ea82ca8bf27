/*
 * Shows one web page in an activity started through launch, which passes a title, a URL and
 * whether to show the header bar. onCreate reads those extras and initView then sets up the
 * WebView, loads the page and installs two clients. The chrome client handles fullscreen custom
 * views and file pickers, and the view client sends custom-scheme links to native screens or other
 * apps. currentUrl follows each navigation and is read by the popup menu and goBack. myView and
 * myCallback hold the fullscreen state shared by the chrome client, goBack and the back key, while
 * mFilePathCallback and mUploadMessage hold a pending picker until onActivityResult answers it.
 */
package cn.symetix.gallavia.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import cn.symetix.gallavia.main.MainTabHostActivity;
import cn.symetix.gallavia.main.WebViewFragment;
import cn.symetix.gallavia.room.test.SimpleLiveRoomActivity;
import cn.symetix.gallavia.utils.URLUtils;
import cn.symetix.gonghui.R;

import com.garretra.kshare.requestobjs.GuangChang;
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.utils.PreferencesUtils;
import com.garretra.kshare.utils.Toaster;
import com.garretra.kshare.utils.ULog;
import com.garretra.kshare.widget.MMAlert;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.Map;

public class SimpleWebView extends BaseFragmentActivity implements
        View.OnClickListener {

  public static final String TAG = "SimpleWebView";

  private String title = null;
  private String url = null;
  /**
   * Set to the initial URL in initView, then overwritten by both onPageStarted and
   * shouldOverrideUrlLoading, so it can hold a link that was intercepted and never loaded.
   */
  private String currentUrl = null;

  private boolean showTitle = true;
  /**
   * Positions 0, 1 and 2 match the switch cases in showPopupWindow: open currentUrl in another
   * app, reload the WebView, finish the activity.
   */
  private String[] items = new String[] { "浏览器打开", "刷新", "关闭" };

  /**
   * Request code shared by every picker path; onActivityResult uses it to tell picker results from
   * other results, which go to the superclass.
   */
  private static final int FILECHOOSER_RESULTCODE = 100;
  protected boolean isFirst = true;
  private WebView wv;
  /**
   * Pending single-Uri callback set by the openFileChooser overloads.
   */
  ValueCallback<Uri> mUploadMessage;
  /**
   * Pending Uri-array callback set by onShowFileChooser.
   */
  ValueCallback<Uri[]> mFilePathCallback;

  /**
   * The extra keys "title", "url" and "showtitle" must match the ones read in onCreate, or the
   * activity falls back to null and true.
   */
  public static void launch(Context c, String title, String url, boolean showTitle) {
    Intent intent = new Intent(c, SimpleWebView.class);
    intent.putExtra("title", title);
    intent.putExtra("url", url);
    intent.putExtra("showtitle", showTitle);
    c.startActivity(intent);
  }

  public static void launch(Context c, String title, String url) {
    SimpleWebView.launch(c, title, url, true);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.frag_about_view);
    // The extras must be read before initView, because initHeadView and the URL loading both
    // depend on title, url and showTitle.
    this.title = getIntent().getStringExtra("title");
    this.url = getIntent().getStringExtra("url");
    this.showTitle = getIntent().getBooleanExtra("showtitle", true);

    this.initView();
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.head_back:
        // The back button first tries history or leaving fullscreen; the activity finishes only
        // when goBack reports it handled nothing.
        if (!goBack()) {
          this.finish();
        }
        break;
      case R.id.head_right:
        this.showRightBtn();
        break;
      default:
        break;
    }
  }

  private void showRightBtn() {
    showPopupWindow();
  }

  public void showPopupWindow() {
    if (this.items != null) {
      MMAlert.showAlertListView(this, null, items, null, true, new MMAlert.OnAlertSelectId() {
        @Override
        public void onClick(int whichButton) {
          switch (whichButton) {
            case 0:
              // If no app can open the URL, ActivityNotFoundException is printed and the activity
              // stays open.
              Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentUrl));
              try {
                startActivity(intent);
              } catch (ActivityNotFoundException e) {
                e.printStackTrace();
              }
              break;
            case 1:
              wv.reload();
              break;
            case 2:
              SimpleWebView.this.finish();
              break;
            default:
              break;
          }
        }
      });
    }

  }

  @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  @SuppressWarnings("deprecation")
  protected void initView() {
    this.initHeadView();
    wv = (WebView) this.findViewById(R.id.webview);
    wv.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
    setUpWebViewDefaults(wv);
    ULog.d(TAG, "load url: " + this.url);
    // A null or empty url loads the setting_about_html_path string resource instead. currentUrl is
    // set to whichever URL was loaded so the menu has a target before onPageStarted fires.
    if (TextUtils.isEmpty(url)) {
      wv.loadUrl(this.getResources().getString(R.string.setting_about_html_path));
      currentUrl = this.getResources().getString(R.string.setting_about_html_path);
    } else {
      wv.loadUrl(url);
      currentUrl = url;
    }
    // Colour 0 is fully transparent ARGB, so the layout behind the WebView shows through.
    wv.setBackgroundColor(0);
    wv.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onHideCustomView() {
        long id = Thread.currentThread().getId();
        ULog.d(TAG, "rong debug in hideCustom Ex: " + id);
        ULog.e(TAG, "myView view: " + myView);
        // Undoes onShowCustomView. It notifies the WebView through the stored callback and puts wv
        // back in the parent that held the custom view. It then restores the header to match
        // showTitle.
        if (myView != null) {
          if (myCallback != null) {
            myCallback.onCustomViewHidden();
            myCallback = null;
          }
          ViewGroup parent = (ViewGroup) myView.getParent();
          parent.removeView(myView);
          parent.addView(wv);
          myView = null;
        }
        if (showTitle) {
          findViewById(R.id.view_title_layout).setVisibility(View.VISIBLE);
        } else {
          findViewById(R.id.view_title_layout).setVisibility(View.GONE);
        }
      }

      @Override
      public void onShowCustomView(View view, CustomViewCallback callback) {
        // If a callback is already held, this call only dismisses the old custom view and does not
        // show the new one. Otherwise wv is swapped out of its parent for the new view at
        // MATCH_PARENT, and the header is hidden until onHideCustomView or goBack restores it.
        if (myCallback != null) {
          myCallback.onCustomViewHidden();
          myCallback = null;
        } else {
          long id = Thread.currentThread().getId();
          ULog.d(TAG, "rong debug in showCustomView Ex: " + id);
          ViewGroup parent = (ViewGroup) wv.getParent();
          String s = parent.getClass().getName();
          ULog.d("WidgetChromeClient", "rong debug Ex: " + s);
          parent.removeView(wv);
          ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
              ViewGroup.LayoutParams.MATCH_PARENT);
          parent.addView(view, params);
          myView = view;
          myCallback = callback;
          findViewById(R.id.view_title_layout).setVisibility(View.GONE);
        }
      }

      @TargetApi(Build.VERSION_CODES.LOLLIPOP)
      @Override
      public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
          FileChooserParams fileChooserParams) {
        ULog.d(TAG, "onShowFileChooser");
        // Any MIME type is requested and fileChooserParams is ignored. Returning true tells the
        // WebView that the callback will be answered later, in onActivityResult.
        mFilePathCallback = filePathCallback;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        SimpleWebView.this.startActivityForResult(Intent.createChooser(i, "File Chooser"),
            FILECHOOSER_RESULTCODE);
        return true;
      }

      public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        ULog.d(TAG, "openFileChooser 001");
        mUploadMessage = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        SimpleWebView.this.startActivityForResult(Intent.createChooser(i, "File Chooser"),
            FILECHOOSER_RESULTCODE);

      }

      public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
        ULog.d(TAG, "openFileChooser 002");
        mUploadMessage = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        SimpleWebView.this.startActivityForResult(Intent.createChooser(i, "File Browser"),
            FILECHOOSER_RESULTCODE);
      }

      public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        ULog.d(TAG, "openFileChooser 003");
        mUploadMessage = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        SimpleWebView.this.startActivityForResult(Intent.createChooser(i, "File Chooser"),
            FILECHOOSER_RESULTCODE);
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
        currentUrl = url;
        ULog.d(TAG, "shouldOverrideUrlLoading onPageStarted url: " + url);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        ULog.d(TAG, "shouldOverrideUrlLoading url: " + url);
        currentUrl = url;
        if (!TextUtils.isEmpty(url) && url.indexOf("closeweb://aleng?url=") == 0) {

          try {
            WebViewFragment.URL = URLDecoder.decode(url.replace("closeweb://aleng?url=", ""),
                "UTF-8");
          } catch (UnsupportedEncodingException e) {
            // If decoding throws, WebViewFragment.URL keeps its earlier value, but finish still
            // runs.
            e.printStackTrace();
          }
          finish();
        } else if (!TextUtils.isEmpty(url)
            && (url.indexOf(GALLAVIA_HEAD_URL) == 0 || url.indexOf(GALLAVIA_HEAD_URL2) == 0)) {

          String reloadurl = url;
          if (url.indexOf(GALLAVIA_HEAD_URL) == 0) {
            reloadurl = url.replaceFirst(GALLAVIA_HEAD_URL, REPLACE_HEAD_URL);
          } else {
            reloadurl = url.replaceFirst(GALLAVIA_HEAD_URL2, REPLACE_HEAD_URL);
          }
          GuangChang.Item item = URLUtils.parseUrlToItem(reloadurl);
          // A parsed item with isClose set closes the page. Otherwise GuangChangItemEntry tries to
          // open a native screen, enterNew is tried next with the original URL, and a toast
          // appears only if both fail.
          if (item != null && item.isClose) {
            finish();
          } else {
            boolean isHandler = false;
            if (item != null) {
              isHandler = UIUtils.GuangChangItemEntry(SimpleWebView.this, item, false);
            }

            if (!isHandler && !enterNew(url)) {
              Toaster.showLongAtCenter(SimpleWebView.this,
                  SimpleWebView.this.getString(R.string.not_suport_type));
            }
          }
        } else {
          // Any URL starting with "http", including https, loads in this same view. Other schemes
          // are handed to the system, and failures are ignored silently.
          if (url.startsWith("http")) {
            view.loadUrl(url);
          } else {
            try {
              Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
              SimpleWebView.this.startActivity(intent);
            } catch (Exception e) {

            }
          }
        }
        return true;
      }
    });
    // The listener only logs the default zoom when focus is gained; any SecurityException or
    // IllegalArgumentException is printed.
    wv.setOnFocusChangeListener(new View.OnFocusChangeListener() {

      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        ULog.d(TAG, "onFocusChange 001");
        try {
          if (hasFocus) {
            WebSettings settings = wv.getSettings();
            WebSettings.ZoomDensity des = settings.getDefaultZoom();
            ULog.d(TAG, "onFocusChange " + des);
          }
        } catch (SecurityException e) {
          e.printStackTrace();
        } catch (IllegalArgumentException e) {
          e.printStackTrace();
        }
      }
    });
  }

  public static final String GALLAVIA_HEAD_URL = "aichangzghnew://";
  public static final String GALLAVIA_HEAD_URL2 = "gallavia://";
  public static final String REPLACE_HEAD_URL = "http://";

  /**
   * Returns true only when a room ID was found and the live room opened, in which case this
   * activity also finishes. Only the GALLAVIA_HEAD_URL prefix is rewritten to http; URLs with the
   * other two accepted prefixes reach URLUtils unchanged.
   */
  private boolean enterNew(String shareLaunchUri) {
    boolean result = false;
    if (!TextUtils.isEmpty(shareLaunchUri)
        && (shareLaunchUri.indexOf(GALLAVIA_HEAD_URL) == 0
            || shareLaunchUri.indexOf("aichangzghnewliveshow://") == 0
            || shareLaunchUri.indexOf(GALLAVIA_HEAD_URL2) == 0)) {

      String reloadurl = shareLaunchUri.replaceFirst(GALLAVIA_HEAD_URL, REPLACE_HEAD_URL);
      GuangChang.Item item = URLUtils.parseUrlToItem(reloadurl);
      if (item == null || !UIUtils.GuangChangItemEntry(SimpleWebView.this, item, false)) {
        Map<String, String> res = URLUtils.URLRequest(reloadurl);
        // "roomid" takes priority and "rid" is used when that is null or empty. For example, a
        // query of "?rid=42" gives a null roomid, so rid becomes "42" and room 42 opens.
        String rid = res.get("roomid");
        if (TextUtils.isEmpty(rid)) {
          rid = res.get("rid");
        }
        if (!TextUtils.isEmpty(rid)) {
          Room mRoom = new Room();
          mRoom.rid = rid;
          // MainTabHostActivity.isRunning is saved under APLICATION_RUNNING before the room
          // activity launches.
          PreferencesUtils.savePrefBoolean(this, MainTabHostActivity.APLICATION_RUNNING,
              MainTabHostActivity.isRunning);
          SimpleLiveRoomActivity.launch(this, mRoom);
          ULog.d("WelcomeActivity", "rid = " + rid);
          this.finish();
          result = true;
        }
      }
    }
    return result;

  }

  @SuppressLint("NewApi")
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  @SuppressWarnings("deprecation")
  private void setUpWebViewDefaults(WebView webView) {
    WebSettings settings = webView.getSettings();
    // LOAD_NO_CACHE makes every page load go to the network instead of using cached copies.
    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    settings.setJavaScriptEnabled(true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
      settings.setPluginState(WebSettings.PluginState.ON);
    }

    settings.setJavaScriptCanOpenWindowsAutomatically(true);
    settings.setAllowFileAccess(true);
    settings.setDefaultTextEncodingName("UTF-8");
    String userAgent = settings.getUserAgentString();
    // The suffix is added straight to the default user agent with no separating space, so pages
    // can detect this host by it.
    String newUserAgent = userAgent + "I am gallavia";
    settings.setUserAgentString(newUserAgent);
    // Set native WebView controls
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      settings.setBuiltInZoomControls(true);
      settings.setSupportZoom(true);
      settings.setDisplayZoomControls(true);
      settings.setUseWideViewPort(false);
      settings.setLoadWithOverviewMode(false);
    } else {
      settings.setBuiltInZoomControls(true);
      settings.setSupportZoom(true);
      // The check is strictly greater than HONEYCOMB, so API 11 itself skips the zoom-control
      // display setting.
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
        settings.setDisplayZoomControls(true);
      }
      settings.setUseWideViewPort(false);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int mDensity = metrics.densityDpi;
        settings.setLoadWithOverviewMode(false);
      }
    }
    settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      settings.setAllowContentAccess(true);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      // Pages loaded from file URLs may not read other files or any other origin, even though file
      // access itself is on.
      settings.setAllowFileAccessFromFileURLs(false);
      settings.setAllowUniversalAccessFromFileURLs(false);
    }

    settings.setSupportMultipleWindows(true);

  }

  public void initHeadView() {
    // Must run after setContentView. When showTitle is false the whole header is hidden, and
    // head_back and head_right get no click listeners.
    if (showTitle) {
      this.findViewById(R.id.view_title_layout).setVisibility(View.VISIBLE);

      this.findViewById(R.id.head_back).setOnClickListener(this);
      if (!TextUtils.isEmpty(title)) {
        ((TextView) this.findViewById(R.id.head_title)).setText(title);
      }
      final Button headright = (Button) this.findViewById(R.id.head_right);// showPopMenu
      headright.setBackgroundResource(R.drawable.zone_more_btn);
      headright.setVisibility(View.VISIBLE);
      headright.setOnClickListener(this);
    } else {
      this.findViewById(R.id.view_title_layout).setVisibility(View.GONE);
    }
  }

  /**
   * Returns true when it consumed the back action. Any currentUrl containing "dingceng" returns
   * false at once, so the caller exits. Otherwise WebView history is used only when no custom view
   * is showing, and a showing custom view is dismissed. It returns false when there is neither
   * history nor a custom view.
   */
  private boolean goBack() {
    boolean result = false;
    if (currentUrl != null && currentUrl.contains("dingceng")) {
      return false;
    } else if (myView == null && wv.canGoBack()) {
      wv.goBack();
      result = true;
    } else {
      ULog.e(TAG, "goback myView view: " + myView);
      if (myView != null) {
        ViewGroup parent = (ViewGroup) myView.getParent();
        parent.removeView(myView);
        parent.addView(wv);
        myView = null;
        if (myCallback != null) {
          myCallback.onCustomViewHidden();
          myCallback = null;
        }
        result = true;
      }
    }
    return result;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    ULog.d(TAG, "onKeyDown 01");
    // The back key is consumed only when goBack handled it; otherwise the default key handling
    // closes the activity.
    if ((wv != null) && (keyCode == KeyEvent.KEYCODE_BACK)) {
      if (this.goBack()) {
        return true;
      }
    }

    return super.onKeyDown(keyCode, event);
  }

  // Web视图
  private View myView = null;
  /**
   * Both this and myView are non-null while a fullscreen custom view replaces wv.
   */
  private WebChromeClient.CustomViewCallback myCallback = null;

  @Override
  public void onPause() {
    super.onPause();
    try {
      // The WebView's onPause and onResume are found by reflection; if lookup or invocation
      // throws, the exception is printed and the lifecycle call continues.
      Method m = wv.getClass().getMethod("onPause");
      m.invoke(wv, (Object[]) null);
    } catch (Exception e) {
      e.printStackTrace();
    }
    ULog.d(TAG, "onPause");
  }

  @Override
  public void onResume() {
    super.onResume();
    try {
      Method m = wv.getClass().getMethod("onResume");
      m.invoke(wv, (Object[]) null);
    } catch (Exception e) {
      e.printStackTrace();
    }
    ULog.d(TAG, "onResume");
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    wv.setVisibility(View.GONE);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    if (requestCode == FILECHOOSER_RESULTCODE) {
      // The result is null when the picker was cancelled, returned no intent or carried no data.
      // Both callbacks are answered, even with null, and then cleared, so the WebView can open
      // another chooser later.
      Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
      if (mFilePathCallback != null) {
        mFilePathCallback.onReceiveValue(result == null ? null : new Uri[] { result });
        mFilePathCallback = null;
      }
      if (null == mUploadMessage)
        return;
      mUploadMessage.onReceiveValue(result);
      mUploadMessage = null;
    } else
      super.onActivityResult(requestCode, resultCode, intent);
  }

}
