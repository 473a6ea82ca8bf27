/*
 * Robolectric tests of the live room. Each test starts StandIns and signs in as user 10001. It
 * then either drives SimpleLiveRoomActivity and the family screens, or runs request objects
 * directly through JobTests.run, which waits for a request to end. A JobTests.Phone joins a second
 * user to a room over a socket, so a test can send lines as that user and read the lines the room
 * sends with next. Lists built by a pager or by adapters have no rows until a layout pass, which
 * layout and frame force at a fixed 480x800.
 */
package cn.symetix.gallavia.room;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static start.JobTests.find;
import static start.JobTests.pass;
import static start.JobTests.shows;
import static start.JobTests.signIn;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.symetix.gallavia.room.message.User;
import cn.symetix.gallavia.room.test.SimpleLiveRoomActivity;
import cn.symetix.gallavia.room.farmily.EditFarmilyRoomActivity;
import cn.symetix.gallavia.room.farmily.FarmilyRoomActivity;
import cn.symetix.gallavia.room.test.PopupWindow;

import com.garretra.kshare.requestobjs.Club;
import com.garretra.kshare.utils.Constants;
import com.garretra.kshare.widget.AlertAdapter.MenuItem;

import com.garretra.kshare.http.ContextError;
import com.garretra.kshare.requestobjs.Gift;
import com.garretra.kshare.requestobjs.GiftList;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.requestobjs.RoomRank;
import com.garretra.kshare.requestobjs.RoomUserList;
import com.garretra.kshare.requestobjs.UserList;
import com.garretra.kshare.requestobjs.UserRelationship;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;

import cn.symetix.gonghui.R;
import standin.StandIns;
import start.JobTests;

/** The live room job: join, chat, users, the mic and a second client; the room and gift rules. */
@RunWith(RobolectricTestRunner.class)
public class RoomJobTest {

	@Before
	public void setUp() {
		StandIns.start();
		signIn("10001", "qingtian", "晴天小唱", "standin-token-10001");
	}

	@After
	public void tearDown() {
		StandIns.stop();
	}

	/** A layout pass, as the screen's next frame makes one: a pager makes its pages. */
	private static void layout(SimpleLiveRoomActivity a) {
		// Measures and lays out the decor at 480x800 so a pager inside it creates its pages. Until
		// this runs, views inside container do not exist yet.
		View decor = a.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
	}

