/*
 * Singleton data layer over two SQLite databases: a per-user database, opened by getHelper under
 * the current session uid, that holds cached users, talks (one summary row per conversation) and
 * messages, and a shared "account" database that holds cached accounts. Per-user methods take a
 * fresh wrapper from getReadableDatabase or getWritableDatabase, and those wrappers reopen the
 * helper whenever Session's current uid changes, so they need a current account to be set. Message
 * inserts go through insertMessage, which assigns the next id from max(id), and then adjust the
 * matching talk's unread count and preview. Talks are sorted into strangers or followed, broadcast
 * and system talks using their broadcast type and SimpleUserList, and that split drives listing,
 * counting and deleting.
 */
package cn.symetix.gallavia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import cn.symetix.gallavia.message.model.Message;
import cn.symetix.gallavia.message.model.Talk;
import cn.symetix.gallavia.room.message.ChatMessage;
import cn.symetix.gallavia.room.message.User;

import com.garretra.kshare.Session;
import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.requestobjs.SimpleUserList;
import com.garretra.kshare.utils.ULog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DBManager {

	public static final String TAG = "DBManager";

	private Context mContext;
	/**
	 * Helper for the per-user database; getHelper replaces it whenever the session uid differs
	 * from userId.
	 */
	private DroidDatabaseHelper mHelper;
	/**
	 * Helper for the shared "account" database, built once in the constructor; it stays null if
	 * that construction threw.
	 */
	private DroidDatabaseHelper1 mHelper1;
	/**
	 * Uid that mHelper was opened for, compared case-insensitively against the session on every
	 * per-user access.
	 */
	private String userId = "-1";
	private static DBManager mInstance;

	/**
	 * Only the account database is opened here; the per-user helper is created lazily by the first
	 * getHelper call.
	 */
	private DBManager(Context ctx) {
		mContext = ctx;
		try {
			mHelper1 = new DroidDatabaseHelper1(mContext, "account");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Closes the old helper before opening one for the new uid, so switching accounts leaves at
	 * most one per-user helper open. Example: helper open for "100", session now "200": "100" is
	 * closed and a helper named "200" is created.
	 */
	private DroidDatabaseHelper getHelper() {
		if (mHelper == null || !userId.equalsIgnoreCase(Session.getCurrentAccount().uid)) {
			if (mHelper != null) {
				mHelper.close();
			}
			userId = Session.getCurrentAccount().uid;
			ULog.d("Session", "DBManager userId = " + userId);
			mHelper = new DroidDatabaseHelper(mContext, String.valueOf(userId));
		}
		return mHelper;
	}

	/**
	 * Synchronized lazy singleton; the context from the first call is kept for the life of the
	 * instance, and later contexts are ignored.
	 */
	public static synchronized DBManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new DBManager(context);
		}

		return mInstance;
	}

	/**
	 * Closes both helpers and clears the singleton, so the next getInstance builds a fresh manager
	 * and reopens the account database.
	 */
	private static synchronized void close() {
		if (mInstance != null) {

			if (mInstance.mHelper1 != null) {
				mInstance.mHelper1.close();
			}

			if (mInstance.mHelper != null) {
				mInstance.mHelper.close();
			}

			mInstance = null;
		}
	}

	/**
	 * Each call wraps the helper's database in a new SQLiteDatabase wrapper from this package;
	 * wrappers are not cached.
	 */
	private SQLiteDatabase getReadableDatabase() {
		return new SQLiteDatabase(getHelper().getReadableDatabase());
	}

	private SQLiteDatabase getReadableDatabaseHelper1() {
		return new SQLiteDatabase(mHelper1.getReadableDatabase());
	}

	private SQLiteDatabase getWritableDatabase() {
		return new SQLiteDatabase(getHelper().getWritableDatabase());
	}

	private SQLiteDatabase getWritableDatabaseHelper1() {
		return new SQLiteDatabase(mHelper1.getWritableDatabase());
	}

	/**
	 * 保存用户
	 * 
	 * @param user
	 * @return
	 */
	public boolean insertUser(User user) {
		// The delete and replace run in one transaction. setTransactionSuccessful is reached even
		// when replace returns -1; only the return value reports that failure.
		boolean result = false;
		SQLiteDatabase db = getWritableDatabase();
		try {
			db.beginTransaction();
			// A user with an empty uid skips the name check and goes straight to replace.
			if (!TextUtils.isEmpty(user.mUid)) {
				// 当用户全名改变时，先删除历史记录，然后重新保存
				Cursor cursor = db.query("gallavia_user", new String[] { "full_name" }, "userId=?",
						new String[] { user.mUid }, null, null, null);
				// Only the first matching row is checked. Example: stored "Ann", incoming "Ann
				// Lee" makes the old row be deleted, and replace then writes the new one; a null
				// stored name also triggers the delete.
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					String fulname = cursor.getString(0);
					if (fulname == null || !fulname.equals(user.getFullName())) {
						// 先删除
						db.delete("gallavia_user", "userId = ?",
								new String[] { String.valueOf(user.mUid) });
					}
				}
				cursor.close();
			}
			ContentValues cv = UserTable.contentValues(user);
			long id = db.replace("gallavia_user", null, cv);
			db.setTransactionSuccessful();
			if (id != -1) {
				result = true;
			}
		} finally {
			db.endTransaction();
		}
		return result;
	}

	/**
	 * 根据userId获取用户对象
	 * 
	 * @param userId
	 * @return
	 */
	public User queryUserByUserId(String userId) {
		SQLiteDatabase db = getReadableDatabase();
		return queryUserByUserId(db, userId);
	}

	/**
	 * Any exception during the query or parse is printed and turned into null, and the cursor is
	 * closed in every path.
	 */
	private User queryUserByUserId(SQLiteDatabase db, String userId) {
		Cursor cursor = null;
		try {
			cursor = db.query("gallavia_user", UserTable.TABLE_COLUMNS, "userId= ?",
					new String[] { String.valueOf(userId) }, null, null, null);
			if (cursor == null) {
				return null;
			}
			return UserTable.parseCursor(cursor);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * 保存一个聊天
	 * 
	 * @param talk
	 * @return
	 */
	public boolean saveTalk(Talk talk) {
		if (talk == null) {
			return false;
		}
		SQLiteDatabase db = getWritableDatabase();
		return saveTalk(db, talk);
	}

	/**
	 * replace inserts, or overwrites the row that conflicts on the table's key, and returns -1 on
	 * failure.
	 */
	private boolean saveTalk(SQLiteDatabase db, Talk talk) {
		ContentValues cv = Talk.Table.contentValues(talk);
		return db.replace("im_talk", null, cv) != -1;
	}

	/**
	 * 保存聊天列表
	 * 
	 * @param talkList
	 * @return
	 */
	public boolean saveTalkList(List<Talk> talkList) {
		// True only if every talk is processed without an exception; on any exception the
		// transaction ends without being marked successful.
		boolean result = false;
		SQLiteDatabase db = getWritableDatabase();
		try {
			db.beginTransaction();
			for (Talk talk : talkList) {
				// Read timestamps never move backwards when syncing. Example: local readAt 500 and
				// incoming 300 keep 500; incoming 700 keeps 700.
				Talk old = getTalkById(talk.getId());
				if (old != null) {
					// 如果传入的已读时间小于本地库中的，则取本地库的值
					if (old.getTargetReadAt() > talk.getTargetReadAt()) {
						talk.setTargetReadAt(old.getTargetReadAt());
					}
					if (old.getReadAt() > talk.getReadAt()) {
						talk.setReadAt(old.getReadAt());
					}
				}
				saveTalk(talk);
			}
			db.setTransactionSuccessful();
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db.inTransaction()) {
				db.endTransaction();
			}
		}
		return result;
	}

	/**
	 * 根据消息获取聊天对象
	 * 
	 * @param message
	 * @return
	 */
	public Talk getTalkByMessage(Message message) {
		SQLiteDatabase db = getReadableDatabase();
		return getTalkByMessage(db, message);
	}

	private Talk getTalkByMessage(SQLiteDatabase db, Message message) {
		String userId = Session.getCurrentAccount().uid;
		if (!TextUtils.equals(message.getFromId(), userId) && !message.isToGroup()) {// 如果是私聊并且不是自己发的
			return getTalkById(db, message.getFromId());
		} else {
			return getTalkById(db, message.getToId());
		}
	}

	/**
	 * 根据聊天id获取聊天对象
	 * 
	 * @param talkId
	 * @return
	 */
	public Talk getTalkById(String talkId) {
		SQLiteDatabase db = getReadableDatabase();
		return getTalkById(db, talkId);
	}

	/**
	 * Returns whatever parseCursor yields for the first match of the ID column; the null check
	 * below changes nothing.
	 */
	private Talk getTalkById(SQLiteDatabase db, String talkId) {
		Cursor cur = db.query("im_talk", Talk.Table.TABLE_COLUMNS, "ID = ?",
				new String[] { talkId }, null, null, null);
		Talk talk = Talk.Table.parseCursor(cur);
		cur.close();
		if (talk != null) {
			return talk;
		}
		return null;
	}

	/**
	 * 获取所有的聊天的未读数
	 * 
	 * @param collapsed
	 * @return
	 */
	public int getAllUnreadCount(boolean collapsed) {
		// Only active talks with the requested collapsed flag are summed. Example: active
		// uncollapsed talks with unread 2 and 3 and collapsed=false give 5. Exceptions are printed
		// and leave the sum at 0.
		String sql = "select sum(unread) from im_talk where active = 1 and collapsed = ?";
		int sum = 0;
		Cursor cursor = null;
		SQLiteDatabase db = getReadableDatabase();
		try {
			cursor = db.rawQuery(sql, new String[] { String.valueOf(collapsed ? 1 : 0) });
			if (cursor != null) {
				cursor.moveToFirst();
				sum = sum + cursor.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return sum;
	}

	/**
	 * Despite the parameter name, isGroup=true counts only stranger talks (broadcast type NO and
	 * not followed), while false counts broadcast or followed talks. The empty if branches mean
	 * "skip this talk".
	 */
	public int getAllTalkUnRead(boolean isGroup) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query("im_talk", Talk.Table.TABLE_COLUMNS, null, null, null, null,
				"last_time desc");
		int unreadCount = 0;
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Talk talk = Talk.Table.parseCursor(cursor);
				if (isGroup) {
					if (talk.getBroadcastType() != ChatMessage.ChatBroadcastType.NO
							|| SimpleUserList.isMyFollow(talk.getId())) {// 群聊
					} else {
						unreadCount += talk.getUnread();
					}
				} else {// 私聊
					if (talk.getBroadcastType() == ChatMessage.ChatBroadcastType.NO
							&& !SimpleUserList.isMyFollow(talk.getId())) {
					} else {
						unreadCount += talk.getUnread();
					}
				}
				cursor.moveToNext();
			}
			cursor.close();
		}
		return unreadCount;

	}

	/**
	 * 获取所有的聊天
	 * 
	 * @return
	 */
	public List<Talk> getAllTalk(boolean isGroup) {
		// Rows come newest first by last_time, and each kept talk costs one extra user query, so
		// time is logged at the end.
		long beginTime = System.currentTimeMillis();
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query("im_talk", Talk.Table.TABLE_COLUMNS, null, null, null, null,
				"last_time desc");
		List<Talk> talks = new ArrayList<Talk>();
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Talk talk = Talk.Table.parseCursor(cursor);
				if (isGroup) {
					// isGroup=true keeps only stranger talks, dropping followed and system users
					// as well as broadcast talks. Name and face are filled from the cached user
					// when one exists.
					if (talk.getBroadcastType() != ChatMessage.ChatBroadcastType.NO
							|| SimpleUserList.isMyFollow(talk.getId()) || SimpleUserList.isSystemUser(talk.getId())) {// 过滤掉关注的人和系统用户
					} else {
						User user = queryUserByUserId(talk.getId());
						if (user != null) {
							talk.setUserRef(user);
							talk.setName(user.getFullName());
							talk.setFaceUrl(user.mFace);
						}

						talks.add(talk);
					}
				} else {// 私聊
					// isGroup=false keeps talks that are broadcast, followed or from a system
					// user; strangers are dropped.
					if (talk.getBroadcastType() == ChatMessage.ChatBroadcastType.NO
							&& !SimpleUserList.isMyFollow(talk.getId()) && !SimpleUserList.isSystemUser(talk.getId())) {
						// 陌生人 过滤掉
					} else {
						ULog.d("getAllTalk", "talk: " + talk.getBroadcastType() + "; isMyFollow: "
								+ SimpleUserList.isMyFollow(talk.getId()) + "; talkid: " + talk.getId());
						User user = queryUserByUserId(talk.getId());
						if (user != null) {
							talk.setUserRef(user);
							talk.setName(user.getFullName());
							talk.setFaceUrl(user.mFace);
						}
						// One fixed id is excluded from the private list even when it passes the
						// filter.
						if (!"8695420".equalsIgnoreCase(talk.getId())) {// 屏蔽掉客服账号
							talks.add(talk);
						}
					}
				}
				cursor.moveToNext();
			}
			cursor.close();
		}
		ULog.d("DBManager", String.format("---- get all [talks:%d] [time:%d] ----", talks.size(),
				System.currentTimeMillis() - beginTime));
		return talks;
	}

	/**
	 * 删除所有的陌生人聊天记录
	 */
	public void deleteAllStrangerTalk() {
		// This stranger test, unlike getAllTalk, does not exclude system users, so a system user's
		// talk with broadcast type NO that is not followed is deleted too. Each delete opens a
		// writable wrapper while the readable cursor is still being iterated.
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query("im_talk", Talk.Table.TABLE_COLUMNS, null, null, null, null,
				"last_time desc");
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Talk talk = Talk.Table.parseCursor(cursor);

				if (talk.getBroadcastType() == ChatMessage.ChatBroadcastType.NO
						&& !SimpleUserList.isMyFollow(talk.getId())) {// 如果是陌生人
					deleteTalk(talk.getId());
				}
				cursor.moveToNext();
			}
		}
		cursor.close();
	}

	// 验证是否有陌生人消息，如果有，返回true
	public boolean isHaveStrangerTalk() {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query("im_talk", Talk.Table.TABLE_COLUMNS, null, null, null, null,
				"last_time desc");
		// Stops at the first stranger talk that has a cached user; otherwise scans every talk and
		// returns false.
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Talk talk = Talk.Table.parseCursor(cursor);

				// A stranger talk counts only if the user is also cached in gallavia_user; a talk
				// with no stored user is ignored.
				if (talk.getBroadcastType() == ChatMessage.ChatBroadcastType.NO
						&& !SimpleUserList.isMyFollow(talk.getId()) && !SimpleUserList.isSystemUser(talk.getId())) {// 如果是陌生人
																															// 屏蔽陌生人系统消息
					User user = queryUserByUserId(talk.getId());
					if (user != null) {
						return true;
					}
				}
				cursor.moveToNext();
			}
			cursor.close();
		}
		return false;
	}

	/**
	 * 根据talk id删除
	 * 
	 * @param talkId
	 * @return
	 */
	public boolean deleteTalk(String talkId) {
		// True when at least one row matched the ID; a missing talk gives false.
		SQLiteDatabase db = getWritableDatabase();
		int deletedCount = db.delete("im_talk", "ID = ?", new String[] { talkId });
		if (deletedCount == 0) {
			return false;
		}
		return true;
	}

	/**
	 * 根据发送者id、接收者id、消息序号删除聊天记录
	 * 
	 * @param fromId
	 * @param toId
	 * @param sequence
	 * @return
	 */
	public boolean deleteMessage(String fromId, String toId, long sequence) {
		// All three columns must match, so a message is removed only when sender, recipient and
		// sequence are identical.
		String selection = String.format("%s = ? and %s = ? and %s = ?", "from_id", "to_id",
				"sequence");
		String[] selectionArgs = new String[] { fromId, toId, String.valueOf(sequence) };
		int deletedCount = getWritableDatabase().delete("im_message", selection, selectionArgs);
		if (deletedCount == 0) {
			return false;
		}
		return true;
	}

	/**
	 * 根据发送者id、接收者id、消息序号获取消息
	 * 
	 * @param fromId
	 * @param toId
	 * @param sequence
	 * @return
	 */
	public Message getMessage(String fromId, String toId, long sequence) {
		SQLiteDatabase db = getReadableDatabase();
		return getMessage(db, fromId, toId, sequence);
	}

	/**
	 * The cursor is closed in the finally block even when parseCursor throws.
	 */
	private Message getMessage(SQLiteDatabase db, String fromId, String toId, long sequence) {
		String selection = String.format("%s = ? and %s = ? and %s = ?", "from_id", "to_id",
				"sequence");
		String[] selectionArgs = new String[] { fromId, toId, String.valueOf(sequence) };
		Cursor cur = db.query("im_message", Message.Table.TABLE_COLUMNS, selection, selectionArgs, null,
				null, null);
		try {
			Message msg = Message.Table.parseCursor(cur);
			if (msg != null) {
				return msg;
			}
			return null;
		} finally {
			cur.close();
		}
	}

	/**
	 * 保存聊天消息
	 * 
	 * @param messages
	 * @return
	 */
	public int insertChatMessages(List<ChatMessage> messages) {
		// The sender is cached before the message so talk lists can later resolve their name and
		// face. A failed user save does not stop the message, and only successful message inserts
		// are counted.
		int ret = 0;
		for (ChatMessage mes : messages) {
			insertUser(mes.mFrom);
			if (insertMessageAndUpdateTalk(mes.convertToMessage())) {
				ret++;
			}
		}
		return ret;
	}

	/**
	 * Returns how many messages were stored; each one also updates its talk.
	 */
	public int insertMessages(List<Message> ms) {
		int ret = 0;
		for (Message m : ms) {
			if (insertMessageAndUpdateTalk(m)) {
				ret++;
			}
		}
		return ret;
	}

	// 添加一条消息
	private boolean insertMessage(Message msg) {
		// Any id already on msg is overwritten with max(id)+1. Example: with a highest stored id
		// of 41, the new row gets 42.
		if (msg != null) {
			msg.setId(getMaxMessageId());
			ContentValues cv = Message.Table.contentValues(msg);
			long id = getWritableDatabase().insert("im_message", null, cv);
			if (id != -1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The id is passed as a string argument; true when at least one row changed.
	 */
	public boolean updateMessageStatus(String mId, int status) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues val = new ContentValues(1);
		val.put("status", status);

		int ret = db.update("im_message", val, "id=?", new String[] { mId });

		return ret > 0;
	}

	/**
	 * 插入消息并且更新相关的聊天
	 * 
	 * @param msg
	 * @return
	 */
	public boolean insertMessageAndUpdateTalk(Message msg) {
		if (msg == null) {
			return false;
		}

		// Without a stored message the talk is left untouched.
		boolean mesSuccess = insertMessage(msg);
		if (!mesSuccess) {
			return false;
		}

		String talkId;
		// Same keying as getTalkByMessage but without the group check: a message not sent by the
		// current user (case-insensitive) is filed under its sender, and any other message under
		// its recipient.
		if (!msg.getFromId().equalsIgnoreCase(Session.getCurrentAccount().uid)) {
			talkId = msg.getFromId();
		} else {
			talkId = msg.getToId();
		}

		Talk talk = getTalkById(talkId);
		if (talk == null) {
			talk = new Talk();
		}
		ULog.d("DBManager", talk.getUnread() + " = message; RID = " + talk.getId());
		talk.setId(talkId);
		// Unread rises by one for every inserted message, including those the current user sent.
		talk.setUnread(talk.getUnread() + 1);
		// The preview fields change only for messages not older than the talk's last time.
		// Example: lastTime 1000 and a message created at 900 raise unread but keep the old
		// summary; a message at 1000 or later replaces it.
		if (msg.getCreatedAt() >= talk.getLastTime()) {
			talk.setSummary(msg.getSummary());
			talk.setLastTime(msg.getCreatedAt());
			talk.setBroadcastType(msg.getBroadcastType());
			talk.setRId(msg.getRId());
			talk.setType(msg.getType());
		}

		saveTalk(talk);
		ULog.d("DBManager", talk.getUnread() + " = message; RID = " + talk.getId());
		// True once the message is stored, even if saving the talk fails.
		return mesSuccess;
	}

	/**
	 * 保存消息并且更新聊天
	 * 
	 * @param msg
	 * @param talk
	 * @return
	 */
	public boolean insertMessageAndUpdateTalk(Message msg, Talk talk) {
		// The caller's talk is saved as given, with no unread or preview merging. A null msg
		// returns false without saving the talk, and true needs both writes to succeed.
		if (msg != null) {
			boolean mesSuccess = insertMessage(msg);
			boolean talkSuccess = saveTalk(talk);
			if (mesSuccess && talkSuccess) {
				return true;
			}
		}
		return false;
	}

	private int getMaxMessageId() {
		// Reads the largest stored id and returns one more, which insertMessage uses as the new
		// message id.
		Cursor cur = getReadableDatabase().rawQuery("select max(id) as id from im_message", null);
		cur.moveToFirst();
		int id = cur.getInt(cur.getColumnIndex("id"));
		cur.close();
		return id + 1;
	}

	/**
	 * 根据消息id和序号获取消息
	 * 
	 * @param id
	 * @param seq
	 * @return
	 */
	public Message getMessage(long id, long seq) {
		SQLiteDatabase db = getReadableDatabase();
		return getMessage(db, id, seq);
	}

	private Message getMessage(SQLiteDatabase db, long id, long seq) {
		// Both values are longs, so the selection is built by concatenation instead of selection
		// args.
		Cursor cur = db.query("im_message", Message.Table.TABLE_COLUMNS, "id=" + id
				+ " and sequence=" + seq, null, null, null, null);
		Message msg = Message.Table.parseCursor(cur);
		cur.close();
		return msg;
	}

	/**
	 * 获取最后一条消息
	 * 
	 * @param talkId
	 * @param isGroup
	 * @return
	 */
	public Message getLastMessage(String talkId, boolean isGroup) {
		Cursor cursor = null;
		SQLiteDatabase db = getReadableDatabase();
		try {
			if (isGroup) {
				// A group talk matches every message from or to the group id. The "limit 1" rides
				// on the order-by string, so only the newest row is read.
				cursor = db.query("im_message", Message.Table.TABLE_COLUMNS, "from_id= ? or to_id= ?",
						new String[] { String.valueOf(talkId), String.valueOf(talkId) }, null, null,
						"created_at desc limit 1");
			} else {
				String userId = Session.getCurrentAccount().uid;
				// A private talk matches both directions between talkId and the current user, so
				// messages the other person sent to a group are not picked up.
				cursor = db.query("im_message", Message.Table.TABLE_COLUMNS,
						"(from_id= ? and to_id=?) or (to_id=? and from_id=?)",
						new String[] { talkId, userId, talkId, userId }, null, null,
						"created_at desc limit 1");
			}
			Message msg = Message.Table.parseCursor(cursor);
			return msg;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	public boolean markTalkRead(String talkId) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues val = new ContentValues(1);
		// SQLite column names ignore case, so "UNREAD" and "ID" address the same columns that
		// other queries write in lowercase. The method returns false when no talk has this id.
		val.put("UNREAD", 0);
		int ret = db.update("im_talk", val, "ID=?", new String[] { String.valueOf(talkId) });
		return ret > 0;
	}

	/**
	 * 获取某个聊天的消息
	 * 
	 * @param toId
	 * @param isGroup
	 * @param time
	 * @param num
	 * @return
	 */
	public List<Message> getMessagesWithOne(String toId, boolean isGroup, long time, int num) {
		// Pages backwards in time. Example: time=5000 and num=20 fetch up to 20 messages created
		// before 5000, newest first, and the list is then reversed into oldest-first order;
		// passing the oldest created_at back as time gets the next page.
		String selection = "";
		String userId = Session.getCurrentAccount().uid;
		String[] selectionArgs = null;
		if (isGroup) {// 如果是群组
			selection = String.format("(%s = ? or %s = ?) and %s < ?", "from_id", "to_id",
					"created_at");
			selectionArgs = new String[] { String.valueOf(toId), String.valueOf(toId), String.valueOf(time) };
		} else {// 如果是私聊
			selection = String
					.format("(( %s = ? and %s = ? ) or ( %s = ? and %s = ? )) and %s < ?", "from_id",
							"to_id", "from_id", "to_id", "created_at");
			selectionArgs = new String[] { String.valueOf(toId), String.valueOf(userId), String.valueOf(userId),
					String.valueOf(toId), String.valueOf(time) };
		}
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query("im_message", Message.Table.TABLE_COLUMNS, selection, selectionArgs, null,
				null, "created_at desc", String.valueOf(num));
		List<Message> mesList = new ArrayList<Message>();
		if (cursor != null) {
			ULog.d("DBManager", "cursor.getCount() = " + cursor.getCount());
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Message msg = Message.Table.parseCursor(cursor);
				mesList.add(msg);
				cursor.moveToNext();
			}
			cursor.close();
		}
		Collections.reverse(mesList);
		return mesList;
	}

	/**
	 * 删除与某个聊天的消息
	 * 
	 * @param toId
	 * @param isGroup
	 * @return
	 */
	public boolean deleteMessageWithOne(String toId, boolean isGroup) {
		// Uses the same group and private matching as getMessagesWithOne without a time bound;
		// false when nothing was deleted.
		String userId = Session.getCurrentAccount().uid;
		SQLiteDatabase db = getWritableDatabase();
		if (isGroup) {
			int deleteCount = db.delete("im_message",
					String.format("%s=? or %s=?", "from_id", "to_id"),
					new String[] { String.valueOf(toId), String.valueOf(toId) });
			if (deleteCount == 0) {
				return false;
			}
			return true;
		} else {
			int deleteCount = db.delete("im_message", String.format("(%s=? and %s=?) or (%s=? and %s=?)",
					"from_id", "to_id", "from_id", "to_id"), new String[] {
					String.valueOf(toId), String.valueOf(userId), String.valueOf(userId), String.valueOf(toId) });
			if (deleteCount == 0) {
				return false;
			}
			return true;
		}
	}

	/**
	 * 根据id删除消息
	 * 
	 * @param dmId
	 * @return
	 */
	public boolean deleteMessage(long dmId) {
		// Deletes by the id column only, whatever the sequence.
		SQLiteDatabase db = getWritableDatabase();

		int deleted = db.delete("im_message", "id= ?", new String[] { String.valueOf(dmId) });
		if (deleted != 0) {
			return true;
		}
		return false;
	}

	/**
	 * 缓存用户信息
	 * 
	 * @param account
	 * @return
	 */
	public boolean saveAccount(Account account) {
		// A null account or null uid is rejected before the account database is touched.
		if (account == null || account.uid == null) {
			return false;
		}
		SQLiteDatabase db = getWritableDatabaseHelper1();
		return saveAccount(db, account);
	}

	/**
	 * Writes to the shared account database, not the per-user one; replace overwrites a row that
	 * conflicts on the table's key.
	 */
	private boolean saveAccount(SQLiteDatabase db, Account account) {
		ContentValues cv = AccountTable.contentValues(account);
		long s = db.replace("gallavia_account", null, cv);
		ULog.d("DBManager",
				"saveAccount: not null: " + account.uid + "; " + account.userName + "; "
						+ account.nickname + "; " + account.gender);
		return s != -1;
	}

	/**
	 * Any exception, including an unopened account database, is reported as false.
	 */
	public boolean deleteAccount(String uid) {
		try {
			ULog.d("DBManager", "deleteAccount: not null: " + uid);
			SQLiteDatabase db = getWritableDatabaseHelper1();

			int count = db.delete("gallavia_account", "account_Id= ?", new String[] { String.valueOf(uid) });
			if (count != 0) {
				return true;
			}
			return false;
		} catch (Exception e) {
			return false;
		}

	}

	/**
	 * 获取当前用户信息
	 * 
	 * @return
	 */
	public Account getAccount() {
		// Only the first stored row is used. If the cursor is null, or any exception is thrown (a
		// null parse result fails at the log line), a new empty Account is returned, so this
		// method never returns null.
		Account account = null;
		try {
			SQLiteDatabase db = getReadableDatabaseHelper1();
			Cursor cur = db.query("gallavia_account", AccountTable.TABLE_COLUMNS, null, null, null, null, null);
			if (cur != null) {
				cur.moveToFirst();
				account = AccountTable.parseCursor(cur);
				ULog.d("DBManager",
						"getCurrentAccount: not null: " + account.uid + "; " + account.userName + "; "
								+ account.nickname + "; " + account.gender);
				cur.close();
				return account;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new Account();
	}
}
