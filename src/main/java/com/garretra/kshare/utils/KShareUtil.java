/*
 * Static helpers for an Android app, with no state of their own. They show toasts, including error
 * toasts built from a RequestObj error code. They clear the external "kshare/cache" directory and
 * report progress to a Handler: each what=999 message carries the total in arg1 and the running
 * count in arg2, and a final what=1000 message carries the freed size in megabytes. Other helpers
 * show and hide the soft keyboard, start activities with a slide animation, and build
 * KCache/FSCache-backed KHttpRequests queued on a KQueue. The rest push and pop fragments, set
 * badge views, send users to third-party login and open an email chooser.
 */
package com.garretra.kshare.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.symetix.gallavia.login.LoginByThirdActivity;
import cn.symetix.gallavia.ui.BaseFragmentActivity;
import cn.symetix.gonghui.R;

import com.garretra.kshare.API.KURL;
import com.garretra.kshare.KQueue;
import com.garretra.kshare.Session;
import com.garretra.kshare.cache.FSCache;
import com.garretra.kshare.cache.KCache;
import com.garretra.kshare.fragments.DefaultBaseFragment;
import com.garretra.kshare.http.ContextError;
import com.garretra.kshare.http.KHttpRequest;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.UserAlbum;
import com.garretra.kshare.widget.MMAlert;

import java.io.File;
import java.io.Serializable;
import java.util.List;

public class KShareUtil {

	public static void showToast(Context context, int resourceId) {
		// A null context is only logged, so callers may pass a context from a detached component
		// without a crash.
		if(context != null) {
			Toast.makeText(context, resourceId, Toast.LENGTH_SHORT).show();
		} else {
			ULog.d("error", "Toast IS ERROR");
		}
	}

	public static void showToast(Context context, String msg) {
		// An empty or null message is treated like a missing context: it is logged and no toast
		// appears.
		if (TextUtils.isEmpty(msg) || context == null) {
			ULog.d("error", "Toast IS ERROR");
		} else {
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		}
	}

	public static void showToastNetWorkInfo(Context context) {
		// The context must be non-null here, because getString runs before the null check inside
		// showToast.
		showToast(context, context.getString(R.string.not_network));
	}

	public static void showToastJsonStatus(Context context, RequestObj obj) {
		if (context != null && obj != null) {
			// An errno of -1000 shows nothing. Any other code is turned into text by ContextError
			// together with the error object. A null context or obj does nothing.
			if (obj.getErrno() != -1000) {
				KShareUtil.showToast(context,
						ContextError.getErrorString(obj.getErrno(), obj.getErrObj()));
			}
		}
	}

	public static void showToastJsonStatus(Context context, RequestObj obj, int strid) {
		// Unlike the two-argument overload, obj is not null-checked. An errno of -1000 falls back
		// to the given string resource instead of staying silent.
		if (context != null) {
			if (obj.getErrno() != -1000) {
				KShareUtil.showToast(context,
						ContextError.getErrorString(obj.getErrno(), obj.getErrObj()));
			} else {
				KShareUtil.showToast(context,
						context.getString(strid));
			}
		}

	}

