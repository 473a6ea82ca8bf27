/*
 * Models one entry in the conversation list and persists it in the im_talk SQLite table. There is
 * one row per partner id and group flag. Message.createTalk creates an entry, loadLastMessage
 * folds a newer message into it, and COMPARATOR orders the list. The nested Table class maps
 * entries to and from database rows. faceUrl, name, isSending and the user reference are never
 * written by Table.contentValues, so they live only in memory.
 */
package cn.symetix.gallavia.message.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.util.Log;

import cn.symetix.gallavia.room.message.ChatMessage.ChatBroadcastType;
import cn.symetix.gallavia.room.message.ChatMessage.ChatMessageType;
import cn.symetix.gallavia.room.message.User;

import java.io.Serializable;
import java.util.Comparator;

public class Talk implements Serializable {
    private static final long serialVersionUID = 1000000011111L;

    /**
     * Pinned (top) entries sort before unpinned ones; within the same pin state the newer lastTime
     * comes first. Example: pinned A at 10 precedes unpinned B at 99, while unpinned entries at 10
     * and 99 order as 99 then 10. A null on either side compares as equal.
     */
    public static final Comparator<Talk> COMPARATOR = new Comparator<Talk>() {
        public int compare(Talk lhs, Talk rhs) {
            if (lhs == null || rhs == null) return 0;
            if (lhs.isTop() && !rhs.isTop()) {
                // 前置的总是比后置小，优先级高，排在前面
                return -1;
            } else if (!lhs.isTop() && rhs.isTop()) {
                return 1;
            } else {
                // 都在前置或都不在前置时，比较时间
                return lhs.getLastTime() < rhs.getLastTime() ? 1 : (lhs.getLastTime() > rhs
                        .getLastTime() ? -1 : 0);
            }
        }
    };

    public static class Table implements BaseColumns {
        private static final String TAG = "Talk.Table";

        public static final String TABLE_NAME = "im_talk";
        public static final String ID = "ID";
        public static final String TOP = "TOP";
        public static final String NOTIFY = "NOTIFY";
        public static final String UNREAD = "UNREAD";
        public static final String SUMMARY = "summary";
        public static final String JSON_TEXT = "json_text";
        public static final String RID = "rid";
        private static final String TYPE = "type";
        public static final String IS_GROUP = "is_group";
        public static final String LAST_TIME = "last_time";
        public static final String TARGET_READ_AT = "target_read_at";
        public static final String READ_AT = "read_at";
        public static final String FAILED = "failed";
        public static final String BROADCAST_TYPE = "broadcast_type";

        public static final String[] TABLE_COLUMNS = new String[] {
                ID, TOP, NOTIFY, UNREAD, SUMMARY, IS_GROUP,
                LAST_TIME, TARGET_READ_AT, READ_AT, FAILED, BROADCAST_TYPE, RID, TYPE
        };

        /**
         * The primary key is the pair (ID, is_group), so a user and a group with the same id are
         * separate rows. failed defaults to 1 when the column is omitted on insert.
         */
        public static final String CREATE_TABLE = "CREATE TABLE "
                + TABLE_NAME + " ("
                + ID + " INTEGER,"
                + TOP + " TINYINT(1) DEFAULT 0,"
                + NOTIFY + " TINYINT(1) DEFAULT 0,"
                + UNREAD + " INTEGER DEFAULT 0,"
                + SUMMARY + " TEXT,"
                + JSON_TEXT + " TEXT,"
                + BROADCAST_TYPE + " TEXT,"
                + RID + " TEXT,"
                + TYPE + " TEXT,"
                + IS_GROUP + " TINYINT(1) DEFAULT 0,"
                + LAST_TIME + " INTEGER DEFAULT 0,"
                + TARGET_READ_AT + " INTEGER DEFAULT 0,"
                + READ_AT + " INTEGER DEFAULT 0,"
                + FAILED + " TINYINT(1) DEFAULT 1,"
                + "PRIMARY KEY(" + ID + ", " + IS_GROUP +")"
                + ")";

        /**
         * Reads the current row into a new Talk, or returns null when the cursor is null or empty.
         * A cursor still before its first row is moved to the first row first; the cursor is never
         * closed here.
         */
        public static Talk parseCursor(Cursor cursor) {
            if (cursor == null || cursor.getCount() == 0) {
                Log.w(TAG, "Cannot parse Cursor, because cursor is null or empty.");
                return null;
            }
            if (-1 == cursor.getPosition())
                cursor.moveToFirst();

            Talk talk = new Talk();
            talk.setId(cursor.getString(cursor.getColumnIndex(ID)));
            // Stored flags are true only for the value 1.
            talk.setTop(cursor.getInt(cursor.getColumnIndex(TOP)) == 1);
            talk.setNotify(cursor.getInt(cursor.getColumnIndex(NOTIFY)) == 1);
            talk.setUnread(cursor.getInt(cursor.getColumnIndex(UNREAD)));
            talk.setSummary(cursor.getString(cursor.getColumnIndex(SUMMARY)));
            talk.setGroup(cursor.getInt(cursor.getColumnIndex(IS_GROUP)) == 1);
            talk.setTargetReadAt(cursor.getLong(cursor.getColumnIndex(TARGET_READ_AT)));
            talk.setReadAt(cursor.getLong(cursor.getColumnIndex(READ_AT)));
            talk.setLastTime(cursor.getLong(cursor.getColumnIndex(LAST_TIME)));
            talk.setFailed(cursor.getInt(cursor.getColumnIndex(FAILED)) == 1);
            talk.setBroadcastType(ChatBroadcastType.parseChatBroadcastType(cursor
                    .getString(cursor.getColumnIndex(BROADCAST_TYPE))));
            talk.setRId(cursor.getString(cursor.getColumnIndex(RID)));
            talk.setType(cursor.getString(cursor.getColumnIndex(TYPE)));
            return talk;
        }

