/*
 * Holds process-wide state for the app: a static instance set in onCreate, lazily built helpers
 * such as the download manager, and the playlists and player facade that screens share. initData,
 * which onCreate does not call, runs config loading, image loader setup, network-change
 * registration, log merging and a background shortcut task in one guarded sequence. Player calls
 * go through IntentPlayerEngine. It forwards to the engine stored by setConcretePlayerEngine when
 * one is present, and otherwise starts PlayerService with an action string. getPlaylist falls back
 * between the online and download lists and records its choice in playlist_mode. Recent emoji and
 * gift lists are saved to files through SharedPreferencesUtil.
 */
package com.garretra.kshare;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.widget.Toast;

import cn.symetix.gallavia.db.DatabaseImpl;
import cn.symetix.gallavia.download.DownloadManager;
import cn.symetix.gallavia.download.DownloadManagerImpl;
import cn.symetix.gallavia.http.netconfig.NetApnChangeReceiver;
import cn.symetix.gallavia.pay.HorizontalScrollViewGridView;
import cn.symetix.gallavia.player.PlayerEngine;
import cn.symetix.gallavia.player.PlayerEngineListener;
import cn.symetix.gallavia.player.PlayerService;
import cn.symetix.gallavia.player.Playlist;
import cn.symetix.gallavia.room.RoomGiftSendFragment;
import cn.symetix.gallavia.utils.AddShortCutUtil;
import cn.symetix.gallavia.utils.ImageLoaderUtil;
import cn.symetix.gallavia.utils.SharedPreferencesUtil;
import cn.symetix.gallavia.utils.URLUtils;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.garretra.kshare.exception.CrashHandlerException;
import com.garretra.kshare.log.MyLogger;
import com.garretra.kshare.log.SystemDevice;
import com.garretra.kshare.requestobjs.GiftList;
import com.garretra.kshare.requestobjs.MachineConfig;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.RoomProperty;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.requestobjs.ThirdConfig;
import com.garretra.kshare.requestobjs.UrlConfig;
import com.garretra.kshare.requestobjs.WeiBo;
import com.garretra.kshare.requestobjs.WeiBoList;
import com.garretra.kshare.utils.CommonUtil;
import com.garretra.kshare.utils.IOUtil;
import com.garretra.kshare.utils.ImageUtil;
import com.garretra.kshare.utils.NetWorkUtil;
import com.garretra.kshare.utils.PreferencesUtils;
import com.garretra.kshare.utils.ULog;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class KShareApplication extends Application {
	public static final String TAG = "KShareApplication";
	/**
	 * Set in onCreate; getInstance and the static helpers read it, so they see null before the
	 * Application is created.
	 */
	private static KShareApplication instance = null;
	
	public static int downingSongCount = 0;
	
	private DownloadManager mDownloadManager;
	
	/**
	 * Engine supplied through setConcretePlayerEngine; while it is null, IntentPlayerEngine routes
	 * some controls to PlayerService as intents instead.
	 */
	public PlayerEngine mServicePlayerEngine;
	
	private PlayerEngine mIntentPlayerEngine;
	
	public static final int PLAY_ONLINE_LIST = 0;
	public static final int PLAY_DOWNLOAD_LIST = 1;
	
	/**
	 * Holds PLAY_ONLINE_LIST or PLAY_DOWNLOAD_LIST; getPlaylist reads it to pick the first list to
	 * try and rewrites it when it falls back to the other list.
	 */
	public int playlist_mode =PLAY_ONLINE_LIST;
	
	private PlayerEngineListener mPlayerEngineListener;
	
	/**
	 * The list currently handed to the player; set by getPlaylist or by
	 * IntentPlayerEngine.openPlaylist, and chosen again by getPlaylist whenever it is null or
	 * empty.
	 */
	private Playlist mPlaylist;
	
	private Playlist mOnlinePlaylist;
	
	private Playlist mDownloadPlaylist;
	
	/**
	 * Public copy of the last holder passed to IntentPlayerEngine.setPlayerSurfaceHolder.
	 */
	public SurfaceHolder mSurfaceHolder;
	
	@Override
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void onCreate() {
		super.onCreate();
		instance = this;
		super.onCreate();
	}
	
	/**
	 * Stores the manifest "market" meta-data value under First_Market only when nothing is stored
	 * yet, so the first value seen is kept on later calls even if the meta-data changes.
	 */
	private void initFirstMarket(){
		String market = PreferencesUtils.loadPrefString(this, "First_Market", null);
		if(TextUtils.isEmpty(market)){
			Bundle em = getApplicationMetaData();
			if(em != null && !TextUtils.isEmpty(em.getString("market"))){
				market = em.getString("market");
				PreferencesUtils.savePrefString(this, "First_Market", market);
			}
		}
	}

	public boolean selectWorkFragment = false;
	/**
	 * Set true in initData right after the shortcut task is started.
	 */
	public boolean isInitData = false;
	/**
	 * 第三方库初始化
	 */
	public void initData() {
		// The steps run in this order inside one try block; an exception in any step skips every
		// step after it, including setting isInitData, and the exception is not reported.
		try {
			initFirstMarket();
			UrlConfig.initUrlConfig();
			ThirdConfig.initThirdConfig();
			MachineConfig.initMachineConfig();
			// Starts a one-shot favourites request; the listener field copies its tids into
			// favoriteTidList when it finishes.
			myFavoriteShort = new WeiBoList(WeiBoList.WeiBoListType.MyFavoriteShort);
			myFavoriteShort.setListener(listener);
			myFavoriteShort.refresh();
			RoomProperty mRoomProperty = new RoomProperty();
			mRoomProperty.getCommonProperty();
			
			ImageLoaderUtil.initImageLoader();
			
			CommonUtil.initKsharePath();
			
			Session.getSharedSession();
			
			initMachine();
			
			NetWorkUtil.isNetworkState(this);
			
			registerNetApnChangeReceiver();
			
			// The shortcut task runs asynchronously, so initData continues without waiting for it.
			new InitTask().execute();
			isInitData = true;
			CrashHandlerException.getInstance().init(this);//初始化崩溃日志类
			
			//初始化日志类
			initLog();
			
			initLocation();
			ULog.d(TAG, "initData");
		} catch (Exception e) {
		}
	} 
	
	/** 注册网络状态变化广播接收器. */
	private void registerNetApnChangeReceiver() { 
		// Unregistering the previous receiver first means calling this twice still leaves only one
		// registration of the connectivity receiver.
		if (mNetApnChangeReceiver != null) {
			unregisterNetApnChangeReceiver();
		}
		mNetApnChangeReceiver = new NetApnChangeReceiver();
		mNetApnChangeIntentFilter = new IntentFilter();
		mNetApnChangeIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mNetApnChangeReceiver, mNetApnChangeIntentFilter);
	}
	
	/** 注销注册网络状态变化广播接收器. */
	private void unregisterNetApnChangeReceiver() {
		if (mNetApnChangeReceiver != null) {
			unregisterReceiver(mNetApnChangeReceiver);
			// Nulling the field makes a second call a no-op, so onTerminate and re-registration
			// can both call this.
			mNetApnChangeReceiver = null;
		}
	}
	
	@Override
	public void onTerminate() {
		ULog.d(TAG, "onTerminate************************************");
		try {
			/*取消网络状态监听*/
			unregisterNetApnChangeReceiver();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onTerminate();
	}
	
	/** 网络状态变化广播接收器 . */
	private NetApnChangeReceiver mNetApnChangeReceiver;
	private IntentFilter mNetApnChangeIntentFilter;
	
	/** 定位变化监听 . */
	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onProviderDisabled(String provider) {
			ULog.d(TAG, "onProviderDisabled: " + provider);
		}

		@Override
		public void onProviderEnabled(String provider) {
			ULog.d(TAG, "onProviderEnabled: " + provider);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			ULog.d(TAG, "onStatusChanged: " + provider + "; status: " + status);
		}

		@Override
		public void onLocationChanged(Location location) {
			showLocation(location, "listener");
		}
	};
	
	/**
	 * With a fix, logs the latitude, longitude and altitude twice and shows them in a short toast
	 * centred on screen; with a null location only the head label is logged.
	 */
	private void showLocation(Location location, String head) {

        if (location != null) {  
            String latitude  = Double.toString(location.getLatitude());
            String longitude = Double.toString(location.getLongitude());
            String altitude  = Double.toString( location.getAltitude() );

            double dLatitude  = location.getLatitude();
            double dLongitude = location.getLongitude();
            double dAltitude  = location.getAltitude();
            String message  = head+": latitude:"  + latitude  + " longitude:" + longitude + " altitude:" + altitude + " ";
            String message2 = head+": latitude:"  + dLatitude  + " longitude:" + dLongitude + " altitude:" + dAltitude + " ";
            
            ULog.d(TAG, message);
            ULog.d(TAG, message2);
            Toast toast = Toast.makeText( getInstance(), message, Toast.LENGTH_SHORT );
            toast.setGravity( Gravity.CENTER, 0,0 );
            toast.show();
          
         } else {
              ULog.d(TAG, "location "+head);
         }
    }
	
	
	private void initLocation(){
	}
	
	private void test(){
		String mUrl = "rtmp://203.0.113.57:2935/aclive/ac73_a2?timestamp=1393216204&streamname=a2&clientver=1.0&expirein=500&checksum=feae9869aab54aee008e6786f359892e";
		
		try {
			System.out.println("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
			String testUrl = mUrl.replaceFirst("rtmp", "http");
			URL tURL = new URL(testUrl);
			
			System.out.println("protocol="+tURL.getProtocol());
			System.out.println("authority="+tURL.getAuthority());
			System.out.println("host="+tURL.getHost());
			System.out.println("port="+tURL.getPort());
			System.out.println("path="+tURL.getPath());
			System.out.println("query="+tURL.getQuery());
			System.out.println("filename="+tURL.getFile());
			System.out.println("ref="+tURL.getRef());
			System.out.println("url: "+URLUtils.UrlPage(testUrl));
			System.out.println("url: "+URLUtils.UrlProgress(testUrl));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void initMachine(){
		SystemDevice.initMachineLever();
	}
    
    /**
     * Saves a finished GiftList to the file named by RoomGiftSendFragment.fileName; results of
     * other types, or results arriving when no instance exists, are ignored.
     */
    private SimpleRequestListener getGiftListener = new SimpleRequestListener() {
		@Override
		public void onRequestFinished(RequestObj rObj) {
			super.onRequestFinished(rObj);
			if(null != getInstance()){
				if(null != rObj && rObj instanceof GiftList){
					GiftList list = (GiftList)rObj;
					ULog.d(TAG, "getGiftListener = " + list.getList().size() + ";list.getList() = " + list.getList().toString());
					SharedPreferencesUtil.saveObjectToFile(getInstance(), list, RoomGiftSendFragment.fileName);
				}
			}			
		}
	};
	
	/**
	 * Starts a gift list request; its result reaches getGiftListener above, which writes it to
	 * file.
	 */
	public void initGiftList(){
		GiftList mGifts = new GiftList(GiftList.GiftListType.GiftList);
    	mGifts.setListener(getGiftListener);
    	mGifts.refresh();
	}
	
	private WeiBoList myFavoriteShort;
	/**
	 * Created on first use by getFavoriteTidList, so callers always get a list, which stays empty
	 * until the favourites request fills it.
	 */
	private ArrayList<String> favoriteTidList = null;
	
	public ArrayList<String> getFavoriteTidList() {
		if(favoriteTidList == null){
			favoriteTidList = new ArrayList<String>();
		}		
		return favoriteTidList;
	}
	
	/**
	 * On completion, replaces the tid list only when the favourites request returned at least one
	 * entry; an empty result leaves earlier tids in place. Nulling myFavoriteShort afterwards
	 * makes the request one-shot, so a later callback changes nothing.
	 */
	private SimpleRequestListener listener = new SimpleRequestListener() {
		@Override
		public void onRequestFinished(RequestObj rObj) {			
			if (myFavoriteShort != null && myFavoriteShort.getList() != null) {
				if (myFavoriteShort.getList().size() > 0) {
					getInstance().getFavoriteTidList().clear();
					for (WeiBo weibo : myFavoriteShort.getList()) {
						getInstance().getFavoriteTidList().add(weibo.tid);
					}
				}
				myFavoriteShort = null;
			}
		}
	};
	
    /**
     * Lazily created; getDownloadPlaylist uses its array list as the backing data of the download
     * playlist.
     */
    public DownloadManager getDownloadManager() {
    	if (mDownloadManager == null) {
    		mDownloadManager = new DownloadManagerImpl(this);
    	}
    	return mDownloadManager;
    }
    
    /**
     * Folds the previous session's ktvIn.log into ktvOut.log before the logger is set up, creating
     * the log folder first if it is missing.
     */
    public synchronized void initLog(){
    	File logRoot = new File(MyLogger.logRootPath);
		File logOut = new File(logRoot, "ktvOut.log");
		File logIn = new File(logRoot, "ktvIn.log");
		if (!logRoot.exists()) {
			logRoot.mkdirs();
		}
		if (logIn.exists()) {
			// With an existing ktvOut.log, the text IOUtil.readUsefulLog returns for the two files
			// is appended to it; otherwise ktvIn.log is renamed to become ktvOut.log. ktvIn.log is
			// deleted in both cases, so the next session starts a new one.
			if (logOut.exists()) {
				String temp = IOUtil.readUsefulLog(logIn, logOut);
				IOUtil.appendFile(logOut, temp);
			} else {
				logIn.renameTo(logOut);
				logIn.delete();
			}
			logIn.delete();
		}
		MyLogger.getLogger().getMobileDev();
	}
    
    /**
	 * 获取版本名称
	 */
	public static String getPackInfo() {
		// Needs the instance set by onCreate; on NameNotFoundException the version name falls back
		// to "1.0".
		KShareApplication instance = getInstance();
		
		String versionName = "";
		
		PackageManager packageManager = instance.getPackageManager();

		try {
			PackageInfo packInfo = packageManager.getPackageInfo(instance.getPackageName(), 0);
			versionName = packInfo.versionName;

		} catch (PackageManager.NameNotFoundException e) {
			versionName = "1.0";

			e.printStackTrace();
		}
		return versionName;
	}
	
	/**
	 * 获取AndroidManifest中 MetaData的信息
	 */
	public static Bundle getApplicationMetaData() {
		// Returns the manifest meta-data bundle, or null when the package lookup fails or the
		// application declares no meta-data.
		KShareApplication instance = getInstance();
		
		try {
			ApplicationInfo appInfo = instance.getPackageManager()
					.getApplicationInfo(instance.getPackageName(),
							PackageManager.GET_META_DATA);

			if (null != appInfo) {
				return appInfo.metaData;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	@Override
	public void onLowMemory() { 
		// Initialises the loader here if initData has not done so yet, so clearMemoryCache always
		// runs against a configured ImageLoader.
		if(!ImageLoader.getInstance().isInited()){
			ImageLoaderConfiguration config = ImageUtil.getScreenDipConfig();
			ImageLoader.getInstance().init(config);
		}
		ImageLoader.getInstance().clearMemoryCache(); 
		System.gc();
		
		
	}

	/**
	 * Get this application instance
	 */
	public static KShareApplication getInstance() {
		return instance;
	}

	/**
	 * Stores the engine that IntentPlayerEngine forwards to; passing null makes play, next and
	 * prev go back to starting PlayerService with intents.
	 */
	public void setConcretePlayerEngine(PlayerEngine playerEngine) {
		mServicePlayerEngine = playerEngine;
	}
	
	/**
	 * Lazily creates the single facade that callers share; it reads this Application's fields, so
	 * all callers see the same playlist, listener and surface holder.
	 */
	public PlayerEngine getPlayerEngineInterface() {
		if (mIntentPlayerEngine == null) {
			mIntentPlayerEngine = new IntentPlayerEngine();
		}
		return mIntentPlayerEngine;
	}
	
	public void setPlayerEngineListener (PlayerEngineListener l) {
		getPlayerEngineInterface().setListener(l);
	}
	
	public void setPlayerSurfaceHolder(SurfaceHolder mSurfaceHolder) {
		getPlayerEngineInterface().setPlayerSurfaceHolder(mSurfaceHolder);
	}
	
	/**
	 * Returns the listener last stored by IntentPlayerEngine.setListener, or null if none was set.
	 */
	public PlayerEngineListener fetchPlayerEngineListener() {
		return mPlayerEngineListener;
	}

	/**
	 * Example: with playlist_mode PLAY_DOWNLOAD_LIST and an empty download list, the online list
	 * is chosen and the mode becomes PLAY_ONLINE_LIST. If both lists are empty, the fallback list
	 * is still returned and the mode still flips, so the next call tries the other list first.
	 */
	public Playlist getPlaylist() {
		if (mPlaylist == null || mPlaylist.size() == 0) {
			if (playlist_mode == PLAY_DOWNLOAD_LIST) {
				mPlaylist = getDownloadPlaylist();
				if (mPlaylist.size() == 0) {
					mPlaylist = getOnlinePlaylist();
					playlist_mode = PLAY_ONLINE_LIST;
				}
			} else {
				mPlaylist = getOnlinePlaylist();
				if (mPlaylist.size() == 0) {
					mPlaylist = getDownloadPlaylist();
					playlist_mode = PLAY_DOWNLOAD_LIST;
				}
			}
		}
		return mPlaylist;
	}
	
	public void setPlaylistMode (int mode) {
	}

	public Playlist getOnlinePlaylist() {
		if (mOnlinePlaylist == null) {
			mOnlinePlaylist = new Playlist();
		}
		return mOnlinePlaylist;
	}

	public void setOnlinePlaylist(Playlist mOnlinePlaylist) {
		this.mOnlinePlaylist = mOnlinePlaylist;
	}

	/**
	 * On first call wraps the download manager's array list in a new Playlist; a Playlist passed
	 * to setmDownloadPlaylist beforehand replaces it and skips this step.
	 */
	public Playlist getDownloadPlaylist() {
		if (mDownloadPlaylist == null) {
			mDownloadPlaylist = new Playlist();
			mDownloadPlaylist.setArraylist(getDownloadManager().getArrayList());
		}
		return mDownloadPlaylist;
	}

	public void setmDownloadPlaylist(Playlist mDownloadPlaylist) {
		this.mDownloadPlaylist = mDownloadPlaylist;
	}

	/**
	 * Moves a stored add_play_list of at most 100 entries into the online playlist and deletes it
	 * from the database; a larger list is deleted without being loaded, and any exception is
	 * ignored.
	 */
	private void loadOldPlaylist(DatabaseImpl db) {
		// 旧的列表
		// 临时加载
		try {
			final Playlist oldPlaylist = db.loadPlaylist("add_play_list");
			if (oldPlaylist != null) {
				db.deletePlaylist("add_play_list");
				if (oldPlaylist.getArraylist().size() <= 100) {
					mOnlinePlaylist.getArraylist().addAll(oldPlaylist.getArraylist());
					Thread getTypeThread = new Thread(new Runnable() {

						public void run() {
							ArrayList<WeiBo> list = oldPlaylist.getArraylist();
							for (int i = 0; i < list.size(); i++) {
							}
						}
					});
					getTypeThread.start();
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Facade that the player controls go through. When mServicePlayerEngine is set, calls are
	 * forwarded to it. When it is null, play, next and prev start PlayerService with the method
	 * name as the intent action, the query methods return false, null or 0, and pause, skipTo,
	 * forward, rewind, prevList and seekToPosition do nothing.
	 */
	private class IntentPlayerEngine implements PlayerEngine{

		@Override
		public Playlist getPlaylist() {
			return KShareApplication.this.getPlaylist();
		}
		
		@Override
		public boolean isPlaying() {
			if (KShareApplication.this.mServicePlayerEngine == null) {
				return false;
			} else {
				return KShareApplication.this.mServicePlayerEngine.isPlaying();
			}
		}
		
		@Override
		public boolean isPausing() {
			if (KShareApplication.this.mServicePlayerEngine == null) {
				return false;
			} else {
				return KShareApplication.this.mServicePlayerEngine.isPausing();
			}
		}

		@Override
		public void next() {
			// playlistCheck runs before forwarding so the engine has a playlist even if it was
			// bound after openPlaylist stored mPlaylist.
			if (mServicePlayerEngine != null) {
				playlistCheck();
				KShareApplication.this.mServicePlayerEngine.next();
			} else {
				startAction ("next");
			}
		}

		@Override
		public void openPlaylist(Playlist playlist) {
			// mPlaylist is kept even when no engine is bound, so playlistCheck can hand it over
			// once one is.
			mPlaylist = playlist;
			if (KShareApplication.this.mServicePlayerEngine != null) {
				KShareApplication.this.mServicePlayerEngine.openPlaylist(playlist);
			}
		}

		@Override
		public void pause() {
			if (KShareApplication.this.mServicePlayerEngine != null) {
				KShareApplication.this.mServicePlayerEngine.pause();
			}
		}

		@Override
		public void play() {
			if (KShareApplication.this.mServicePlayerEngine != null) {
				playlistCheck();
				KShareApplication.this.mServicePlayerEngine.play();
			} else {
				startAction ("play");
			}
		}
		
		@Override
		public MediaPlayer getMyCurrentMedia() {
			if (KShareApplication.this.mServicePlayerEngine != null) {
				return KShareApplication.this.mServicePlayerEngine.getMyCurrentMedia();
			} else {
				return null;
			}
		}

		@Override
		public void prev() {
			if (KShareApplication.this.mServicePlayerEngine != null) {
				playlistCheck();
				KShareApplication.this.mServicePlayerEngine.prev();
			} else {
				startAction ("prev");
			}
		}

		@Override
		public void setListener(
				PlayerEngineListener playerEngineListener) {
			mPlayerEngineListener = playerEngineListener;
			// The bind_listener intent is sent whenever either the engine or the listener is
			// non-null, so setting a null listener with no engine bound sends nothing.
			if (KShareApplication.this.mServicePlayerEngine != null || mPlayerEngineListener != null) { 
				startAction ("bind_listener");
			}
		}
		
		@Override
		public void skipTo(int pos) {
			if (mServicePlayerEngine != null) {
				mServicePlayerEngine.skipTo(pos);
			}
		}

		@Override
		public void stop() {
			// stop always goes through PlayerService, whether or not an engine is bound.
			startAction ("stop");
		}
		
		/**
		 * Sends only the action string to PlayerService; no extras are attached to the intent.
		 */
		private void startAction (String action) {
			Intent intent = new Intent();
			intent.setClass(KShareApplication.this, PlayerService.class);
			intent.setAction(action);
			startService(intent);
		}
		
		private void playlistCheck () {
			// Hands over mPlaylist only when the engine has no playlist, so a playlist already
			// held by the engine is never replaced here.
			if ((KShareApplication.this.mServicePlayerEngine != null) && (KShareApplication.this.mServicePlayerEngine.getPlaylist() == null)) {
				if (mPlaylist != null) {
					KShareApplication.this.mServicePlayerEngine.openPlaylist(mPlaylist);
				}
			}
		}

		@Override
		public void setPlaybackMode(Playlist.PlaylistPlaybackMode aMode) {
			// Works on mPlaylist directly, so a playlist must first have been chosen by
			// getPlaylist or openPlaylist.
			mPlaylist.setPlaylistPlaybackMode(aMode);
		}

		@Override
		public Playlist.PlaylistPlaybackMode getPlaybackMode() {
			return mPlaylist.getPlaylistPlaybackMode();
		}

		@Override
		public void forward(int Milliseconds) {
			if(mServicePlayerEngine != null) {
				mServicePlayerEngine.forward(Milliseconds);
			}
		}

		@Override
		public void rewind(int Milliseconds) {
			if(mServicePlayerEngine != null) {
				mServicePlayerEngine.rewind(Milliseconds);
			}
		}

		@Override
		public void prevList() {
			if(mServicePlayerEngine != null) {
				mServicePlayerEngine.prevList();
			}
		}

		@Override
		public void seekToPosition(int Milliseconds) {
			if(mServicePlayerEngine != null) {
				mServicePlayerEngine.seekToPosition(Milliseconds);
			}
		}

		@Override
		public int getDuration() {
			if(mServicePlayerEngine != null) {
				return mServicePlayerEngine.getDuration();
			} else {
				// Reports 0 when no engine is bound.
				return 0;
			}
		}
		
		@Override
		public void setPlayerSurfaceHolder(SurfaceHolder mSurfaceHolder) {
			// The holder is stored on the Application even when no engine is bound, so the latest
			// holder is kept in mSurfaceHolder.
			KShareApplication.this.mSurfaceHolder = mSurfaceHolder;
			if(KShareApplication.this.mServicePlayerEngine != null) {
				KShareApplication.this.mServicePlayerEngine.setPlayerSurfaceHolder(mSurfaceHolder);
			}
		}
	}	
	
	/**
	 * 初始化某些数据的task
	 */
	private class InitTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
	        // Shortcut creation runs on the task's background thread, off the main thread.
	        AddShortCutUtil.createdShortCut(KShareApplication.this);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}	
	
	private List<Integer> emojiRecentlyList;
	
	/**
	 * Application defines no onDestroy callback, so this runs only when some caller invokes it
	 * directly.
	 */
	public void onDestroy(){
		saveEmojiRecentlyList();
	}
	
	/**
	 * Loaded from the emoji file on first call and cached for later calls.
	 */
	public List<Integer> getEmojiRecentlyList() {
		if(emojiRecentlyList == null){
			emojiRecentlyList = SharedPreferencesUtil.getEmojiRentlyFromFile(this, HorizontalScrollViewGridView.emojiRecentlyFileName);
		}
		return emojiRecentlyList;
	}
	
	public void saveEmojiRecentlyList(){
		// Nothing is written if the list was never loaded.
		if(emojiRecentlyList != null){
			SharedPreferencesUtil.saveObjectToFile(this, emojiRecentlyList, HorizontalScrollViewGridView.emojiRecentlyFileName);
		}
	}
	
	/**
	 * Requires getEmojiRecentlyList to have loaded the list first. Example with num 3: adding 7 to
	 * [5,4,2] drops 2 and gives [7,5,4]. Adding 4 to [5,4,2] also drops 2, and since 4 is already
	 * present the result is [5,4].
	 */
	public void addEmojiRecentlyList(Integer emoji,int num){
		if(emojiRecentlyList.size() >= num){
			emojiRecentlyList.remove(emojiRecentlyList.size() - 1);
		}
		if(!emojiRecentlyList.contains(emoji)){
			emojiRecentlyList.add(0,emoji);
		}
	}
}
