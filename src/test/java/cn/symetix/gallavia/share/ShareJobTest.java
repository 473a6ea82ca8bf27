package cn.symetix.gallavia.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.JobTests.account;
import static start.JobTests.find;
import static start.JobTests.pass;
import static start.JobTests.served;
import static start.JobTests.shows;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import cn.symetix.gallavia.player.PlayerActivity;
import cn.symetix.gallavia.ui.SendMessageActivity;
import cn.symetix.gonghui.R;
import cn.symetix.gonghui.wxapi.WXEntryActivity;

import com.garretra.kshare.Session;
import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.requestobjs.WeiBo;
import com.garretra.kshare.requestobjs.WeiBoList;
import com.tencent.mm.sdk.modelbase.BaseResp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

/** The share job: the share sheet of a work and a room, the app's own feed, the platforms' stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ShareJobTest {

	private Application app;

	@Before
	public void setUp() {
		StandIns.start();
		app = RuntimeEnvironment.getApplication();
		// signed in, with Sina and Tencent Weibo bound as the login answer gives them
		Account me = account("10001", "qingtian", "晴天小唱", "standin-token-10001");
		me.setAuth_string("{\"sina\":{\"token\":\"sina-standin-10001\",\"uid\":\"5100001\",\"expire_in\":4102444800},"
				+ "\"qq\":{\"token\":\"qqweibo-standin-10001\",\"openid\":\"QQW10001\",\"expire_in\":4102444800}}");
		Session.getSharedSession().addAccount(me, true);
	}

	@After
	public void tearDown() {
		StandIns.stop();
	}

	/** A tap on the view in sight that reads so. */
	private static void tap(View root, String text) {
		// find comes from JobTests and looks up a view by its text; a missing view fails with a
		// message naming the text instead of a null pointer.
		View v = find(root, text);
		assertNotNull("no " + text, v);
		v.performClick();
	}

	private static View window(Activity a) {
		return a.getWindow().getDecorView();
	}

	/**
	 * Loads the first 20 works of today's hot list, waiting up to 100 × 50 ms = 5 s for the list
	 * to fill, and returns the one with this tid.
	 */
	private WeiBo work(String tid) throws Exception {
		WeiBoList list = new WeiBoList(WeiBoList.WeiBoListType.HotRecordToday, 20);
		list.refresh();
		for (int i = 0; i < 100 && list.getList().isEmpty(); i++) {
			pass(50);
		}
		for (WeiBo work : list.getList()) {
			if (work.tid.equals(tid)) {
				return work;
			}
		}
		// Only the first page is searched, so a tid beyond the first 20 works also ends here.
		throw new AssertionError("no work " + tid);
	}

	/** Sends the text and waits for the app's answer (a toast). */
	private static void send(SendMessageActivity send, String text) throws Exception {
		((EditText) send.findViewById(R.id.sendmessage_edittext_edit)).setText(text);
		// The number of toasts shown so far is counted, not the latest text, so a repeated message
		// such as "内容不能为空" still counts as a new answer.
		int toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size();
		send.findViewById(R.id.head_right).performClick();
		// Waits until one more toast appears, at most 100 × 50 ms = 5 s; it returns silently on
		// timeout and the caller's assertion then fails.
		for (int i = 0; i < 100 && shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size() == toasts; i++) {
			pass(50);
		}
	}

	@Test
	public void aWorkSharedToTheAppsFeedShowsInTheFeed() throws Exception {
		int forwards = served("weibo_new_forward 200");
		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class,
				new Intent(app, PlayerActivity.class).putExtra("weibo", work("20005"))).setup().get();
		pass(500);
		player.findViewById(R.id.playmusic_weibo_forward).performClick();
		tap(window(player), "爱唱动态");
		// The same forward intent is kept and used again below to open a second send screen for
		// the same work.
		Intent forward = shadowOf(player).getNextStartedActivity();
		assertEquals(SendMessageActivity.class.getName(), forward.getComponent().getClassName());
		SendMessageActivity a = Robolectric.buildActivity(SendMessageActivity.class, forward).setup().get();
		// The screen is prefilled with the original author and text, the same text the feed later
		// shows as replyTo.
		assertEquals("// @阿波 :晴天的歌男生版",
				((EditText) a.findViewById(R.id.sendmessage_edittext_edit)).getText().toString());
		send(a, "  ");
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		send(a, "男生版也好听");
		assertEquals("发布到爱唱成功", ShadowToast.getTextOfLatestToast());
		// A successful send closes the screen, so a new one is built from the same intent for the
		// second try.
		assertTrue(a.isFinishing());

		// the same work once more: the app refuses a second forward
		a = Robolectric.buildActivity(SendMessageActivity.class, forward).setup().get();
		send(a, "再转一次");
		assertEquals("亲~不要对同一首歌曲多次转发哦", ShadowToast.getTextOfLatestToast());

		// the forward heads the feed (关注): the works of the user and of those followed
		WeiBoList feed = new WeiBoList(WeiBoList.WeiBoListType.MyFriends, 20);
		feed.refresh();
		for (int i = 0; i < 100 && feed.getList().isEmpty(); i++) {
			pass(50);
		}
		assertEquals("男生版也好听", feed.getList().get(0).content);
		assertEquals("晴天的歌男生版", feed.getList().get(0).replyTo.content);
		// Only one served answer with status 200 is added, so the refused second forward is not
		// counted.
		assertEquals(forwards + 1, served("weibo_new_forward 200"));
	}

	@Test
	public void eachPlatformAnswersThroughItsStandInWithTheAppsMessage() throws Exception {
		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class,
				new Intent(app, PlayerActivity.class).putExtra("weibo", work("20001"))).setup().get();
		pass(500);
		// Each pair is a sheet label and the toast expected when the platform's app is not
		// installed; the label doubles as the failure message.
		String[][] answers = { { "微信好友", "请安装微信，再分享" }, { "朋友圈", "请安装微信，再分享" },
				{ "QQ好友", "请安装QQ，再分享" }, { "QQ空间", "请安装QQ，再分享" } };
		for (String[] answer : answers) {
			// The sheet is opened again for every label, since a tap on one entry uses up the
			// sheet that was shown.
			player.findViewById(R.id.playmusic_weibo_forward).performClick();
			tap(window(player), answer[0]);
			pass(200);
			assertEquals(answer[0], answer[1], ShadowToast.getTextOfLatestToast());
		}

		// the forward screen: the bound platforms' tokens are refused, and the app asks to authorize again
		player.findViewById(R.id.playmusic_weibo_forward).performClick();
		tap(window(player), "微博");
		SendMessageActivity a = Robolectric.buildActivity(SendMessageActivity.class,
				shadowOf(player).getNextStartedActivity()).setup().get();
		a.findViewById(R.id.sendmessage_tv_sina).performClick();
		pass(300);
		assertFalse(a.findViewById(R.id.sendmessage_tv_sina).isSelected());
		assertTrue(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
				a.getString(R.string.alert_authorization_sina_title)) != null);

		// a room: no feed of the app in the sheet; the weibo screen with the room's text
		Room room = new Room();
		room.rid = "1002";
		room.name = "阿波的练歌房";
		new OnekeyShare(room, player).show();
		// The room's sheet has no entry for the app's own feed, which the work's sheet above had.
		assertTrue(find(window(player), "爱唱动态") == null);
		tap(window(player), "朋友圈");
		// showedToast checks all toasts shown, not only the latest.
		assertTrue(ShadowToast.showedToast("请安装微信，再邀请"));
		new OnekeyShare(room, player).show();
		tap(window(player), "微博");
		// The current dialog is remembered so the loop below waits for a new one, at most 100 × 50
		// ms.
		android.app.Dialog before = ShadowDialog.getLatestDialog();
		ShareRoomActivity share = Robolectric.buildActivity(ShareRoomActivity.class,
				shadowOf(player).getNextStartedActivity()).setup().get();
		pass(300);
		// the bound Weibo tokens are refused by their stand-ins: the app asks to sign in there again
		for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == before; i++) {
			pass(50);
		}
		assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
				"Sign in to this platform again before you share there."));
		EditText text = (EditText) share.findViewById(R.id.sendmessage_edittext_edit);
		assertTrue(text.getText().toString().contains("阿波的练歌房"));
		text.setText("");
		share.findViewById(R.id.head_right).performClick();
		// Emptying the prefilled room text is refused with a toast, and the screen stays open.
		assertEquals("转发内容不能为空", ShadowToast.getTextOfLatestToast());
		assertFalse(share.isFinishing());
	}

	@Test
	public void wechatsAnswersShowTheAppsMessages() throws Exception {
		int[] codes = { BaseResp.ErrCode.ERR_OK, BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_AUTH_DENIED };
		String[] shown = { "分享到微信成功", "分享到微信被取消", "用户拒绝授权，分享到微信失败" };
		int logged = served("log_sharelog 200");
		for (int i = 0; i < codes.length; i++) {
			// A fresh entry activity for every answer, because each one finishes after showing its
			// message.
			WXEntryActivity wx = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
			// BaseResp is abstract, so an empty anonymous subclass carries each error code to
			// onResp.
			BaseResp resp = new BaseResp() {
			};
			resp.errCode = codes[i];
			wx.onResp(resp);
			pass(500);
			assertEquals(shown[i], ShadowToast.getTextOfLatestToast());
			assertTrue(wx.isFinishing());
		}
		// only the share that was sent is logged
		assertEquals(logged + 1, served("log_sharelog 200"));
	}
}
