/*
 * Tests the chat screen, the conversation list, the stranger list, unread badges and the comment,
 * mention and friends screens under Robolectric, against the StandIns services, signed in as 10001
 * in setUp. setUp also reports wifi as the connected, active network to anything asking the
 * ConnectivityManager. startCenter runs the MessageCenter service and routes bindService for it to
 * that instance's binder. It then broadcasts a connectivity change and polls the socket log until
 * 10001 has joined; the tests that read live messages call it first. A JobTests.Phone acts as a
 * second client on the socket, read with nextPrivate and written with reply. tearDown destroys the
 * service before the StandIns services stop.
 */
package cn.symetix.gallavia.messagecenter;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.symetix.gallavia.db.DBManager;
import cn.symetix.gallavia.dynamic.MessageActivity;
import cn.symetix.gallavia.dynamic.MessageCommentAtMeActivity;
import cn.symetix.gallavia.dynamic.SimpleUserListActivity;
import cn.symetix.gallavia.dynamic.TalkListFragment;
import cn.symetix.gallavia.dynamic.TalkStrangerListActivity;
import cn.symetix.gallavia.login.LoginByPhoneActivity;
import cn.symetix.gallavia.message.model.Message;
import cn.symetix.gallavia.message.model.Talk;
import cn.symetix.gonghui.R;

import com.garretra.kshare.Session;
import com.garretra.kshare.requestobjs.UserList;
import com.garretra.kshare.requestobjs.WeiBoList;
import com.garretra.kshare.service.UpdateNotifyService;
import com.garretra.kshare.widget.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import standin.StandIns;
import start.JobTests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.JobTests.pass;
import static start.JobTests.signIn;

@RunWith(RobolectricTestRunner.class)
public class MessageJobTest {

