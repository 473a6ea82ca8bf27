/*
 * Holds one chat message and persists it in the im_message SQLite table. The nested Table class
 * owns the schema, turns a cursor row into a Message and turns a Message back into ContentValues
 * for insert or update. createMessage converts an incoming ChatMessage into this model, and
 * createLiveMessage builds an outgoing ChatMessage from it. createTalk derives the conversation
 * entry that a message belongs to. equals matches two messages by sender and receiver plus either
 * the server sequence or the local row id.
 */
package cn.symetix.gallavia.message.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.text.TextUtils;

import cn.symetix.gallavia.room.message.ChatMessage;
import cn.symetix.gallavia.room.message.ChatMessage.ChatBroadcastType;
import cn.symetix.gallavia.room.message.ChatMessage.ChatMessageType;
import cn.symetix.gallavia.room.message.ChatMessage.ChatType;

import com.garretra.kshare.Session;
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.utils.ULog;

import java.io.Serializable;
import java.util.Date;

public class Message implements Serializable {

    /**
     * Integer delivery states stored as is in the status column; a new Message starts at SUCCESS.
     */
    public static class Status {
        public static final int FAILED = -1;
        public static final int SUCCESS = 0;
        public static final int SENDING = 1;
        public static final int SENT = 2;
        public static final int DELIEVED = 3;
        public static final int READ = 4;
    }

    public static class Table implements BaseColumns {
        public static final String TABLE_NAME = "im_message";
        public static final String ID = "id";
        public static final String SEQUENCE = "sequence";
        public static final String TYPE = "type";
        public static final String STATUS = "status";
        public static final String JSON_TEXT = "json_text";
        public static final String SUMMARY = "summary";
        public static final String FROM_ID = "from_id";
        public static final String TO_ID = "to_id";
        public static final String IS_TO_GROUP = "is_to_group";
        public static final String IS_FROM_GROUP = "is_from_group";
        public static final String CREATED_AT = "created_at";
        public static final String BROADCAST_TYPE = "broadcast_type";

        /**
         * Column order used for queries; parseCursor looks columns up by name, so this order does
         * not affect parsing.
         */
        public static final String[] TABLE_COLUMNS = new String[] {
                ID, SEQUENCE, TYPE, STATUS, JSON_TEXT, SUMMARY, FROM_ID, TO_ID,
                IS_TO_GROUP, IS_FROM_GROUP, CREATED_AT, BROADCAST_TYPE
        };
        
        /**
         * Row id is auto-assigned, and the UNIQUE pair means that two rows from one sender with
         * the same created_at millisecond conflict on insert. Group flags are stored as 0/1 and
         * default to 0.
         */
        public static final String CREATE_TABLE = "CREATE TABLE "
                + TABLE_NAME + "("
                + ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + SEQUENCE + " INTEGER, "
                + TYPE + " TEXT,"
                + STATUS + " INTEGER,"
                + JSON_TEXT + " TEXT,"
                + SUMMARY + " TEXT,"
                + BROADCAST_TYPE + " TEXT,"
                + FROM_ID + " INTEGER,"
                + TO_ID + " INTEGER,"
                + IS_TO_GROUP + " TINYINT(1) DEFAULT 0,"
                + IS_FROM_GROUP + " TINYINT(1) DEFAULT 0,"
                + CREATED_AT + " INTEGER,"
                + " UNIQUE("
                + FROM_ID + ", " + CREATED_AT + ")"
                + ")";
        