	public static void clearOldCache(Context context) {
		// Runs only while external storage is mounted. The -1 age becomes the one-day default in
		// clearFile, and the method pauses 500 ms whenever its entry counter passes 50.
		boolean sdCardExist = Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			File sdDir = Environment.getExternalStorageDirectory();
			File file = new File(sdDir + File.separator + "kshare/cache");
			KShareUtil.clearFile(file, 50, 500, -1);
		}
	}

	/**
	 * @param: 目录下要清空文件数量，清空后的暂停时间 单位：毫秒, 文件修改时间
	 */
	public static void clearFile(File file, int clearFileSize,
			int clearTimeAfterDelete, long clearFileBefore) {
		// A null file is ignored, and nothing is thrown.
		if (file == null) {
			return;
		}
		// 不是文件夹则直接删除
		if (file.exists() && file.isDirectory()) {
			File[] files = file.listFiles();
			int indexCount = 0;

			// A non-positive age means one day, 86,400,000 ms, so only files untouched for more
			// than a day are removed.
			if (clearFileBefore <= 0) {
				clearFileBefore = 86400000;
			}
			long currentTime = System.currentTimeMillis();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					File tmp = files[i];
					// Only plain files directly inside the directory are deleted. Subdirectories
					// are neither entered nor removed.
					if (tmp.isFile()
							&& currentTime - tmp.lastModified() > clearFileBefore) {
						tmp.delete();
					}
					// 清空文件暫停一會。
					if (clearFileSize > 0 && clearTimeAfterDelete > 0
							&& ++indexCount > clearFileSize) {
						// The counter counts every entry examined, deleted or not, so with
						// clearFileSize 50 the thread sleeps after the 51st, 102nd, 153rd entry
						// and so on. The calling thread blocks for each pause.
						try {
							Thread.sleep(clearTimeAfterDelete);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						indexCount = 0;
					}
				}
			}
		} else {
			// A plain file, or a path that does not exist, reaches this branch and is deleted
			// directly.
			file.delete();
		}
	}

	/**
	 * 清除SD卡图片缓存数据
	 */
	public static void clearCache(Context context, final Handler handler) {

		// Runs on the calling thread, and handler must be non-null. total counts only top-level
		// entries, and one 999 message is sent per top-level entry whether or not its deletion
		// succeeded, so arg2 ends equal to arg1.
		boolean sdCardExist = Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			final File sdDir = Environment.getExternalStorageDirectory();
			final File file = new File(sdDir+File.separator+"kshare/cache");
			final int total = getlist(file);
			long totalCount = 0;
			int count = 0;
			File[] flist = file.listFiles();
			if(flist != null){
				
				for(File f:flist){
					count++;
					long deleteIm = 0;
					if(f.isDirectory()){
						// Directories are removed recursively, and only the bytes of files
						// actually deleted are counted.
						deleteIm = deleteDirSize(f);
					}else {
						deleteIm = f.length();
						boolean ret = f.delete();
						// A file that could not be deleted adds 0 bytes to the freed total.
						if(!ret){
							deleteIm = 0;
						}
					}
					totalCount+=deleteIm;
					Message msg = handler.obtainMessage();
					msg.what = 999;
					msg.arg1 = total;
					msg.arg2 = count;
					handler.sendMessage(msg);
				}
			}
			// An empty or missing directory still produces one 999 message with 0/0, so the
			// receiver sees progress complete.
			if(total == 0){
				Message msg = handler.obtainMessage();
				msg.what = 999;
				msg.arg1 = 0;
				msg.arg2 = 0;
				handler.sendMessage(msg);
			}
			// Bytes become megabytes truncated to two decimals. For example, 5,500,000 bytes gives
			// 5.2452, then 524.52, then 524, and finally 5.24.
			float size = (int)(((float)totalCount / (1024 * 1024)) * 100) / 100f;
			Message msg = handler.obtainMessage();
			msg.what = 1000;
			msg.obj = size;
			// The result goes out 2000 ms later as a Float in obj.
			handler.sendMessageDelayed(msg, 2000);
		}
	}

	/**
	 * 清除SD卡图片缓存数据
	 */
	public static void clearImageCache(Context context, final Handler handler) {

		boolean sdCardExist = Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED);
		// Deletes plain files at three depths: the cache root, its subdirectories, and theirs.
		// Deeper levels and every directory are left in place.
		if (sdCardExist) {
			File sdDir = Environment.getExternalStorageDirectory();
			File file = new File(sdDir + File.separator
					+ "kshare/cache");
			int total = getlist(file);
			double totalCount = 0;
			int count = 0;
			boolean ret = false;
			File[] flist = file.listFiles();
			if (flist != null) {
				for (File f : flist) {
					if (!f.isDirectory()) {
						// The length is added before delete, so a file that fails to delete still
						// counts toward the reported size.
						totalCount += f.length();
						ret = f.delete();
						if (ret) {
							// Progress is sent only on a successful delete. count includes files
							// from nested levels while total counts only top-level entries, so
							// arg2 can pass arg1.
							count++;
							Message msg = handler.obtainMessage();
							msg.what = 999;
							msg.arg1 = total;
							msg.arg2 = count;
							handler.sendMessage(msg);
						}

					} else {
						File[] ffList = f.listFiles();
						if(ffList != null){
							for (File ff : ffList) {
								if (!ff.isDirectory()) {
									totalCount += ff.length();
									ret = ff.delete();
									if (ret) {
										count++;
										Message msg = handler.obtainMessage();
										msg.what = 999;
										msg.arg1 = total;
										msg.arg2 = count;
										handler.sendMessage(msg);
									}
								} else {
									File[] fffList = ff.listFiles();
									if(fffList != null){
										for (File fff : fffList) {
											if (!fff.isDirectory()) {
												totalCount += fff.length();
												ret = fff.delete();
												if (ret) {
													count++;
													Message msg = handler.obtainMessage();
													msg.what = 999;
													msg.arg1 = total;
													msg.arg2 = count;
													handler.sendMessage(msg);
												}
										    }
									    }
								   }
							   }
							}
						}
						
					}
				}
			}
			if (total == 0) {
				Message msg = handler.obtainMessage();
				msg.what = 999;
				msg.arg1 = 0;
				msg.arg2 = 0;
				handler.sendMessage(msg);
			}
			// totalCount is a double here, and the same two-decimal megabyte truncation applies.
			float size = (int) ((totalCount / (1024 * 1024)) * 100) / 100f;
			Message msg = handler.obtainMessage();
			msg.what = 1000;
			msg.obj = size;
			handler.sendMessageDelayed(msg, 2000);
		}
	}

	/**
	 * Depth-first, and children are removed before the directory because File.delete fails on a
	 * non-empty directory. Stops at the first failure and returns false, leaving the remaining
	 * entries in place.
	 */
	public static boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i=0; i<children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}

	/**
	 * Returns the bytes of plain files actually deleted. Failures to remove directories are not
	 * reported. For a plain file argument, it returns that file's length if deleted, otherwise 0.
	 */
	public static long deleteDirSize(File dir) {
		long size = 0;
		if (dir.isDirectory()) {
			File[] flist = dir.listFiles();
			if(flist != null){
				
				for (File file : flist) {
					if (file.isDirectory()) {
						size += deleteDirSize(file);
						// Removed after its contents were emptied by the recursive call.
						file.delete();
					} else {
						long currentSize = file.length();
						if (file.delete()) {
							size += currentSize;
						}
					}
				}
			}

			// The directory itself goes last, and its result is ignored.
			dir.delete();
		} else {
			long fileSize = dir.length();
			if (dir.delete()) {
				size += fileSize;
			}
		}
		return size;
	}

	/**
	 * Counts direct entries only. Returns 0 for null, for a non-directory, or when listing fails.
	 */
	public static int getlist(File f) {
		if (f == null) {
			return 0;
		}
		int size = 0;
		File[] flis = f.listFiles();
		if(flis != null){
			
			size = flis.length;
		}
		return size;
	}

	public static void hideSoftInputFromWindow(Context context, View search_et){
		  // The view supplies the window token of the window whose keyboard is hidden. A null view
		  // does nothing, but context must be non-null.
		  if(search_et != null){
			  InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);   
              imm.hideSoftInputFromWindow(search_et.getWindowToken(), 0);  
		  }
	}
	
	public static void hideSoftInputFromActivity(Activity activity){
		InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses whichever view has focus, and does nothing if nothing is focused.
		View view = activity.getCurrentFocus();
		if(view != null)
		  imm.hideSoftInputFromWindow(view.getWindowToken(), 0);  
	}
	
	public static void showSoftInputFromActivity(Activity activity, View con){
		InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if(con != null)
		  imm.showSoftInput(con, InputMethodManager.SHOW_FORCED);  
	}

	public static void showSoftInputFromActivity(Activity activity){
		InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		View view = activity.getCurrentFocus();
		if(view != null)
			imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
	}

	/**
	 * toggleSoftInput opens the keyboard if it is closed and closes it if it is open, so this can
	 * also hide it.
	 */
	public static void showSoftInput(Context context){
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
			if(imm!=null){
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			}
	}

	/**
	 * 隐藏软键盘
	 */
	public static void hideSoftInput(Context context){

			InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
			if(imm!=null){
				// Hides the keyboard of the focused view in an activity; it never opens the
				// keyboard when it is closed.
				View view = context instanceof Activity ? ((Activity) context).getCurrentFocus() : null;
				if(view != null)
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
	}

	public static void copy2ClipboardManager(Context context,String text) {
		// Uses the android.text ClipboardManager setText API, then confirms with a toast.
		ClipboardManager clipboard =(ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(text);
		KShareUtil.showToast(context, context.getString(R.string.copyIsOK));
	}
	public static void forwardActivity(Activity activity, String key, Serializable obj,
			Class<?> clazz) {
		// This Serializable overload starts the activity without the slide transition used by the
		// String and Parcelable overloads.
		Intent intent = new Intent(activity, clazz);
		intent.putExtra(key, obj);
		activity.startActivity(intent);
	}
	public static void forwardActivity(Activity activity, String key, String obj,
			Class<?> clazz) {
		Intent intent = new Intent(activity, clazz);
		intent.putExtra(key, obj);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
	}
	public static void forwardActivity(Activity activity,Class<?> clazz,boolean isAnim){
		Intent intent = new Intent(activity, clazz);
		activity.startActivity(intent);
		// overridePendingTransition must follow startActivity to affect this transition.
		if(isAnim){
			activity.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
		}
	}
	public static void forwardActivity(Activity activity, String key, Parcelable obj,
			Class<?> clazz) {
		Intent intent = new Intent(activity, clazz);
		intent.putExtra(key, obj);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
	}
	public static void forwardActivityResult(Activity activity, String key, Parcelable obj,
											 Class<?> clazz,int code) {
		// The result returns to the activity's onActivityResult with the same request code. No
		// animation is applied.
		Intent intent = new Intent(activity, clazz);
		intent.putExtra(key, obj);
		activity.startActivityForResult(intent,code);
	}
	
	public static void runAsyncTask(String url,
			KHttpRequest.KHttpRequestListener mListener) {
		// Reconfigures the instance from KCache.getInstance() on every call, setting the FSCache
		// agent and always-use-cache policy, then queues the request on the default queue.
		KQueue queue = KQueue.defaultInstance();
		KCache mCache = KCache.getInstance();
		KCache.ICache[] as = new KCache.ICache[1];
		as[0] = (KCache.ICache) FSCache.getInstance();
		// 设置缓存存储代理
		mCache.setCacheAgent(as);
		// 设置缓存策略:总是使用缓存
		mCache.setCachePolicy(KCache.CachePolicy.Cache_Policy_AlwaysUseCache);
		KURL mUrl = new KURL();
		mUrl.baseURL = url;
		KHttpRequest request = new KHttpRequest(mUrl, mListener, null);
		request.setCache(mCache);
		request.startAsynchronous(queue);
	}
	public static String getCacheFilePath(String url,String rootPath) {
		// Builds a throwaway cache rooted at rootPath and asks it for the entry keyed by the URL's
		// hash. No network request is made.
		KCache mCache = new KCache();
		KCache.ICache[] as = new KCache.ICache[1];
		as[0] = (KCache.ICache) new FSCache(rootPath);
		// 设置缓存存储代理
		mCache.setCacheAgent(as);
		// 设置缓存策略:总是使用缓存
		mCache.setCachePolicy(KCache.CachePolicy.Cache_Policy_AlwaysUseCache);
		KURL mUrl = new KURL();
		mUrl.baseURL = url;
		return mCache.getCacheUrl(mUrl.getHash());
	}
	public static boolean hasCacheFile(String url,String rootPath){
		KCache mCache = new KCache();
		KCache.ICache[] as = new KCache.ICache[1];
		as[0] = (KCache.ICache) new FSCache(rootPath);
		mCache.setCacheAgent(as);
		mCache.setCachePolicy(KCache.CachePolicy.Cache_Policy_AlwaysUseCache);
		KURL mUrl = new KURL();
		mUrl.baseURL = url;
		// Returns true exactly when getCacheFilePath would return non-null for the same arguments.
		String cacheurl = mCache.getCacheUrl(mUrl.getHash());
		if(cacheurl != null){
			return true;
		}
		return false;
	}

	public static void runAsyncTask(String url,
									KHttpRequest.KHttpRequestListener mListener,String rootPath) {
		KQueue queue = KQueue.defaultInstance();
		// Uses a fresh cache rooted at rootPath rather than the shared instance. cacheWhenHttp is
		// set, and the request-level policy is Cache_Policy_UseCacheWhenFailed.
		KCache mCache = new KCache();
		KCache.ICache[] as = new KCache.ICache[1];
		as[0] = (KCache.ICache) new FSCache(rootPath);
		mCache.setCacheAgent(as);
		mCache.setCachePolicy(KCache.CachePolicy.Cache_Policy_AlwaysUseCache);
		KURL mUrl = new KURL();
		mUrl.baseURL = url;
		mUrl.cacheWhenHttp = true;
		KHttpRequest request = new KHttpRequest(mUrl, mListener, null);
		request.setCache(mCache);
		request.setCachePoicy(KHttpRequest.HttpCachePolicy.Cache_Policy_UseCacheWhenFailed);
		request.startAsynchronous(queue);
	}
	
	
	public static void runAsyncTask(List<UserAlbum> urls,
			KHttpRequest.KHttpRequestListener mListener,String rootPath) {
		// One cache with a one-day time of 86,400,000 ms and one new queue are shared by all album
		// requests. Each album image gets its own request with the same listener. urls must be
		// non-null; an empty list starts nothing.
		KCache mCache = new KCache();
		KCache.ICache[] as = new KCache.ICache[1];
		as[0] = (KCache.ICache) new FSCache(rootPath);
		mCache.setCacheAgent(as);
		mCache.setTime(86400000L);
		KQueue queue = KQueue.createInstance();
		mCache.setCachePolicy(KCache.CachePolicy.Cache_Policy_AlwaysUseCache);
		for(UserAlbum album : urls){
			KURL mUrl = new KURL();
			mUrl.baseURL = album.image;
			KHttpRequest request = new KHttpRequest(mUrl, mListener, null);
			request.setCachePoicy(KHttpRequest.HttpCachePolicy.Cache_Policy_UserDefine);
			request.setCache(mCache);
			request.startAsynchronous(queue);
		}
	}
	public static void push(FragmentActivity root, Fragment fr,int rootid) {
		// Replaces without adding to the back stack, so Back does not return to the previous
		// fragment.
		FragmentTransaction ft = root.getSupportFragmentManager()
				.beginTransaction();
		ft.replace(rootid, fr);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// commitAllowingStateLoss permits committing after state is saved, at the cost of the
		// change being lost on restore. executePendingTransactions applies it before returning.
		ft.commitAllowingStateLoss();
		fr.getFragmentManager().executePendingTransactions();
	}
	public static void pushFromBottom(FragmentActivity root, Fragment fr,int rootid) {
		FragmentTransaction ft = root.getSupportFragmentManager()
				.beginTransaction();
		// The four animations cover enter, exit, pop-enter and pop-exit, so popping slides back
		// down.
		ft.setCustomAnimations(R.anim.slide_in_from_bottom_fast, R.anim.slide_out_to_bottom_fast, R.anim.slide_in_from_bottom_fast, R.anim.slide_out_to_bottom_fast);
		ft.replace(rootid, fr);
		ft.addToBackStack(null);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.commitAllowingStateLoss();
		fr.getFragmentManager().executePendingTransactions();
	}
	public static void pushFromRight(FragmentActivity root, Fragment fr,int rootid) {
		FragmentTransaction ft = root.getSupportFragmentManager()
				.beginTransaction();
		ft.replace(rootid, fr);
		// Same as push but recorded on the back stack, so Back undoes it.
		ft.addToBackStack(null);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.commitAllowingStateLoss();
		fr.getFragmentManager().executePendingTransactions();
	}
	public static void backToFragmentActivityUI(final BaseFragmentActivity activity,
			long delayMillis) {
		// Reads isRunningInBg now to broadcast, and again when the delayed task runs; fragments
		// are closed only if the activity is in the foreground at that later time.
		if (activity.isRunningInBg) {
			Intent i = new Intent("finish_activity_broadcast");
			activity.sendBroadcast(i);
		}
		Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (activity.isRunningInBg == false) {
					closeFragment(activity);
				}
			}
		}, delayMillis);

	}
	public static void closeFragment(FragmentActivity activity) {
		final FragmentManager fm = activity.getSupportFragmentManager();
		// Pops through the bottom entry, looked up by name, and does nothing on an empty stack.
		if(fm.getBackStackEntryCount() > 0) {
			fm.popBackStack(fm.getBackStackEntryAt(0).getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}
	public static void push(Fragment rootFr, DefaultBaseFragment fr,int rootid) {
		// Marks the fragment as non-root with its container id before the transaction. The parent
		// fragment's manager is used, not the activity's.
		fr.rootId = rootid;
		fr.root = false;
		FragmentTransaction ft = rootFr.getFragmentManager().beginTransaction();
		ft.replace(rootid, fr);
		ft.addToBackStack(null);
		ft.commitAllowingStateLoss();
		fr.getFragmentManager().executePendingTransactions();
	}

	public static void pop(Fragment fr) {
		try {
			// Does nothing for a null fragment, one being removed, or one without an activity. Any
			// exception from the pop is swallowed.
			if (fr != null && !fr.isRemoving()
					&& fr.getActivity() != null) {
				FragmentManager gallaviaFrMgr = fr.getActivity().getSupportFragmentManager();
				if(gallaviaFrMgr != null) {
					FragmentTransaction ft = gallaviaFrMgr.beginTransaction();
					ft.commitAllowingStateLoss();
					// Pops synchronously on the activity's manager, after an empty transaction is
					// committed.
					gallaviaFrMgr.popBackStackImmediate();
				}
			}
		} catch (Exception e) {
		}
	}
	public static void popToRoot(Fragment fr){
		FragmentManager fm = fr.getFragmentManager();
		if(fm.getBackStackEntryCount() > 0) {
			// Back stack ids are unique, so an inclusive pop of the first entry's id empties the
			// stack.
			fm.popBackStack(fm.getBackStackEntryAt(0).getId() , FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	public static void dismissAlerDialog(Dialog dic) {
		// Null-safe, and only a dialog that is currently showing is dismissed.
		if (dic != null) {
			if (dic.isShowing()) {
				dic.dismiss();
			}
		}
	}

	/**
	 * 停止服务
	 */
	public static void stopService(Context activity) {
		Intent t = new Intent();
		t.setPackage(activity.getPackageName());
		// Sends the STOP action to a service in this app's package, then calls stopService with an
		// intent naming only the package.
		activity.startService(new Intent("com.garretra.kshare.action.STOP").setPackage(activity.getPackageName()));
		activity.stopService(t);
	}
	
	public static int getstatusBarHeight(Activity act){
		Rect frame = new Rect();
		// The top of the visible display frame is taken as the status bar height.
		act.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		return frame.top;
	}

	public static boolean processAnonymous(Activity activity) {
		// Refreshes the account once before prompting. Returns true, after launching login, only
		// if the user is still anonymous, so callers should stop their action.
		if (Session.getCurrentAccount().isAnonymous()) {
			Session.getSharedSession().updateAccount();
			if (Session.getCurrentAccount().isAnonymous()) {
				KShareUtil.tipLoginDialog(activity);
				return true;
			}
		}
		return false;
	}

	/**
	 * Wraps a listener. Button id 102 launches third-party login, and every click, 102 included,
	 * is then forwarded to the wrapped listener if one is set.
	 */
	public static class OnAlertSelectIdForLoginDialog implements MMAlert.OnAlertSelectId{

		private MMAlert.OnAlertSelectId mAlert;
		private Activity context;
		public OnAlertSelectIdForLoginDialog(Activity context, MMAlert.OnAlertSelectId alertselect){
			this.mAlert = alertselect;
			this.context = context;
		}
		@Override
		public void onClick(int whichButton) {
			switch (whichButton) {
				case 102:
					LoginByThirdActivity.launch(context);
					break;
				default:
					break;
			}
			if(mAlert != null){
				mAlert.onClick(whichButton);
			}
		}
	}
	public static void tipLoginDialog(Activity context){
		LoginByThirdActivity.launch(context);
	}

	public static void tipLoginDialog(Activity context,MMAlert.OnAlertSelectId alertselect){
		// Launches login directly, exactly as the one-argument overload does.
		LoginByThirdActivity.launch(context);
	}
	
	public static void showNewUpIcon(String num, Button iv) {
		if(iv!=null){
			// Null or empty text hides the button; anything else is shown as given.
			if(TextUtils.isEmpty(num)){
				iv.setVisibility(View.GONE);
			}else{
				iv.setVisibility(View.VISIBLE);
				iv.setText(num);
			}
		}
	}
	
	public static void setNumUpIcon(int num, TextView iv) {
		if(iv != null){
			// Counts 1 to 99 are shown as numbers, 100 or more as "99+" (for example 120 shows
			// "99+"), and zero or negative counts hide the view.
			if(num > 0) {
				iv.setVisibility(View.VISIBLE);
				if(num < 100) {
					iv.setText(""+num);
				} else {
					iv.setText("99+");
				}
			} else {
				iv.setVisibility(View.GONE);
			}
		}
		
	}

	public static void setNumUpIcon(int num, Button iv) {
		if(iv != null){
			// Same rules as the TextView overload, applied to a Button.
			if(num > 0) {
				iv.setVisibility(View.VISIBLE);
				if(num < 100) {
					iv.setText(""+num);
				} else {
					iv.setText("99+");
				}
			} else {
				iv.setVisibility(View.GONE);
			}
		}
		
	}
	
	public static void setNewIcon(int num, TextView iv) {
		if(iv != null){
			// Any positive count shows the fixed text "new" instead of the number.
			if(num > 0) {
				iv.setVisibility(View.VISIBLE);
				iv.setText("new");
			} else {
				iv.setVisibility(View.GONE);
			}
		}
	}

	public static void setNewIcon(int num, Button iv) {
		if(iv != null){
			if(num > 0) {
				iv.setVisibility(View.VISIBLE);
				iv.setText("new");
			} else {
				iv.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * 发送邮件
	 */
	public static int sendMailByIntent(Context mContext,String url) {
		// The given address is the only recipient. The subject is unset, and the CC and body are
		// fixed strings. Always returns 1 once the chooser has been started.
		String[] reciver = new String[] { url };
		String myCc = "cc";
		String mybody = "android问题或建议：";
		Intent myIntent = new Intent(android.content.Intent.ACTION_SEND);
		myIntent.setType("plain/text");
		myIntent.putExtra(android.content.Intent.EXTRA_EMAIL, reciver);
		myIntent.putExtra(android.content.Intent.EXTRA_CC, myCc);
		myIntent.putExtra(android.content.Intent.EXTRA_TEXT, mybody);
		mContext.startActivity(Intent.createChooser(myIntent, "感谢您的反馈"));
		return 1;
	}
}