	/** The nicknames of the users in the lists under the view. */
	private static String listed(View view) {
		// Depth-first over the view tree. A ListView adds the nickname of each User item in its
		// adapter, each followed by a space. Other view groups add their children's names in child
		// order. Rows that are not users and leaf views add nothing.
		StringBuilder names = new StringBuilder();
		if (view instanceof ListView) {
			ListAdapter adapter = ((ListView) view).getAdapter();
			// A list that has no adapter yet adds nothing, without failing.
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				if (adapter.getItem(i) instanceof User) {
					names.append(((User) adapter.getItem(i)).mNickname).append(' ');
				}
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				names.append(listed(((ViewGroup) view).getChildAt(i)));
			}
		}
		return names.toString();
	}

	private static SimpleLiveRoomActivity join(String rid) throws Exception {
		// The room carries only its rid and the screen loads the rest. The 2.5 seconds of pass let
		// the join and the room's info arrive before a test reads the title.
		Room room = new Room();
		room.rid = rid;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SimpleLiveRoomActivity.class)
				.putExtra("room", room);
		SimpleLiveRoomActivity a = Robolectric.buildActivity(SimpleLiveRoomActivity.class, intent).setup().get();
		pass(2500);
		return a;
	}

	@Test
	public void aRoomIsJoinedAndItsChatAndUsersShow() throws Exception {
		SimpleLiveRoomActivity a = join("1001");
		assertEquals("晴天K歌房", ((TextView) a.findViewById(R.id.head_title)).getText().toString());

		// Opening the input and sending it empty must show the empty-message toast.
		a.findViewById(R.id.room_sendmessage_btn).performClick();
		a.findViewById(R.id.room_message_send_btn).performClick();
		assertEquals(a.getString(R.string.empty_sms), ShadowToast.getTextOfLatestToast());
		((TextView) a.findViewById(R.id.room_message_input)).setText("大家好");
		a.findViewById(R.id.room_message_send_btn).performClick();
		pass(1000);
		assertTrue(shows(a.findViewById(R.id.public_items_listview), "大家好"));

		// A second client, user 10002, in the same room. Its talk command carries the message
		// URL-encoded because it is sent as form-style parameters.
		JobTests.Phone abo = new JobTests.Phone("10002", "1001");
		abo.send("cmd=talk&uid=10002&msg=" + URLEncoder.encode("晴天好", "UTF-8"));
		pass(1500);
		assertTrue(shows(a.findViewById(R.id.public_items_listview), "晴天好"));

		a.findViewById(R.id.room_viewers_btn).performClick();
		// The viewers list lives in a pager inside container, so it needs a layout before pass
		// lets its rows load.
		layout(a);
		pass(3000);
		String users = listed(a.findViewById(R.id.container));
		assertTrue(users, users.contains("阿波") && users.contains("晴天小唱"));

		// the mic list, closed before its delayed load: the load finds no screen and does nothing
		a.findViewById(R.id.room_getmic_btn).performClick();
		layout(a);
		// The list is closed right after layout and before pass, so its delayed load runs with the
		// screen already gone.
		a.findViewById(R.id.container).findViewById(R.id.head_back).performClick();
		pass(1000);
		// Closing the second client's socket keeps it from outliving the test.
		abo.socket.close();
	}

	@Test
	public void aUserQueuesForTheMicAndTheRoomSeesIt() throws Exception {
		SimpleLiveRoomActivity a = join("1002");
		JobTests.Phone abo = new JobTests.Phone("10002", "1002");
		a.findViewById(R.id.room_getmic_btn).performClick();
		layout(a);
		pass(3000);
		find(a.findViewById(R.id.container), a.getString(R.string.room_getmic)).performClick();
		// audio or video, where the device can take video
		Dialog media = ShadowDialog.getLatestDialog();
		// A null dialog means no audio or video choice was offered and the mic request went out on
		// the tap.
		if (media != null) {
			media.findViewById(R.id.btn_audio_on_mic).performClick();
		}
		pass(1500);
		// The second client must receive a reqmic line that carries the requester's uid.
		assertEquals("10001", abo.next("reqmic", "broadcast").getString("uid"));
		// the mic list has the user on the mic
		RoomUserList mics = new RoomUserList(RoomUserList.UserListType.GetMics);
		mics.roomid = "1002";
		run(mics);
		assertEquals(1, mics.length());
		assertTrue(mics.get(0).onMic);
		abo.socket.close();
	}

	@Test
	public void aRoomGiftReachesTheRoomAndItsSpendTop() throws Exception {
		SimpleLiveRoomActivity a = join("1002");
		JobTests.Phone abo = new JobTests.Phone("10002", "1002");
		// the user is in the room (the join reached the server) and the room set up (its settings read) before he sends
		for (int i = 0; i < 40 && (JobTests.served("live_roomparam 200") == 0 || !StandIns.socketLog().contains("10001 join 1002")); i++) {
			pass(250);
		}
		pass(500);
		// as SendGiftDialog buys it: the flower to 阿波, in the room
		Gift flower = new Gift();
		flower.gid = "1";
		flower.touser = new Gift.SimpleUser();
		flower.touser.uid = "10002";
		flower.touser.room = "1002";
		// Buying through the request must succeed and leave the balance the server reports.
		assertEquals("", run(flower));
		assertEquals(99, flower.mBalance);
		JSONObject line = abo.next("gift", null);
		assertEquals("10001", line.getString("uid"));
		assertEquals("1", line.getString("gid"));
		// The chat line is built from the receiver's nickname and the gift_tail resource. It is
		// polled for up to 20 times at 250 ms each because it comes over the socket.
		String given = "送给 阿波 " + a.getString(R.string.gift_tail);
		for (int i = 0; i < 20 && !shows(a.findViewById(R.id.public_items_listview), given); i++) {
			pass(250);
		}
		assertTrue(shows(a.findViewById(R.id.public_items_listview), given));
		// a shout (SendGiftMessageFragment): its text to the room
		final Gift shout = new Gift();
		shout.gid = "4";
		// The shout goes through JobTests.run like other requests, and the second client must
		// receive a gift line with its text.
		JobTests.run(shout, new Runnable() {
			@Override
			public void run() {
				shout.Hanhua("1002", "一起唱");
			}
		});
		assertEquals("一起唱", abo.next("gift", null).getString("text"));

		// the room's spend top (ConsumerListFragment): flower and shout; 阿波's givers (GiftActivity): the seed's cake and the flower
		GiftList top = new GiftList(GiftList.GiftListType.RoomGiftSpendTop);
		top.rid = "1002";
		refresh(top);
		// The spend top and giver values include the gifts bought earlier in this test, so
		// removing or reordering those steps changes what these lines expect.
		assertEquals("晴天小唱", top.get(0).user.getFullName());
		assertEquals("6", top.get(0).giftValue);
		GiftList givers = new GiftList(GiftList.GiftListType.UserGiftListByUser);
		givers.uid = "10002";
		refresh(givers);
		assertEquals("11", givers.get(0).giftValue);
		abo.socket.close();
	}

	private static void refresh(final GiftList list) throws Exception {
		JobTests.run(list, new Runnable() {
			@Override
			public void run() {
				list.refresh();
			}
		});
	}

	/** Runs a request and waits for its end; the text of its error, "" when it succeeded. */
	private static String run(final RequestObj r) throws Exception {
		// A Room run through this overload is read, never edited.
		return run(r, false);
	}

	/** As run, an edit of the room when edit is set. */
	private static String run(final RequestObj r, final boolean edit) throws Exception {
		// Dispatches on the request's type. A Room is edited only when edit is set and otherwise
		// read. A type not listed here runs nothing inside the runnable.
		JobTests.run(r, new Runnable() {
			@Override
			public void run() {
				if (r instanceof RoomUserList) {
					((RoomUserList) r).refreshPage();
				} else if (r instanceof Room && edit) {
					((Room) r).editRoom();
				} else if (r instanceof Room) {
					((Room) r).getRoomInfo();
				} else if (r instanceof RoomRank) {
					((RoomRank) r).getRoomRank();
				} else if (r instanceof Gift) {
					((Gift) r).buyGift();
				}
			}
		});
		// The empty string stands for success, so callers can compare one value and get the error
		// text in the failure message.
		return r.getErrno() == ContextError.NoError ? "" : ContextError.getErrorString(r.getErrno());
	}

	@Test
	public void theRoomRankPutsTheBestScoreFirst() throws Exception {
		// The rank is asked for user 10003 in room 1001. It must list two users with the top score
		// first and place that user second, while user 10001's own rank reads -1.
		RoomRank rank = new RoomRank("10003", "1001");
		assertEquals("", run(rank));
		assertEquals(2, rank.mUsers.size());
		assertEquals("阿波", rank.mUsers.get(0).mNickname);
		assertEquals(92, rank.mUsers.get(0).mHighScore);
		assertEquals(2, rank.mUser.mRank);
		rank = new RoomRank("10001", "1001");
		run(rank);
		assertEquals(-1, rank.mUser.mRank);
	}

	@Test
	public void theOwnerEditsTheRoomAndTheEditIsReadBack() throws Exception {
		final Room mine = new Room();
		JobTests.run(mine, new Runnable() {
			@Override
			public void run() {
				// Creating a room as 10001 must give back room 1001 with isNew cleared, so no new
				// room is made.
				mine.createRoom();
			}
		});
		assertEquals("1001", mine.rid);
		assertTrue(!mine.isNew);
		Room room = new Room();
		room.rid = "1001";
		// The edit is made on a room that has been read, so its other fields hold the server's
		// values.
		run(room);
		room.name = "晴天的歌房";
		room.welcome = "今晚一起唱";
		// Edits go through the string setting_talk_fre_time, while the read-back lands in the int
		// talk_fre_time, so the "10" sent comes back as 10.
		room.setting_talk_fre_time = "10";
		assertEquals("", run(room, true));
		Room again = new Room();
		again.rid = "1001";
		run(again);
		assertEquals("晴天的歌房", again.name);
		assertEquals("今晚一起唱", again.welcome);
		assertEquals(10, again.talk_fre_time);
		// Restores the values that other tests in this class expect of room 1001, such as the
		// title checked in aRoomIsJoinedAndItsChatAndUsersShow.
		again.name = "晴天K歌房";
		again.welcome = "欢迎来晴天K歌房";
		again.setting_talk_fre_time = "0";
		run(again, true);
	}

	/** A layout pass of the activity's window, as its next frame makes one: lists make their rows. */
	private static void frame(android.app.Activity a) {
		// The same fixed layout pass as layout, for any activity, so list views make their rows.
		View decor = a.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
	}

	@Test
	public void theFamiliesShowAndTheOwnerAgreesToAnApplicationAndEditsTheFamilyRoom() throws Exception {
		FarmilyRoomActivity families = Robolectric.buildActivity(FarmilyRoomActivity.class).setup().get();
		pass(1500);
		frame(families);
		View list = families.findViewById(R.id.public_items_listview);
		// The families list shows the others' families but not the signed-in user's own.
		assertTrue(shows(list, "夜猫子家族") && shows(list, "阿波练歌社") && !shows(list, "晴天家族"));
		TextView mine = (TextView) families.findViewById(R.id.head_right);
		assertEquals(families.getString(R.string.farmily_head_item_title1), mine.getText().toString());
		mine.performClick();
		// The head button on the families screen starts the live room, with the user's room 1001
		// passed under the ROOM extra.
		Intent room = org.robolectric.Shadows.shadowOf(families).getNextStartedActivity();
		assertEquals("1001", ((Room) room.getSerializableExtra(SimpleLiveRoomActivity.ROOM)).rid);

		// the room's menu: the join requests, 冬冬 agreed to, then the members
		SimpleLiveRoomActivity a = join("1001");
		// Menu actions are triggered by calling onClick with a MenuItem whose second argument
		// picks the action: 2 here opens the join requests and 7 below opens the members.
		PopupWindow menu = new PopupWindow(a, SimpleLiveRoomActivity.mRoom, null, null, 1);
		menu.onClick(0, new MenuItem("", 2, 0));
		pass(1500);
		frame(a);
		View container = a.findViewById(R.id.container);
		// The agree button exists only after the frame above lays out the request rows.
		find(container, a.getString(R.string.agree)).performClick();
		pass(1000);
		frame(a);
		assertTrue(shows(container, "冬冬") && shows(container, a.getString(R.string.has_agree)));
		// the room is told (a "family" line): its list welcomes the new member
		View said = a.findViewById(R.id.public_items_listview);
		// The welcome arrives as a socket line, so it is polled for up to about five seconds.
		for (int i = 0; i < 20 && !shows(said, "欢迎 冬冬 加入 晴天家族"); i++) {
			pass(250);
		}
		assertTrue(shows(said, "欢迎 冬冬 加入 晴天家族"));
		menu.onClick(0, new MenuItem("", 7, 0));
		pass(1500);
		// The member count in the header goes up after the agreed application.
		assertTrue(shows(container, "家族成员(3)"));

		// the family's room edited: an empty name is refused, then the new name and notice are read back
		EditFarmilyRoomActivity edit = Robolectric.buildActivity(EditFarmilyRoomActivity.class,
				new Intent(a, EditFarmilyRoomActivity.class).putExtra(Constants.CLUB, SimpleLiveRoomActivity.mRoom.mClub))
				.setup().get();
		pass(1500);
		TextView name = (TextView) edit.findViewById(R.id.edit_room_name);
		// The edit screen opens with the room's current name from the Club passed in the intent.
		assertEquals("晴天K歌房", name.getText().toString());
		name.setText("");
		edit.findViewById(R.id.head_right).performClick();
		// An empty name is refused on the device before any request is sent.
		assertEquals("请填写房间名称", ShadowToast.getTextOfLatestToast());
		name.setText("晴天家族房");
		((TextView) edit.findViewById(R.id.edit_room_notice)).setText("今晚八点");
		edit.findViewById(R.id.head_right).performClick();
		pass(1500);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		// A fresh Club info request, read through JobTests.run, whose returned error text must be
		// empty, shows that the edit reached the server.
		final Club again = new Club("-1", Club.ClubType.Info);
		assertEquals("", JobTests.run(again, new Runnable() {
			@Override
			public void run() {
				again.refresh();
			}
		}));
		assertEquals("晴天家族房", again.mRoom.name);
		assertEquals("今晚八点", again.mRoom.welcome);
	}

	/** The white-list request of cmd (add, del, check) for uid in rid; its error text, "" when none. */
	private static String white(final UserRelationship r, final String cmd, final String uid, final String rid)
			throws Exception {
		// Any cmd other than add or del runs the check, which sets isAddedWhiteList.
		JobTests.run(r, new Runnable() {
			@Override
			public void run() {
				if (cmd.equals("add")) {
					r.addWhite(uid, rid);
				} else if (cmd.equals("del")) {
					r.delWhite(uid, rid);
				} else {
					r.checkWhiteWithMe(uid, rid);
				}
			}
		});
		return r.getErrno() == ContextError.NoError ? "" : ContextError.getErrorString(r.getErrno());
	}

	@Test
	public void theOwnerKeepsTheMicWhiteListViceAdminsAndKicks() throws Exception {
		UserRelationship r = new UserRelationship();
		assertEquals("", white(r, "add", "10002", "1001"));
		white(r, "check", "10002", "1001");
		assertTrue(r.isAddedWhiteList);
		final UserList list = new UserList(UserList.UserListType.GetMicsWhiteList);
		list.roomid = "1001";
		JobTests.run(list, new Runnable() {
			@Override
			public void run() {
				list.refreshPage();
			}
		});
		// After the add, the white list's first entry is the added user.
		assertEquals("阿波", list.mUserList.get(0).nickname);
		white(r, "del", "10002", "1001");
		white(r, "check", "10002", "1001");
		assertTrue(!r.isAddedWhiteList);

		final UserRelationship admin = new UserRelationship();
		JobTests.run(admin, new Runnable() {
			@Override
			public void run() {
				admin.addAdmin("10003", "1001");
			}
		});
		RoomUserList users = new RoomUserList(RoomUserList.UserListType.GetUsers);
		users.roomid = "1001";
		assertEquals("", run(users));
		// The admin list read back must have the new vice admin first. The delAdmin below undoes
		// it without a check.
		assertEquals("小麦", users.mAdminUserList.get(0).mNickname);
		JobTests.run(admin, new Runnable() {
			@Override
			public void run() {
				admin.delAdmin("10003", "1001");
			}
		});

		JobTests.Phone abo = new JobTests.Phone("10002", "1001");
		// Waits until the second client sees its join, so it is in the room when the kick is sent.
		abo.next("join", null);
		final UserRelationship kick = new UserRelationship();
		JobTests.run(kick, new Runnable() {
			@Override
			public void run() {
				kick.kickUser("10002", "1001", 60);
			}
		});
		// The kicked client must receive a kickuser line naming itself.
		assertEquals("10002", abo.next("kickuser", null).getString("uid"));
		abo.socket.close();
	}

	@Test
	public void unknownRoomsAndGiftsBeyondTheCoinsAreRefused() throws Exception {
		Room room = new Room();
		room.rid = "9999";
		// An unknown rid gives the room-not-found error text. A known one fills the name and the
		// password flag.
		assertEquals("房间不存在", run(room));
		room.rid = "1003";
		assertEquals("", run(room));
		assertEquals("夜猫子合唱团", room.name);
		assertTrue(room.needpwd);

		Gift car = new Gift();
		car.gid = "3";
		car.touser = new Gift.SimpleUser();
		car.touser.uid = "10002";
		// A gift the coins can't cover fails with the no-enough-money error, whose text run
		// returns.
		assertEquals(ContextError.getErrorString(ContextError.Error_No_Enough_Money), run(car));

		final GiftList vips = new GiftList(GiftList.GiftListType.RoomVip);
		vips.rid = "1002";
		JobTests.run(vips, new Runnable() {
			@Override
			public void run() {
				vips.refresh();
			}
		});
		// The room offers two VIP levels, and buying the first must fail for lack of money.
		assertEquals(2, vips.mGiftList.size());
		final Gift vip = vips.mGiftList.get(0);
		JobTests.run(vip, new Runnable() {
			@Override
			public void run() {
				vip.buyVip("1002");
			}
		});
		assertEquals(ContextError.Error_No_Enough_Money, vip.getErrno());
	}
}