        /**
         * Reads the cursor's current row into a new Message, or returns null when the cursor is
         * null or has no rows. The cursor is not closed or advanced here, so a caller looping over
         * rows can pass it at any position.
         */
        public static Message parseCursor(Cursor cursor) {
            if (cursor == null || cursor.getCount() == 0) {
                ULog.d(Message.class.getSimpleName(), "Cann't parse Cursor, bacause cursor is null or empty.");
                return null;
            }
            // A fresh cursor sits before the first row (position -1); only in that case is it
            // moved to the first row, so a cursor a caller has already positioned keeps its row.
            if (-1 == cursor.getPosition())
                cursor.moveToFirst();

            Message message = new Message();
            message.setId(cursor.getLong(cursor.getColumnIndex(ID)));
            message.setSequence(cursor.getLong(cursor.getColumnIndex(SEQUENCE)));
            message.setType(cursor.getString(cursor.getColumnIndex(TYPE)));
            message.setStatus(cursor.getInt(cursor.getColumnIndex(STATUS)));
            message.setJsonText(cursor.getString(cursor.getColumnIndex(JSON_TEXT)));
            message.setSummary(cursor.getString(cursor.getColumnIndex(SUMMARY)));
            message.setFromId(cursor.getString(cursor.getColumnIndex(FROM_ID)));
            message.setToId(cursor.getString(cursor.getColumnIndex(TO_ID)));
            // Group flags are true only for a stored 1; any other value reads as false.
            message.setFromGroup((cursor.getInt(cursor.getColumnIndex(IS_FROM_GROUP)) == 1));
            message.setToGroup(cursor.getInt(cursor.getColumnIndex(IS_TO_GROUP)) == 1);
            message.setCreatedAt(cursor.getLong(cursor.getColumnIndex(CREATED_AT)));
            message.setBroadcastType(ChatBroadcastType.parseChatBroadcastType(cursor.getString(cursor.getColumnIndex(BROADCAST_TYPE))));
            return message;
        }
        
        /**
         * Builds insert/update values for every column, including ID, so the current id value is
         * written as well.
         */
        public static ContentValues contentValues(Message msg) {
            ContentValues cv = new ContentValues();
            cv.put(ID, msg.getId());
            cv.put(SEQUENCE, msg.getSequence());
            cv.put(TYPE, msg.getType());
            cv.put(STATUS, msg.getStatus());
            cv.put(JSON_TEXT, msg.getJsonText());
            cv.put(SUMMARY, msg.getSummary());
            cv.put(FROM_ID, msg.getFromId());
            cv.put(TO_ID, msg.getToId());
            cv.put(IS_FROM_GROUP, msg.isFromGroup());
            cv.put(IS_TO_GROUP, msg.isToGroup());
            cv.put(CREATED_AT, msg.getCreatedAt());
            // The broadcast type is stored by its key, which parseCursor turns back into the enum
            // through parseChatBroadcastType.
            cv.put(BROADCAST_TYPE, msg.getBroadcastType().getKey());
            return cv;
        }
    }

    private static final long serialVersionUID = 12134314300955L;
    private long id;              // Message id.
    private long sequence;
    /**
     * Defaults make a bare Message a successfully sent text message with empty strings rather than
     * nulls.
     */
    private String type = ChatMessageType.TEXT.getKey();
    private String josnText = "";
    private String summary = "";
    private String fromId = "";
    private String toId = "";
    private boolean isToGroup;
    private boolean isFromGroup;
    private ChatBroadcastType mBroadcastType = ChatBroadcastType.NO;
    private String rId = "";
    private int status = Message.Status.SUCCESS;
    /**
     * Creation time defaults to the moment the object is built; parseCursor and createMessage
     * overwrite it.
     */
    private long createdTime = new Date().getTime();

    /**
     * @return the jsonText
     */
    public String getJsonText() {
        return josnText;
    }

