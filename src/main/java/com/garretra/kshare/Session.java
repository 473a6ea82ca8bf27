/*
 * Holds the app's single session: the current account and two JSON caches kept in files, one of
 * pending request objects grouped by cache type and one of upload and download progress.
 * getSharedSession builds the instance once; it creates the cache folder, loads the top account
 * from the database and puts that account's credentials on the shared API object. The cache and
 * progress methods reload their JSON from disk when the in-memory object is empty, change it and
 * then rewrite the whole file. Progress setters also call every listener that is still reachable.
 */
package com.garretra.kshare;

import android.os.Environment;

import cn.symetix.gallavia.db.DBManager;

import com.garretra.kshare.API.IKAPI;
import com.garretra.kshare.API.JSGAPI;
import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.requestobjs.RequestObj.RequestCoding;
import com.garretra.kshare.utils.CommonUtil;
import com.garretra.kshare.utils.JSONUtil;
import com.garretra.kshare.utils.PreferencesUtils;
import com.garretra.kshare.utils.ULog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Session {

	/**
	 * 该类为单例类
	 */
	private static String TAG = "Session";
	/**
	 * Shared by every caller. It is set by saveAccount, useTopCacheAccount and deleteAccount, and
	 * once a Session is constructed it is not null, because useTopCacheAccount swaps a null
	 * database result for new Account().
	 */
	private static Account currentAccount;
	/**
	 * One API instance for the whole app; setDefaultAPI changes its auth and token whenever the
	 * account changes, so holders of getDefaultAPI see the current login.
	 */
	private static IKAPI defaultAPI = new JSGAPI();

	/**
	 * On null, the singleton is dropped and rebuilt; the constructor's useTopCacheAccount always
	 * assigns a non-null account, so the log line below can dereference it.
	 */
	public static Account getCurrentAccount() {
		if (currentAccount == null) {
			ULog.d(TAG, "getCurrentAccount null");
			// Clearing the field makes getSharedSession construct a new Session rather than return
			// the existing one.
			session = null;
			getSharedSession(); // 重新初始化
		}

		ULog.d(TAG, "getCurrentAccount: not null: " + currentAccount.uid + "; "
				+ currentAccount.nickname + "; " + currentAccount.gender);
		return currentAccount;
	}

	public static IKAPI getDefaultAPI() {
		return defaultAPI;
	}

	/**
	 * 获取应用存储目录
	 * 
	 * @return 外部存储下的kshare目录
	 */
	public static String getRoot() {
		File sd = Environment.getExternalStorageDirectory();
		// Plain concatenation: a storage path of /sdcard gives /sdcard/kshare.
		return sd.getPath() + KShareroot;
	}

	/**
	 * 单例session
	 */
	private static Session session = null;

	/**
	 * 未完成的请求对象缓存文件夹
	 */
	private static String requestObjCachePath = CommonUtil.getSongsDir();
	private static final String KShareroot = "/kshare";
	/**
	 * Computed once at class load from requestObjCachePath, which is declared earlier and so
	 * already set; the names are appended directly, so that folder path must end with a separator
	 * (for example /x/songs/ gives /x/songs/pg.json).
	 */
	private static String pgfilename = requestObjCachePath + "pg.json";
	private static String robjfilename = requestObjCachePath + "robj.json";

	/**
	 * 未完成的请求对象缓存
	 */
	private JSONObject progressJson = null;
	/**
	 * robjJson maps each SessionCacheType string to a JSONArray of encoded request objects;
	 * progressJson maps a channel string to an object of key-to-progress numbers.
	 */
	private JSONObject robjJson = null;

	/**
	 * 进度缓存类型
	 */
	public static enum SessionCacheType {
		/**
		 * These strings are the keys inside the cache files, so changing one leaves data already
		 * saved under the old key unreachable.
		 */
		AccountList("account_list"), Channel4Download(
				"channel4download_list"), Channel4Upload("channel4upload_list"), ProgressList4Download(
				"progress4download_list"), ProgressList4Upload(
				"progress4upload_list"), WeiboListAtMe("weibolist_atme"), WeiboListCommentMe(
				"weibolist_commentme"), WeiboListMyPost("weibolist_mypost"), WeiboListFriends(
				"weibolist_friends");
		private String mName;

		SessionCacheType(String name) {
			mName = name;
		}

		public String getString() {
			return mName;
		}
	};

	/**
	 * 任务进度监听器
	 */
	public static interface SessionProgressListener {
		
		/**
		 * 下载回调
		 */
		public void onDownloading();

		/**
		 * 上传回调
		 */
		public void onUploading();
	}

	/**
	 * 监听对象集合
	 */
	private List<WeakReference<SessionProgressListener>> mListeners = new ArrayList<WeakReference<SessionProgressListener>>();

	@SuppressWarnings("unused")
	private ReferenceQueue<SessionProgressListener> rqueue = new ReferenceQueue<SessionProgressListener>();

	/**
	 * Preference key holding the current uid; deleteAccount writes "-1" under it.
	 */
	private String KEY_UID = "uid";

	public static String Cache_Key_AccountList = "accoutlist_key";

	/**
	 * 私有构造方法，单例模式可以使用 Session.getSharedSession()获取单例
	 */
	private Session() {
		// 初始化session
		session = this;
		// 初始化请求对象池
		initEmptyObj();
		// initEmptyObj comes first so the first cache access finds empty objects and loads them
		// from disk; the account is then read from the database and its credentials applied.
		useTopCacheAccount();
	}

	/**
	 * 单例模式
	 * 
	 * @return 返回session单例
	 */
	public synchronized static Session getSharedSession() {
		if (session == null) {
			// 初始化临时文件文件夹
			File file = new File(requestObjCachePath);
			if (!file.exists()) {
				// The folder must exist before any saveToCacheFile call, otherwise
				// FileOutputStream fails and the write is only printed.
				file.mkdirs();
			}

			session = new Session();
		}
		return session;
	}

	/*
	 * Create Empty JSONObject
	 */
	private void initEmptyObj() {
		this.progressJson = new JSONObject();
		this.robjJson = new JSONObject();
	}

	/**
	 * Replaces both objects with the file contents, which discards progress that was set in memory
	 * with save false.
	 */
	public void updateRobjAndProgress() {
		this.progressJson = generateCacheJson(pgfilename);
		this.robjJson = generateCacheJson(robjfilename);
	}

	/**
	 * Null and anonymous accounts are ignored. After saving, currentAccount is reloaded from the
	 * database, but the API credentials come from the passed account.
	 */
	public void addAccount(Account account) {
		if (account == null || account.isAnonymous())
			return;
		saveAccount(account);

		useTopCacheAccount(); // 使用最新的账号

		setDefaultAPI(account);
	}
	

	/**
	 * With isLogin true, refresh runs on the saved account and again on the account reloaded from
	 * the database.
	 */
	public void addAccount(Account account, boolean isLogin) {
		if (account == null || account.isAnonymous())
			return;
		saveAccount(account, isLogin);

		useTopCacheAccount(isLogin); // 使用最新的账号

		setDefaultAPI(account);
	}

	/**
	 * Rereads the top database account and reapplies its credentials to the shared API.
	 */
	public void updateAccount() {
		useTopCacheAccount();
		setDefaultAPI(currentAccount);
	}

	/**
	 * save account to preferences and database
	 * 
	 * @param account
	 */
	private void saveAccount(Account account) {
		// Assigned before persisting, so the log lines and saveAccount(account, flush) act on this
		// account.
		currentAccount = account;

		ULog.d(TAG, "saveAccount uid =" + account.uid);
		ULog.d(TAG,
				"saveAccount: JSON_TEXT: " + currentAccount.uid + "; "
						+ currentAccount.userName + "; "
						+ currentAccount.nickname + "; "
						+ currentAccount.gender);

		PreferencesUtils.savePrefStringWriteable(
				KShareApplication.getInstance(), KEY_UID, account.uid);

		DBManager.getInstance(KShareApplication.getInstance()).saveAccount(
				account);
	}

	/**
	 * save account to preferences and database
	 * 
	 * @param account
	 * @param flushLoginTime
	 *            true: refresh account; false: dont refresh
	 */
	private void saveAccount(Account account, boolean flushLoginTime) {
		saveAccount(account);

		if (currentAccount != null && !currentAccount.isAnonymous()
				&& flushLoginTime) {
			currentAccount.refresh();
		}
	}

	/**
	 * Only a non-anonymous account is removed: its database row goes, the uid preference becomes
	 * "-1", and an Account("") replaces it with its credentials applied to the API.
	 */
	public void deleteAccount() {
		if (currentAccount != null && !currentAccount.isAnonymous()) {
			DBManager.getInstance(KShareApplication.getInstance())
					.deleteAccount(currentAccount.uid);
			PreferencesUtils.savePrefStringWriteable(
					KShareApplication.getInstance(), KEY_UID, "-1");
			currentAccount = new Account("");
			setDefaultAPI(currentAccount);
		}
	}

	private void checkObjProgress() {
		// If either object is empty, both are reread; for example, robjJson having entries while
		// progressJson is empty still replaces robjJson from the file.
		if (robjJson.length() == 0 || progressJson.length() == 0)
			updateRobjAndProgress();
	}

	/**
	 * 往请求池中增加请求对象
	 * 
	 * @param type
	 *            请求类型
	 * @param value
	 *            请求对象
	 * @param override
	 *            是否覆盖请求池中的对象
	 */
	public void addCacheObject(SessionCacheType type, RequestCoding value,
			boolean override) {
		checkObjProgress();

		// override replaces matching entries through setCacheObject; otherwise the value is
		// appended to the end, so equal entries can pile up.
		if (override) {
			setCacheObject(type, value);
		} else {
			JSONArray ja = robjJson.optJSONArray(type.getString());
			try {
				if (ja == null) {
					JSONArray ja1 = new JSONArray();
					ja1.put(value.toJson());
					robjJson.put(type.getString(), ja1);
				} else {
					ja.put(value.toJson());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			saveToCacheFile(robjfilename, robjJson.toString());
		}
	}

	/**
	 * 添加进度监听
	 * 
	 * @param listener
	 *            进度监听对象
	 */
	public void addProgressListener(SessionProgressListener listener) {
		// Weak references keep listeners from being held alive; cleared ones are skipped during
		// notification but stay in the list.
		WeakReference<SessionProgressListener> wl = new WeakReference<SessionProgressListener>(
				listener);
		mListeners.add(wl);
	}

	/**
	 * 根据文件绝对路径生成对应的Json对象
	 * 
	 * @param filename
	 *            文件路径
	 * @return 生成的Json对象
	 */
	private JSONObject generateCacheJson(String filename) {
		File jsonFile = new File(filename);
		// A missing file parses as an empty object.
		String jsonStr = "{}";
		if (jsonFile.exists()) {
			BufferedReader br;
			try {
				br = new BufferedReader(new FileReader(jsonFile));
				String buffer;
				try {
					// Lines are joined without newlines, which JSON tolerates.
					jsonStr = "";
					while ((buffer = br.readLine()) != null) {
						jsonStr += buffer;
					}
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			// An empty file becomes "{}"; text that fails to parse falls back to an empty object
			// below.
			if (jsonStr == null || jsonStr.length() == 0) {
				jsonStr = "{}";
			}
		}
		System.out.println(jsonStr);
		JSONObject json;
		try {
			json = new JSONObject(jsonStr);
		} catch (JSONException e) {
			e.printStackTrace();
			json = new JSONObject();
		}
		return json;
	}

	/**
	 * get current user
	 * 
	 * @return current user
	 */
	public Account getAccount() {
		return currentAccount;
	}

	/**
	 * 获取请求池对象链表
	 * 
	 * @param type
	 *            请求对象类型
	 * @param r
	 *            请求对象格式
	 * @return 请求对象链表
	 */
	public List<Object> getCacheObjects(SessionCacheType type, RequestCoding r) {
		// r acts as a prototype that decodes each element and filters with match. The result is
		// null when the type key is missing, and an empty list when nothing matches.
		List<Object> list = null;
		try {
			checkObjProgress();
			JSONArray jlist = robjJson.getJSONArray(type.getString());
			list = new ArrayList<Object>();
			for (int i = 0; i < jlist.length(); ++i) {
				RequestCoding m = (RequestCoding) r.fromJson(jlist
						.getJSONObject(i));
				if (r.match(m))
					list.add(m);
			}
		} catch (JSONException e) {
			list = null;
		}
		return list;
	}

	/**
	 * 获取下载进度
	 * 
	 * @param key
	 *            下载监听key
	 * @return 下载进度
	 */
	public float getDownloadProgress(String key) {
		// Reads the in-memory object without reloading; a missing channel or key yields 0.
		float f = 0;
		try {
			JSONObject djson = progressJson
					.getJSONObject(SessionCacheType.Channel4Download
							.getString());
			f = (float) djson.getDouble(key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return f;
	}

	/**
	 * 获取上传进度
	 * 
	 * @param key
	 *            上传监听key
	 * @return 上传进度
	 */
	public float getUploadProgress(String key) {
		// Unlike the download getter, this reloads both caches first when either is empty.
		checkObjProgress();
		float f = 0;
		try {
			JSONObject ujson = progressJson
					.getJSONObject(SessionCacheType.Channel4Upload.getString());
			f = (float) ujson.getDouble(key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return f;
	}

	/**
	 * 取出并移除请求池首对象
	 * 
	 * @param type
	 *            请求池类型
	 * @return 请求对象首对象
	 */
	public Object popCacheObject(SessionCacheType type) {
		// Returns the first element as JSONUtil.toList gives it, not decoded; the rest is written
		// back, so [a,b,c] returns a and stores [b,c].
		Object o = null;
		checkObjProgress();
		JSONArray ja = robjJson.optJSONArray(type.getString());
		if (ja != null) {
			List<Object> l = JSONUtil.toList(ja);
			if (l.size() != 0) {
				o = l.get(0);
				if (l.size() > 0) {
					l.remove(0);
					JSONArray ja1 = new JSONArray(l);
					try {
						robjJson.put(type.getString(), ja1);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					saveToCacheFile(robjfilename, robjJson.toString());
				}
			}
		}
		return o;
	}

	/**
	 * 往请求池队首添加请求对象
	 * 
	 * @param type
	 *            请求对象类型
	 * @param value
	 *            请求对象值
	 * @param override
	 *            是否覆盖已存在
	 */
	private void pushCacheObject(SessionCacheType type, RequestCoding value,
			boolean override) {
		// Loads robjJson from disk first when it is still empty.
		if (robjJson.length() == 0)
			robjJson = generateCacheJson(robjfilename);
		// With no array yet, setCacheObject creates a one-element array. Otherwise, with override,
		// every matching entry is removed and the value goes to the front: [x,y] where y matches
		// gives [value,x].
		JSONArray ja = robjJson.optJSONArray(type.getString());
		if (ja == null) {
			setCacheObject(type, value);
		} else {
			List<Object> l = JSONUtil.toList(ja);
			if (override) {
				Iterator<Object> it = l.iterator();
				while (it.hasNext()) {
					// Each element is cast to JSONObject so value can decode it for matching.
					JSONObject jo = (JSONObject) it.next();
					if (value.match(value.fromJson(jo)))
						it.remove();
				}
			}
			l.add(0, value.toJson());
			JSONArray ja1 = new JSONArray(l);
			try {
				robjJson.put(type.getString(), ja1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		saveToCacheFile(robjfilename, robjJson.toString());
	}

	/**
	 * 添加下载任务
	 * 
	 * @param value
	 *            下载任务
	 */
	public void putDownloadSong(RequestCoding value) {
		pushCacheObject(SessionCacheType.Channel4Download, value, true);
	}

	/**
	 * 添加上传任务
	 * 
	 * @param value
	 *            上传任务
	 */
	public void putUploadSong(RequestCoding value) {
		pushCacheObject(SessionCacheType.Channel4Upload, value, true);
	}

	/**
	 * Removes every entry that matches value; the file is rewritten even when nothing was removed.
	 */
	public void removeCacheObject(SessionCacheType type, RequestCoding value) {
		if (robjJson.length() == 0)
			robjJson = generateCacheJson(robjfilename);
		JSONArray ja = robjJson.optJSONArray(type.getString());
		if (ja != null) {
			try {
				List<Object> l = JSONUtil.toList(ja);
				Iterator<Object> it = l.iterator();
				while (it.hasNext()) {
					JSONObject jo = (JSONObject) it.next();
					if (value.match(value.fromJson(jo)))
						it.remove();
				}
				JSONArray ja1 = new JSONArray(l);
				robjJson.put(type.getString(), ja1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		saveToCacheFile(robjfilename, robjJson.toString());
	}

	private void saveToCacheFile(String cacheFileName, String jsonString) {
		FileOutputStream os;
		try {
			// Overwrites the whole file each time; open or write failures are only printed, and
			// the bytes use the platform default charset.
			os = new FileOutputStream(cacheFileName);
			try {
				os.write(jsonString.getBytes());
				os.flush();
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置请求池对象, 不存在加入,已存在覆盖
	 * 
	 * @param type
	 *            请求对列类型
	 * @param value
	 *            请求对象
	 */
	public void setCacheObject(SessionCacheType type, RequestCoding value) {
		// Works on the in-memory object as it stands, without reloading from disk. Every matching
		// entry is replaced in place, and the value is appended only if none matched.
		JSONArray ja = robjJson.optJSONArray(type.getString());
		try {
			if (ja == null) {
				JSONArray ja1 = new JSONArray();
				ja1.put(value.toJson());
				robjJson.put(type.getString(), ja1);
			} else {
				boolean found = false;
				for (int i = 0; i < ja.length(); ++i) {
					if (value.match(value.fromJson(ja.getJSONObject(i)))) {
						ja.put(i, value.toJson());
						found = true;
					}
				}
				if (!found) {
					ja.put(value.toJson());
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		saveToCacheFile(robjfilename, robjJson.toString());
	}

	/**
	 * 设置下载进度
	 * 
	 * @param key
	 *            下载对象key
	 * @param progress
	 *            下载进度
	 * @param save
	 *            是否保存到缓存文件
	 */
	public void setDownloadProgress(String key, float progress, boolean save) {
		// The channel object is created on first use. Listeners are told even when the JSON write
		// throws, and with save false the value exists only in memory until a later save.
		if (progressJson.length() == 0)
			progressJson = generateCacheJson(pgfilename);
		try {
			JSONObject djson = progressJson
					.optJSONObject(SessionCacheType.Channel4Download.getString());
			if (djson == null) {
				djson = new JSONObject();
				progressJson.put(SessionCacheType.Channel4Download.getString(),
						djson);
			}
			djson.put(key, progress);
			if (save)
				saveToCacheFile(pgfilename, progressJson.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		for (WeakReference<SessionProgressListener> listener : mListeners) {
			SessionProgressListener l = listener.get();
			if (l != null) {
				l.onDownloading();
			}
		}
	}

	/**
	 * 设置下载进度, 不保存到缓存文件
	 * 
	 * @param key
	 *            下载对象key
	 * @param progress
	 *            下载进度
	 */
	public void setDownloadProgress(String key, float progress) {
		setDownloadProgress(key, progress, false);
	}

	/**
	 * 设置上传进度
	 * 
	 * @param key
	 *            上传对象key
	 * @param progress
	 *            上传进度
	 * @param save
	 *            是否保存到缓存文件
	 */
	public void setUploadProgress(String key, float progress, boolean save) {
		// Same flow as the download setter, under the upload channel key and calling onUploading.
		if (progressJson.length() == 0)
			progressJson = generateCacheJson(pgfilename);
		try {
			JSONObject ujson = progressJson
					.optJSONObject(SessionCacheType.Channel4Upload.getString());
			if (ujson == null) {
				ujson = new JSONObject();
				progressJson.put(SessionCacheType.Channel4Upload.getString(),
						ujson);
			}
			ujson.put(key, progress);
			if (save)
				saveToCacheFile(pgfilename, progressJson.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		for (WeakReference<SessionProgressListener> listener : mListeners) {
			SessionProgressListener l = listener.get();
			if (l != null) {
				l.onUploading();
			}
		}
	}

	/**
	 * 设置上传进度, 不保存到缓存文件
	 * 
	 * @param key
	 *            上传对象key
	 * @param progress
	 *            上传进度
	 */
	public void setUploadProgress(String key, float progress) {
		setUploadProgress(key, progress, false);
	}

	private void useTopCacheAccount() {
		useTopCacheAccount(false);
	}

	private void useTopCacheAccount(boolean isLogin) {
		// The database's current account is used, or an empty Account when none is stored.
		// resetNotifyCount runs last so the counters follow the new uid.
		currentAccount = DBManager.getInstance(KShareApplication.getInstance())
				.getAccount();
		if (currentAccount == null)
			currentAccount = new Account();

		setDefaultAPI(currentAccount);
		if (isLogin && !currentAccount.isAnonymous())
			currentAccount.refresh();
		
		resetNotifyCount();
	}

	private void setDefaultAPI(Account currentAccount) {
		// Anonymous accounts clear both auth and token; otherwise the user name, password hash and
		// token are applied.
		if (currentAccount.isAnonymous()) {
			defaultAPI.setAuth(null, null);
			defaultAPI.setToken(null, true);
		} else {
			defaultAPI.setAuth(currentAccount.userName,
					currentAccount.passwordMd5);
			defaultAPI.setToken(currentAccount.mToken, true);
		}
	}
	
	private NotifyCount mNotifyCount;
	/**
	 * Inner class; uid records which account the counters belong to, "-1" until set.
	 */
	public class NotifyCount {
		public String uid = "-1";
		public int notifyRecevingGift;
		public int notifyat;
		public int notifyFans;
		public int notifyMessage;
		public int notifyReply;
		public int notifyClubApply;
		public int notifyInterval;
		/**
		 * KTV邀请Fan唱通知
		 */
		public int notifyFanchang;

		/**
		 * 社会化新浪微博@提到 QQ提到(含私信)
		 */
		public int notifySnsSina;
		public int notifySnsQQWeiBo;
	}
	
	/**
	 * Created lazily and tied to the uid of the account current at that moment.
	 */
	public NotifyCount getNotifyNum() {
		if(mNotifyCount == null) {
			mNotifyCount = new NotifyCount();
			mNotifyCount.uid = currentAccount.uid;
		}
		return mNotifyCount;
	}
	
	private void resetNotifyCount() {
		// Counters are replaced only when an existing set belongs to a different uid; if none
		// exists yet, creation waits for getNotifyNum.
		if(mNotifyCount != null && mNotifyCount.uid != null && !mNotifyCount.uid.equals(currentAccount.uid)) {
			mNotifyCount = new NotifyCount();
			mNotifyCount.uid = currentAccount.uid;
		}
	}
}