        /**
         * Flags are written as 0/1 to match parseCursor's == 1 checks.
         */
        public static ContentValues contentValues(Talk talk) {
            ContentValues cv = new ContentValues();
            cv.put(ID, talk.getId());
            cv.put(TOP, talk.isTop ? 1 : 0);
            cv.put(NOTIFY, talk.isNotify() ? 1 : 0);
            cv.put(UNREAD, talk.getUnread());
            cv.put(SUMMARY, talk.getSummary());
            cv.put(IS_GROUP, talk.isGroup() ? 1 : 0);
            cv.put(LAST_TIME, null == talk.getLastTime() ? 0 : talk.getLastTime());
            // When no target read time is set (0 or less), it falls back to the entry's last time.
            // Example: targetReadAt 0 with lastTime 1500 stores 1500.
            if (talk.getTargetReadAt() > 0) {
                cv.put(TARGET_READ_AT, talk.getTargetReadAt());
            } else {
                cv.put(TARGET_READ_AT, cv.getAsLong(LAST_TIME));
            }
            if (talk.getTargetReadAt() > 0) {
                cv.put(READ_AT, talk.getReadAt());
            } else {
                cv.put(READ_AT, cv.getAsLong(LAST_TIME));
            }
            cv.put(FAILED, talk.isFailed() ? 1 : 0);
            // Stored by key; parseCursor restores the enum through parseChatBroadcastType.
            cv.put(BROADCAST_TYPE, talk.getBroadcastType().getKey());
            cv.put(RID, talk.getRId());
            cv.put(TYPE, talk.getType());
            return cv;
        }
    }

    /**
     * A new entry starts with id "-1", notifications on, text type, no broadcast type and empty
     * strings.
     */
    private String id = "-1";
    private boolean isTop;
    private boolean isNotify = true;
    private int unread;
    private String faceUrl = "";
    private String name = "";
    private String summary = "";
    /**
     * This public field holds the group flag: isGroup and setGroup read and write it, and Table
     * stores it as is_group.
     */
    public boolean isStranger;
    private long lastTime;
    private boolean isSending;
    private long targetReadAt;
    private long readAt;
    private boolean failed;
    private boolean active = true;
    private ChatBroadcastType mBroadcastType = ChatBroadcastType.NO;
    private String rId = "";
    private String type = ChatMessageType.TEXT.getKey();
    private User user;

    /**
     * @return the unread
     */
    public int getUnread() {
        return unread;
    }

    /**
     * @param unread
     *            the unread to set
     */
    public Talk setUnread(int unread) {
        this.unread = unread;
        return this;
    }

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * @param id
     *            the id to set
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return the isTop
     */
    public boolean isTop() {
        return isTop;
    }

    /**
     * @param isTop
     *            the isTop to set
     */
    public void setTop(boolean isTop) {
        this.isTop = isTop;
    }

    /**
     * @return the isNotify
     */
    public boolean isNotify() {
        return isNotify;
    }

    /**
     * @param isNotify
     *            the isNotify to set
     */
    public void setNotify(boolean isNotify) {
        this.isNotify = isNotify;
    }

    /**
     * @return whether this is a group talk
     */
    public boolean isGroup() {
        return isStranger;
    }

    public void setGroup(boolean isGroup) {
        isStranger = isGroup;
    }

    /**
     * @return the faceUrl
     */
    public String getFaceUrl() {
        return faceUrl;
    }

    /**
     * @param faceUrl
     *            the faceUrl to set
     */
    public void setFaceUrl(String faceUrl) {
        this.faceUrl = faceUrl;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name
     *            the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the summary
     */
    public String getSummary() {
        return summary;
    }

    /**
     * @param summary
     *            the summary to set
     */
    public void setSummary(String summary) {
        this.summary = summary;
    }

    /**
     * @return the lastTime
     */
    public Long getLastTime() {
        return lastTime;
    }

    /**
     * @param lastTime
     *            the lastTime to set
     */
    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    public boolean isSending() {
        return isSending;
    }

    public void setSending(boolean isSending) {
        this.isSending = isSending;
    }

    public long getTargetReadAt() {
        return targetReadAt;
    }

    public long getReadAt() {
        return readAt;
    }

    public void setReadAt(long readAt) {
        this.readAt = readAt;
    }

    /**
     * @return the failed
     */
    public boolean isFailed() {
        return failed;
    }

    /**
     * @param isFailed
     *            the failed to set
     */
    public void setFailed(boolean isFailed) {
        this.failed = isFailed;
    }

    public ChatBroadcastType getBroadcastType() {
        return mBroadcastType;
    }

    public void setBroadcastType(ChatBroadcastType mBroadcastType) {
        this.mBroadcastType = mBroadcastType;
    }

    public String getRId() {
        return rId;
    }

    public void setRId(String rid) {
        this.rId = rid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTargetReadAt(long targetReadAt) {
        this.targetReadAt = targetReadAt;
    }

    /**
     * Load last message.
     */
    public void loadLastMessage(Message lastMsg) {
        if (null != lastMsg && lastMsg.getCreatedAt() > this.getLastTime()) {
            this.setSummary(lastMsg.getSummary());
            if (lastMsg.isByMyself() && lastMsg.getStatus() == Message.Status.SENDING) {
                this.setSending(true);
                this.setUnread(-1);
            } else {
                this.setLastTime(lastMsg.getCreatedAt());
                this.setUnread(this.getUnread() + 1);
            }
        }
    }

    /**
     * The user reference is kept only in memory and is not stored by Table.
     */
    public void setUserRef(User user) {
        this.user = user;
    }

    public User getUserRef() {
        return this.user;
    }
}