    /**
     * @param jsonText
     *            the jsonText to set
     */
    public void setJsonText(String jsonText) {
        this.josnText = jsonText;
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

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getSequence() {
        return sequence;
    }

    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    public long getCreatedAt() {
        return createdTime;
    }

    public void setCreatedAt(long createdAt) {
        this.createdTime = createdAt;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getFromId() {
        return fromId;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    public String getToId() {
        return toId;
    }

    public void setToId(String toId) {
        this.toId = toId;
    }

    public boolean isFromGroup() {
        return isFromGroup;
    }

    public void setFromGroup(boolean isFromGroup) {
        this.isFromGroup = isFromGroup;
    }

    public boolean isToGroup() {
        return isToGroup;
    }

    public void setToGroup(boolean isToGroup) {
        this.isToGroup = isToGroup;
    }

    /**
     * Compares the sender id with the logged-in account's uid; TextUtils.equals treats two nulls
     * as equal and one null as unequal.
     */
    public boolean isByMyself() {
        return TextUtils.equals(fromId, Session.getCurrentAccount().uid);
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

    /**
     * The argument's sequence decides the rule. If it is 0, the local row id, sender and receiver
     * must all match; otherwise the sequence, sender and receiver must match. A null or
     * non-Message argument throws inside the try and yields false.
     */
    @Override
    public boolean equals(Object o) {
        try {
            Message anotherMessage = (Message)o;
            if (anotherMessage.getSequence() == 0) {
                if (anotherMessage.getId() == this.getId()
                        && TextUtils.equals(anotherMessage.getFromId(), this.getFromId())
                        && TextUtils.equals(anotherMessage.getToId(), this.getToId()))
                    return true;
                else
                    return false;
            } else {
                if (TextUtils.equals(anotherMessage.getFromId(), this.getFromId())
                        && anotherMessage.getSequence() == this.getSequence()
                        && TextUtils.equals(anotherMessage.getToId(), this.getToId()))
                    return true;
                else
                    return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Picks the conversation partner. Example with current uid "7": a direct message from "7" to
     * "9" gives talk id "9"; a message from "3" to "7" gives talk id "3"; any message to group
     * "50" gives talk id "50" with the group flag set. Unread is 0 and both read times are 0, and
     * lastTime is the message time.
     */
    public Talk createTalk() {
        Talk talk = new Talk();
        String currentId = Session.getCurrentAccount().uid;
        // The sender match ignores case here, unlike isByMyself.
        if (isFromGroup() == false && currentId.equalsIgnoreCase(getFromId())) {
            talk.setId(getToId());
            talk.setGroup(isToGroup());
            talk.setSummary(getSummary());
            talk.setUnread(0);
        } else if (isToGroup() == false) {
            talk.setId(getFromId());
            talk.setGroup(isFromGroup());
            talk.setSummary(getSummary());
            talk.setUnread(0);
        } else {  // 群的消息，发给我的或者我发给别人的都是一样
            talk.setId(getToId());
            talk.setGroup(true);
            talk.setSummary(getSummary());
            talk.setUnread(0);
        }
        talk.setLastTime(getCreatedAt());
        talk.setReadAt(0);
        talk.setTargetReadAt(0);

        return talk;
    }

    /**
     * Copies sender, receiver, text, extension payload, broadcast type, rid and type key. Id and
     * sequence stay 0, status stays SUCCESS, and both group flags stay false.
     */
    public static Message createMessage(ChatMessage mChatMessage) {
        Message msg = new Message();
        if (mChatMessage.mFrom != null) {
            msg.fromId = mChatMessage.mFrom.mUid;
        }
        msg.summary = mChatMessage.mMessage;
        if (mChatMessage.mTo != null) {
            msg.toId = mChatMessage.mTo.mUid;
        }
        // A zero timestamp is replaced with the current time on the passed ChatMessage itself, so
        // the caller's object and the new Message share the same time.
        if (mChatMessage.mTs == 0) {
            mChatMessage.mTs = new Date().getTime();
        }
        msg.createdTime = mChatMessage.mTs;
        msg.josnText = mChatMessage.mMessageExtends;
        msg.mBroadcastType = mChatMessage.mBroadcastType;
        msg.rId = mChatMessage.mRid;
        msg.type = mChatMessage.mMessageType.getKey();
        return msg;
    }

    /**
     * Builds a secret-chat ChatMessage from the hall source with a fixed room; only the receiver,
     * text and message id are filled from this message, with the id written as its decimal string.
     */
    public ChatMessage createLiveMessage() {
        Room room = new Room();
        room.rid = "1";
        ChatMessage chatMessage = new ChatMessage(ChatType.Chat_Secret, room, ChatMessage.ChatSource.In_Hall);
        chatMessage.mToUid = this.toId;
        chatMessage.mMessage = this.summary;
        chatMessage.mMessageId = "" + this.getId();
        ULog.d("mMessageId", chatMessage.mMessageId + ":" + this.getId());
        return chatMessage;
    }
}
