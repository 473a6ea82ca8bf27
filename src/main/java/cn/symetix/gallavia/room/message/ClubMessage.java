/*
 * Parses a family club event from a JSON object into a message type, text, display panel, the user
 * involved and the club. The op field gives the base type. apply_result is then refined by the
 * result field into agree or deny, and leave by the src field into user or admin variants; any
 * other value keeps the base type.
 */
package cn.symetix.gallavia.room.message;

import android.text.TextUtils;

import com.garretra.kshare.requestobjs.Club;
import com.garretra.kshare.requestobjs.Room;

import org.json.JSONObject;

public class ClubMessage extends LiveMessage {
	public static enum ClubMessageType {
		JOIN("join"), LEAVE("leave"), DISSOLVE("dissolve"), APPLY("apply"), APPLY_RESULT("apply_result"), APPLY_DISAGREE(
				"__apply_disagree"), APPLY_AGREE("__apply_agree"), LEAVE_By_User("__leave_user"), LEAVE_By_Admin(
				"__leave_admin"), NO_SURPORT("__no_surport");
		private String mKey = "__no_surport";

		ClubMessageType(String key) {
			mKey = key;
		}

		/**
		 * Empty or unmatched keys give NO_SURPORT.
		 */
		public static ClubMessageType getClubMessageType(String key) {
			if (!TextUtils.isEmpty(key)) {
				for (ClubMessageType type : ClubMessageType.values()) {
					if (type.mKey.equalsIgnoreCase(key)) {
						return type;
					}
				}
				return NO_SURPORT;
			}

			return NO_SURPORT;
		}
	};

	public ClubMessageType mType = ClubMessageType.NO_SURPORT;

	public PanelType mPanel = PanelType.Public;
	public String mMsg = "";
	public User mClubUser = null;
	public Club mClub = null;

	public ClubMessage(Room room) {
		super(room);
		mKey = MessageKey.Message_Family;
	}

	@Override
	public void parseOut(JSONObject msg) {
		super.parseOut(msg);

		// An empty object returns after the base parse, leaving the type, text, user and club as
		// they were.
		if (msg == null || msg.length() == 0)
			return;
		mType = ClubMessageType.getClubMessageType(msg.optString("op"));

		// For example, op apply_result with result "Allow" becomes APPLY_AGREE; any other result
		// keeps APPLY_RESULT.
		if (mType == ClubMessageType.APPLY_RESULT) {
			String result = msg.optString("result", "");
			if (result.equalsIgnoreCase("allow")) {
				mType = ClubMessageType.APPLY_AGREE;
			}

			if (result.equalsIgnoreCase("deny")) {
				mType = ClubMessageType.APPLY_DISAGREE;
			}
		}

		if (mType == ClubMessageType.LEAVE) {
			String src = msg.optString("src", "");
			if (src.equalsIgnoreCase("user")) {
				mType = ClubMessageType.LEAVE_By_User;
			}

			if (src.equalsIgnoreCase("admin")) {
				mType = ClubMessageType.LEAVE_By_Admin;
			}
		}

		mMsg = msg.optString("text", "");

		mPanel = PanelType.getType(msg.optString("panel", ""));

		if (mClubUser != null) {
			mClubUser = null;
		}

		// The user and the club are both read from the same top-level object, with fresh instances
		// on each parse.
		mClubUser = new User();
		mClubUser.parseUser(msg);

		if (mClub != null) {
			mClub = null;
		}

		mClub = new Club();
		mClub.parseClub(msg, false);
	}

}