	private Application app;
	/**
	 * Set only by tests that build the service, and destroyed in tearDown when set.
	 */
	private ServiceController<MessageCenter> center;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// the device's networks as a phone on wifi has them (type names too)
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The factory takes no type name, so the name each network reports is written into
		// mTypeName by reflection.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED);
		ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		// Wifi is the active network; mobile is known but disconnected.
		shadowOf(cm).setActiveNetworkInfo(wifi);
		StandIns.start();
		signIn("10001", "qingtian", "晴天小唱", "standin-token-10001");
	}

	@After
	public void tearDown() {
		if (center != null) {
			center.destroy();
		}
		StandIns.stop();
	}

	/** Starts MessageCenter as MainTabHostActivity does and waits for it to join the hall. */
	private void startCenter() throws Exception {
		// startCommand follows create so the service runs as a started one; the binder from onBind
		// is registered so any bindService for MessageCenter reaches this same instance.
		center = Robolectric.buildService(MessageCenter.class).create().startCommand(0, 1);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MessageCenter.class),
				center.get().onBind(null));
		// the network comes up: the center reconnects
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Waits in 50 ms steps, at most 100 of them (5000 ms), for the log to record 10001
		// joining; the loop ends either way, and the extra 300 ms lets what the server sends after
		// the join arrive.
		for (int i = 0; i < 100 && !StandIns.socketLog().contains("10001 join 1"); i++) {
			pass(50);
		}
		pass(300);
	}

	private List<String> texts(ListView list) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Only Message items give summaries; any other item in the adapter is skipped.
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Message) {
				texts.add(((Message) item).getSummary());
			}
		}
		return texts;
	}

	/** The text of the next private message that reaches that phone. */
	private static String nextPrivate(JobTests.Phone phone) throws Exception {
		String line;
		// readLine blocks until the phone receives a line, so this waits on the socket; lines that
		// aren't stalk, or that carry a flag key, are skipped, and null means the stream ended
		// first.
		while ((line = phone.in.readLine()) != null) {
			JSONObject message = new JSONObject(line);
			if ("stalk".equals(message.optString("type")) && !message.has("flag")) {
				// The text field is itself JSON, whose content is the message as typed.
				return new JSONObject(message.getString("text")).getString("content");
			}
		}
		return null;
	}

	private static void reply(JobTests.Phone phone, String touid, String text) throws Exception {
		// The body is a JSON text object, URL-encoded as UTF-8 so its characters survive inside
		// the cmd query; reply(abo, "10001", "hi") sends cmd=stalk&touid=10001&msg= and the
		// encoded {"type":"text","content":"hi"}.
		String msg = new JSONObject().put("type", "text").put("content", text).toString();
		phone.send("cmd=stalk&touid=" + touid + "&msg=" + URLEncoder.encode(msg, "UTF-8"));
	}

	private MessageActivity openChat(String uid, String name) throws Exception {
		// The chat opens from a Talk that carries only the partner's id and name; 300 ms lets its
		// messages load.
		Talk talk = new Talk();
		talk.setId(uid);
		talk.setName(name);
		Intent intent = new Intent(app, MessageActivity.class).putExtra("talk", talk);
		MessageActivity a = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
		pass(300);
		return a;
	}

	private static ListView list(MessageActivity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.public_items_listview)).getRefreshableView();
	}

	private static Message last(MessageActivity a) {
		ListView list = list(a);
		// Scans from the end, so the newest Message is returned even when other items follow it;
		// null when the list holds none.
		for (int i = list.getAdapter().getCount() - 1; i >= 0; i--) {
			if (list.getAdapter().getItem(i) instanceof Message) {
				return (Message) list.getAdapter().getItem(i);
			}
		}
		return null;
	}

	private static GridView grid(View view) {
		// Depth-first, children in index order, and the view itself counts: the first GridView
		// found wins, null if there is none.
		if (view instanceof GridView) {
			return (GridView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				GridView grid = grid(((ViewGroup) view).getChildAt(i));
				if (grid != null) {
					return grid;
				}
			}
		}
		return null;
	}

	@Test
	public void privateChatShowsOfflineMessageSendsTextAndEmojiAndShowsReply() throws Exception {
		startCenter();
		// abo is a second client as 10002, so what this chat sends can be read from its socket.
		JobTests.Phone abo = new JobTests.Phone("10002", "1");
		MessageActivity a = openChat("10002", "阿波");
		assertEquals("阿波", ((TextView) a.findViewById(R.id.head_title)).getText().toString());
		// the message that waited on the server while I was away
		assertTrue(texts(list(a)).contains("你好，一起唱歌吧"));

		((EditText) a.findViewById(R.id.room_message_input)).setText("晚上见");
		a.findViewById(R.id.room_message_send_btn).performClick();
		// The text must reach 10002 as a private message; after 300 ms the newest message's status
		// is expected to be 0.
		assertEquals("晚上见", nextPrivate(abo));
		pass(300);
		assertEquals(0, last(a).getStatus());

		// an emoji from the panel
		a.findViewById(R.id.room_message_gif).performClick();
		pass(100);
		// The panel is opened first, then its grid is searched for anywhere below
		// emotion_grid_layout.
		GridView emoji = grid(a.findViewById(R.id.emotion_grid_layout));
		// The first emoji puts its code into the input; the code must be non-empty and arrive
		// unchanged at the other phone.
		emoji.performItemClick(emoji.getChildAt(0), 0, 0);
		String code = ((EditText) a.findViewById(R.id.room_message_input)).getText().toString();
		assertTrue(code.length() > 0);
		a.findViewById(R.id.room_message_send_btn).performClick();
		assertEquals(code, nextPrivate(abo));

		reply(abo, "10001", "好的，不见不散");
		// The reply from 10002 goes through the server to this chat; 600 ms lets it appear as the
		// newest message.
		pass(600);
		assertEquals("好的，不见不散", last(a).getSummary());
		abo.socket.close();
	}

	@Test
	public void emptyMessageIsRefusedAndAFailedSendIsMarkedAndResent() throws Exception {
		// the center is bound but has no connection yet
		center = Robolectric.buildService(MessageCenter.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MessageCenter.class),
				center.get().onBind(null));
		MessageActivity a = openChat("10003", "小麦");
		// The count is kept to show that the empty send adds no row.
		int count = list(a).getAdapter().getCount();
		a.findViewById(R.id.room_message_send_btn).performClick();
		assertEquals(app.getString(R.string.empty_sms), ShadowToast.getTextOfLatestToast());
		assertEquals(count, list(a).getAdapter().getCount());

		((EditText) a.findViewById(R.id.room_message_input)).setText("在吗");
		a.findViewById(R.id.room_message_send_btn).performClick();
		Message failed = last(a);
		// With no connection the send fails at once: the message is still added, with status -1,
		// so it can be resent later.
		assertEquals(-1, failed.getStatus());
		ListView list = list(a);
		// The last position is walked back past other items to the failed message's row, which is
		// built fresh to read its fail mark.
		int position = list.getAdapter().getCount() - 1;
		while (!(list.getAdapter().getItem(position) instanceof Message)) {
			position--;
		}
		View row = list.getAdapter().getView(position, null, list);
		View fail = row.findViewById(R.id.sms_fail);
		assertEquals(View.VISIBLE, fail.getVisibility());

		// the network comes back; the fail mark is tapped and the resend confirmed
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Same wait as startCenter: up to 100 steps of 50 ms for the join.
		for (int i = 0; i < 100 && !StandIns.socketLog().contains("10001 join 1"); i++) {
			pass(50);
		}
		pass(300);
		// The fail view belongs to a row built outside the list, yet its click asks for a resend,
		// and the dialog's positive button confirms it.
		fail.performClick();
		pass(100);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		pass(600);
		// The same Message object now has status 0, and the log shows a stalk from 10001, so the
		// resend went out on the new connection.
		assertEquals(0, failed.getStatus());
		assertTrue(StandIns.socketLog().contains("10001 stalk 1"));
	}

	@Test
	public void conversationsNewestFirstWithUnreadCountsAndStrangersApart() throws Exception {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		TalkListFragment talks = new TalkListFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, talks).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		// the messages that waited for me arrive; I come back to the tab
		startCenter();
		// onResume is called by hand so the fragment reloads after the center has received the
		// waiting messages.
		talks.onResume();
		pass(300);
		ListView list = ((PullToRefreshListView) talks.getView().findViewById(R.id.public_items_listview))
				.getRefreshableView();
		// the talk with 阿波 (whom I follow), its unread count; the stranger only as a header
		List<Integer> rows = new ArrayList<Integer>();
		// Only Talk items are conversation rows; the strangers' entry is another kind of item, so
		// one Talk row means the stranger is kept out.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) instanceof Talk) {
				rows.add(i);
			}
		}
		assertEquals(1, rows.size());
		View row = list.getAdapter().getView(rows.get(0), null, list);
		assertEquals("阿波", ((TextView) row.findViewById(R.id.username)).getText().toString());
		assertEquals("1", ((TextView) row.findViewById(R.id.post_num)).getText().toString());
		// dump reads only shown texts, so the strangers' header must be on screen.
		assertTrue(dump(talks.getView()).contains(app.getString(R.string.message_stranger)));
		list.performItemClick(row, rows.get(0), 0);
		Intent chat = shadowOf(host).getNextStartedActivity();
		assertEquals("10002", ((Talk) chat.getSerializableExtra("talk")).getId());

		// the stranger's talk is in its own list
		TalkStrangerListActivity strangers = Robolectric.buildActivity(TalkStrangerListActivity.class).setup().get();
		pass(300);
		ListView strangerList = ((PullToRefreshListView) strangers.findViewById(R.id.public_items_listview))
				.getRefreshableView();
		// The first item after the pull header is the stranger 10003's talk.
		Talk stranger = (Talk) strangerList.getAdapter().getItem(strangerList.getHeaderViewsCount());
		assertEquals("10003", stranger.getId());
		// a tap on its row, the first under the pull header, opens the talk with 小麦
		int first = strangerList.getHeaderViewsCount();
		strangerList.performItemClick(strangerList.getAdapter().getView(first, null, strangerList), first, 0);
		assertEquals("10003", ((Talk) shadowOf(strangers).getNextStartedActivity().getSerializableExtra("talk")).getId());

		// the strangers' header deleted with a long press: a tap on 阿波's row, one place up now, still opens his talk
		View strangersHead = ReflectionHelpers.getField(talks, "mHeadView3");
		strangersHead.performLongClick();
		pass(100);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		pass(100);
		// With the header gone, 阿波's row moves up one place, so the tap uses the old position less
		// one.
		int at = rows.get(0) - 1;
		list.performItemClick(list.getAdapter().getView(at, null, list), at, 0);
		assertEquals("10002", ((Talk) shadowOf(host).getNextStartedActivity().getSerializableExtra("talk")).getId());

		// delete the talk with 阿波
		list.getOnItemLongClickListener().onItemLongClick(list, row, at, 0);
		pass(100);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		pass(100);
		assertEquals(null, DBManager.getInstance(app).getTalkById("10002"));
	}

	/** The badge of the conversations' header row at that position. */
	private static String badge(ListView list, int position) {
		TextView count = (TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.post_num);
		// A hidden badge reads as an empty string, so a cleared count and no count look the same.
		return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
	}

	@Test
	public void unreadCommentsAndMentionsShowUntilRead() throws Exception {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		TalkListFragment talks = new TalkListFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, talks).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		ListView list = ((PullToRefreshListView) talks.getView().findViewById(R.id.public_items_listview))
				.getRefreshableView();
		// the service asks for my unread counts, as after the login; I come back to the tab
		Robolectric.buildService(UpdateNotifyService.class).create().startCommand(0, 1);
		pass(1000);
		talks.onResume();
		// under the pull header: comments on my works (阿波's, 小麦's), then mentions (小麦's)
		assertEquals("2", badge(list, 1));
		assertEquals("1", badge(list, 2));

		Intent intent = new Intent(app, MessageCommentAtMeActivity.class).putExtra("weibo", WeiBoList.WeiBoListType.CommentMe);
		// Opening the comments screen reads them; running the service again with a new start id
		// fetches the counts anew, and only the comments badge clears.
		Robolectric.buildActivity(MessageCommentAtMeActivity.class, intent).setup();
		pass(1000);
		Robolectric.buildService(UpdateNotifyService.class).create().startCommand(0, 2);
		pass(1000);
		talks.onResume();
		assertEquals("", badge(list, 1));
		assertEquals("1", badge(list, 2));
	}

	@Test
	public void strangerTalksAskToLogInWhenLoggedOut() throws Exception {
		// deleteAccount logs out before the screen is built, so it shows the prompt in place of
		// the list.
		Session.getSharedSession().deleteAccount();
		TalkStrangerListActivity strangers = Robolectric.buildActivity(TalkStrangerListActivity.class).setup().get();
		assertEquals(View.VISIBLE, strangers.findViewById(R.id.tv_no_login).getVisibility());
		assertEquals(View.GONE, strangers.findViewById(R.id.public_items_listview).getVisibility());
		// a tap on the prompt opens the sign-in
		strangers.findViewById(R.id.tv_no_login).performClick();
		assertEquals(LoginByPhoneActivity.class.getName(), shadowOf(strangers).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void commentsOnMyWorksMentionsAndFriends() throws Exception {
		Intent intent = new Intent(app, MessageCommentAtMeActivity.class).putExtra("weibo", WeiBoList.WeiBoListType.CommentMe);
		MessageCommentAtMeActivity comments = Robolectric.buildActivity(MessageCommentAtMeActivity.class, intent).setup().get();
		pass(1500);
		// dump turns the window's shown texts into [text] pieces in layout order, so the pattern
		// checks order as well as content.
		String shown = dump(comments.getWindow().getDecorView());
		// newest first, each above my work that it answers: 小麦's, then 阿波's
		assertTrue(shown, shown.matches(".*\\[小麦\\].*\\[@晴天小唱 这首我也爱唱\\]\\[晴天小唱\\].*\\[阿波\\].*\\[唱得真好\\]\\[晴天小唱\\].*"));

		intent = new Intent(app, MessageCommentAtMeActivity.class).putExtra("weibo", WeiBoList.WeiBoListType.AtMe);
		MessageCommentAtMeActivity atMe = Robolectric.buildActivity(MessageCommentAtMeActivity.class, intent).setup().get();
		pass(1500);
		shown = dump(atMe.getWindow().getDecorView());
		// The mentions screen shows 小麦's mention but not 阿波's plain comment.
		assertTrue(shown, shown.contains("[@晴天小唱 这首我也爱唱]"));
		assertFalse(shown, shown.contains("[唱得真好]"));

		UserList friends = new UserList(UserList.UserListType.FRIENDS);
		friends.mTitle = "我的好友";
		// A FRIENDS list with a title, and issms set, opens the users screen that starts a chat on
		// a tap.
		intent = new Intent(app, SimpleUserListActivity.class).putExtra("user_list", friends).putExtra("issms", true);
		SimpleUserListActivity users = Robolectric.buildActivity(SimpleUserListActivity.class, intent).setup().get();
		pass(1500);
		// 阿波 and I follow each other; 小麦 and I do not
		shown = dump(users.getWindow().getDecorView());
		assertTrue(shown, shown.contains("[阿波]"));
		assertFalse(shown, shown.contains("[小麦]"));
		ListView list = (ListView) users.findViewById(R.id.firends_listview);
		// The first child is 阿波's row; the tap must start a MessageActivity with his talk.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent chat = shadowOf(users).getNextStartedActivity();
		assertEquals(MessageActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("10002", ((Talk) chat.getSerializableExtra("talk")).getId());
	}

	private static String dump(View v) {
		StringBuilder sb = new StringBuilder();
		// Only TextViews that are shown, their whole parent chain included, and that have text add
		// a piece; EditText counts too, being a TextView.
		if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
			sb.append('[').append(((TextView) v).getText()).append(']');
		}
		if (v instanceof ViewGroup) {
			// Children are visited in index order, so the pieces follow the layout's order.
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				sb.append(dump(((ViewGroup) v).getChildAt(i)));
			}
		}
		return sb.toString();
	}
}
