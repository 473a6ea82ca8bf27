/*
 * Carries a gift event. For sending, getSocketMessage adds the recipient, gift id, count and
 * content. For receiving, parseOut reads the sender and recipient ids and users, gift id, text,
 * subtype, name, custom lines and a global flag. The constructor's type picks the message key.
 * getGift resolves the gift id to a Gift and builds a minimal one from the message's own fields
 * when the lookup finds none.
 */
package cn.symetix.gallavia.room.message;

import android.text.TextUtils;

import cn.symetix.gallavia.room.gift.GiftUtils;

import com.garretra.kshare.requestobjs.Gift;
import com.garretra.kshare.requestobjs.Gift.GiftType;
import com.garretra.kshare.requestobjs.Room;

import org.json.JSONObject;

public class GiftMessage extends LiveMessage {

	public static enum GiftMessageType {
		Message_Gift, Message_GlobalGift;
	};

	public GiftMessageType mType = GiftMessageType.Message_Gift;

	public String uid = "";
	public String toUid = "";
	public String gift = "";
	public String count = "";
	public String content = "";

	public User mFrom = null;
	public User mTo = null;

	public String mText = "";

	public String mName = "";
	public GiftType mGiftType = GiftType.Normal;

	public String[] mCustoms = null;
	public String mGlobal = "0";

	public GiftMessage(GiftMessageType type, Room room) {
		super(room);
		mType = type;

		switch (mType) {
		case Message_Gift:
			mKey = MessageKey.Message_Gift;
			break;
		case Message_GlobalGift:
			mKey = MessageKey.Message_GlobalGift;
		default:
			break;
		}
	}

	@Override
	public SocketMessage getSocketMessage() {
		SocketMessage message = super.getSocketMessage();

		// Fields are added only when mUser is set and the message is a plain gift; global gifts
		// and empty fields add nothing beyond the base command.
		if (mUser != null) {
			switch (mType) {
			case Message_Gift:
				if (!TextUtils.isEmpty(toUid)) {
					message.pushCommend("touid", toUid);
				}
				if (!TextUtils.isEmpty(gift)) {
					message.pushCommend("gift", gift);
				}
				if (!TextUtils.isEmpty(count)) {
					message.pushCommend("count", count);
				}
				if (!TextUtils.isEmpty(content)) {
					message.pushCommend("content", content);
				}
				break;
			default:
				break;
			}
		}

		return message;
	}

	@Override
	public void parseOut(JSONObject object) {
		super.parseOut(object);
		if (object != null) {
			gift = object.optString("gid", "");
			uid = object.optString("uid", "");
			toUid = object.optString("touid", "");
			
			if (object.has("from")) {
				mFrom = new User();
				mFrom.parseUser(object.optJSONObject("from"));
			}
			
			if (object.has("to")) {
				mTo = new User();
				mTo.parseUser(object.optJSONObject("to"));
			}
			
			
			// A missing content defaults to "0" here, while the sending side omits content when it
			// is empty.
			content = object.optString("content", "0");
			mText = object.optString("text", "");

			mGiftType = GiftType.getGiftType(object.optString("subtype"));
			mName = object.optString("giftname");

			// custom is split on newlines, e.g. "a\nb" gives two entries. Without the field,
			// mCustoms keeps its previous value, which is null on a fresh message.
			if (object.has("custom")) {
				mCustoms = object.optString("custom", "").split("\n");
			}

			mGlobal = object.optString("global", "0");
		}
	}

	public Gift getGift() {
		Gift g = GiftUtils.getGift(gift);
		if (g == null) {
			g = new Gift();
			g.gid = this.gift;
			g.mType = this.mGiftType;
			g.name = this.mName;
		}
		return g;
	}

}
