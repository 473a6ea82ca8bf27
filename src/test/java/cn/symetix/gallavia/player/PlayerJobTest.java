/*
 * Plays, comments on and gives gifts to works taken from the hot list, under Robolectric against
 * the StandIns services. setUp mounts shared storage and installs a media info provider that opens
 * each data source's address and sizes the media from its WAV header, so the player gets a
 * duration. listed(tid) fetches the hot list and returns the chosen work, which each test passes
 * as the weibo extra to the player, comments or gift screen. settle moves time on: it starts
 * PlayerService by hand for each start request and steps the main looper, so the tests wait
 * through it.
 */
package cn.symetix.gallavia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.symetix.gallavia.room.gift.PlayGiftActivity;
import cn.symetix.gallavia.room.gift.RecentConsumerFragment;
import cn.symetix.gonghui.R;

import com.garretra.kshare.Session;
import com.garretra.kshare.lyric.LyricManager;
import com.garretra.kshare.lyric.Sentence;
import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.requestobjs.WeiBo;
import com.garretra.kshare.requestobjs.WeiBoList;
import com.garretra.kshare.widget.PullToRefreshListView;

import standin.StandIns;

/**
 * The player job: a work from the hot list plays with its lyric, its comments take a new one (not
 * an empty one), and a gift is paid with the coins the account has, or refused when they are too few.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerJobTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Created on the first PlayerService start that settle sees and reused for later starts.
	 */
	private PlayerService service;

	@Before
	public void setUp() {
		StandIns.start();
		// the phone: shared storage mounted (the lyric cache is kept there), and a media player
		// that plays what the address serves: a WAV, as long as its header says
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The directory is made so the lyric cache has somewhere to write.
		Environment.getExternalStorageDirectory().mkdirs();
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				try {
					// The data source is read by reflection; its dataSource field holds the
					// address the player was given.
					InputStream in = new URL((String) ReflectionHelpers.getField(source, "dataSource")).openStream();
					byte[] head = new byte[44];
					int n = 0;
					// Reads until the 44 header bytes are in or the stream ends; a stream that
					// ends early leaves n below 44.
					for (int r = 0; n < head.length && r >= 0; n += r) {
						r = in.read(head, n, head.length - n);
					}
					in.close();
					ByteBuffer b = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
					if (n < head.length || b.getInt(0) != 0x46464952) { // "RIFF"
						return null;
					}
					// In the canonical WAV header the int at 28 is the byte rate and the int at 40
					// the data size, so the duration is size * 1000 / rate in ms: 128000 bytes at
					// 16000 bytes a second give 8000 ms, shown as 00:08. The long product keeps
					// large sizes from overflowing before the division; 100 is the preparation
					// delay.
					return new ShadowMediaPlayer.MediaInfo((int) (b.getInt(40) * 1000L / b.getInt(28)), 100);
				} catch (Exception e) {
					// A failure to open or read gives null, as does a header that isn't RIFF.
					return null;
				}
			}
		});
	}

	@After
	public void tearDown() {
		StandIns.stop();
	}

	@Test
	public void aWorkFromTheHotListPlaysWithItsLyric() throws Exception {
		WeiBo work = listed("20001");
		Activity player = Robolectric.buildActivity(PlayerActivity.class,
				new Intent(app, PlayerActivity.class).putExtra("weibo", work)).setup().get();
		// 3000 ms lets the work, the player service and the lyric load and the song start.
		settle(3000);

		assertEquals("晴天的歌", text(player, R.id.head_title));
		assertEquals("00:08", text(player, R.id.player_tv_all_time));
		assertNotEquals("the song plays on", "00:00", text(player, R.id.player_tv_currenttime));
		assertEquals("收听 120", text(player, R.id.weibo_listen_num));
		List<String> lines = new ArrayList<String>();
		// The lyric is read from LyricManager's current lyric, the one the player loaded.
		for (Sentence s : LyricManager.getInstance().getCurrentLyric().getSentences()) {
			lines.add(s.getContent());
		}
		assertEquals("清晨的风吹过窗", lines.get(0));
		assertEquals(4, lines.size());
		// its super fans: who gave it gifts, the most coins first
		LinearLayout fans = (LinearLayout) player.findViewById(R.id.player_fans_list_layout);
		assertEquals(2, fans.getChildCount());
		assertEquals("阿波", ((TextView) fans.getChildAt(0).findViewById(R.id.player_fans_name)).getText().toString());
		assertEquals("粉丝贡献:  10", ((TextView) fans.getChildAt(0).findViewById(R.id.player_fans_gift_value)).getText().toString());
		assertEquals("小麦", ((TextView) fans.getChildAt(1).findViewById(R.id.player_fans_name)).getText().toString());
	}

	@Test
	public void aCommentIsPostedAndShownButAnEmptyOneIsNot() throws Exception {
		signIn("10001", "standin-token-10001");
		// Signing in first lets the screen post as 10001.
		Activity comments = comments("20002");
		assertEquals("[好听，再来一首]", listed(comments).toString());

		// With the input empty, the click must only show the toast.
		comments.findViewById(R.id.room_message_send_btn).performClick();
		assertEquals("信息不能为空", ShadowToast.getTextOfLatestToast());

		((EditText) comments.findViewById(R.id.room_message_input)).setText("第二次听还是好听");
		comments.findViewById(R.id.room_message_send_btn).performClick();
		// The post goes to the server and back; 3000 ms lets the list reload, newest first.
		settle(3000);
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
		List<String> shown = listed(comments);
		assertEquals("[第二次听还是好听, 好听，再来一首]", shown.toString());
	}

	@Test
	public void anOwnCommentIsDeletedFromTheList() throws Exception {
		signIn("10001", "standin-token-10001");
		Activity comments = comments("20002");
		ListView list = ((PullToRefreshListView) comments.findViewById(R.id.public_items_listview)).getRefreshableView();
		// The first comment after the pull header is tapped, which opens a menu dialog.
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		// the menu: its title, then 删除
		ListView menu = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().getWindow().getDecorView()
				.findViewById(android.R.id.content)).getChildAt(0);
		menu.performItemClick(null, 1, 1);
		settle(2000);
		assertEquals(app.getString(R.string.delete_weibo_ok), ShadowToast.getTextOfLatestToast());
		assertEquals("[]", listed(comments).toString());
		// A fresh comments screen for the same work loads again from the server, so its empty list
		// shows the delete was kept there.
		Activity again = comments("20002");
		assertEquals("[]", listed(again).toString());
	}

	/** The comments screen of the listed work tid, its comments read. */
	private Activity comments(String tid) throws Exception {
		// Each call fetches the hot list again through listed(tid); 1000 ms lets the comments
		// load.
		Activity comments = Robolectric.buildActivity(WeiBoCommentActivity.class,
				new Intent(app, WeiBoCommentActivity.class).putExtra("weibo", listed(tid))).setup().get();
		settle(1000);
		return comments;
	}

	@Test
	public void aWorksGiftTabsListTheGiftsOfThatWorkOnly() throws Exception {
		signIn("10001", "standin-token-10001");
		assertEquals("[小麦, 阿波]", givers(listed("20001"), false).toString());
		// the same after a turn of the phone re-creates the screen and its tabs
		assertEquals("[小麦, 阿波]", givers(listed("20001"), true).toString());
		// her other work has had no gift
		assertEquals("[]", givers(listed("20004"), false).toString());
	}

	/** The names on the gift screen's recent gifts tab for the work, seen again after a turn of the phone if asked. */
	private List<String> givers(WeiBo work, boolean turned) throws Exception {
		ActivityController<PlayGiftActivity> shown = Robolectric.buildActivity(PlayGiftActivity.class,
				new Intent(app, PlayGiftActivity.class).putExtra("weibo", work)).setup();
		FragmentActivity gifts = shown.get();
		// The right head button opens the recent gifts tab, whose list needs 1500 ms to load.
		gifts.findViewById(R.id.head_weibo_btn_right).performClick();
		settle(1500);
		if (turned) {
			// The recreated activity gets the same click and wait before its fragments are read.
			gifts = shown.recreate().get();
			gifts.findViewById(R.id.head_weibo_btn_right).performClick();
			settle(1500);
		}
		List<String> out = new ArrayList<String>();
		// Every RecentConsumerFragment in the manager is read, and rows without gift_item_name are
		// skipped; names from all such fragments are joined, so two of them after the recreate
		// would show as repeated names.
		for (Fragment page : gifts.getSupportFragmentManager().getFragments()) {
			if (page instanceof RecentConsumerFragment) {
				ListView list = ((PullToRefreshListView) page.getView().findViewById(R.id.public_items_listview)).getRefreshableView();
				for (int i = 0; i < list.getAdapter().getCount(); i++) {
					View name = list.getAdapter().getView(i, null, list).findViewById(R.id.gift_item_name);
					if (name != null) {
						out.add(((TextView) name).getText().toString());
					}
				}
			}
		}
		return out;
	}

	@Test
	public void theGiftsAndTheCoinsAreShownAndAGiftIsConfirmedBeforeItIsSent() throws Exception {
		signIn("10001", "standin-token-10001");
		Activity gifts = Robolectric.buildActivity(PlayGiftActivity.class,
				new Intent(app, PlayGiftActivity.class).putExtra("weibo", listed("20002"))).setup().get();
		settle(1000);
		// The account's 100 coins are shown on the gift screen.
		assertEquals("100", text(gifts, R.id.gift_user_gold_num));
		GridView grid = (GridView) gifts.findViewById(R.id.giftGrid);
		assertEquals(3, grid.getAdapter().getCount());

		// Position 2 is the third and last of the three gifts; the tap asks for confirmation in a
		// dialog that names the work's owner and the gift.
		grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
		settle(200);
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认要送给阿波礼物跑车吗？", shadowOf(confirm).getMessage().toString());
	}

	/** What the user signed in with the login screen has: the account and its token. */
	private static void signIn(String uid, String token) {
		// The current account is changed in place and the API gets the same token, so requests
		// made after this go out as uid.
		Account account = Session.getCurrentAccount();
		account.uid = uid;
		account.mToken = token;
		Session.getDefaultAPI().setToken(token, true);
	}

	/** A work as the hot list hands it on to the player. */
	private WeiBo listed(String tid) throws Exception {
		// A HotRecordToday list of 20 is refreshed, with up to 100 settles of 50 ms (5000 ms) for
		// it to fill; a tid not in it fails the test with an AssertionError.
		WeiBoList list = new WeiBoList(WeiBoList.WeiBoListType.HotRecordToday, 20);
		list.refresh();
		for (int i = 0; i < 100 && list.getList().isEmpty(); i++) {
			settle(50);
		}
		for (WeiBo work : list.getList()) {
			if (work.tid.equals(tid)) {
				return work;
			}
		}
		throw new AssertionError("no work " + tid + " in the hot list");
	}

	/** The texts of the comment rows shown. */
	private static List<String> listed(Activity comments) {
		ListView list = ((PullToRefreshListView) comments.findViewById(R.id.public_items_listview)).getRefreshableView();
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh; rows without comment_tv_content are skipped.
			View row = list.getAdapter().getView(i, null, list);
			TextView content = (TextView) row.findViewById(R.id.comment_tv_content);
			if (content != null) {
				out.add(content.getText().toString());
			}
		}
		return out;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Lets ms pass: the main looper runs, the app's threads answer, the started player service runs. */
	private void settle(long ms) throws Exception {
		// Works in 50 ms steps, so settle(1000) runs 20 of them; each step drains the services
		// started so far, then idles the main looper 50 ms and sleeps 20 real ms so the app's
		// threads can answer.
		for (long passed = 0; passed < ms; passed += 50) {
			Intent started;
			// Robolectric only records service starts, so each is taken here; any other service is
			// drained and left unstarted.
			while ((started = shadowOf(app).getNextStartedService()) != null) {
				if (started.getComponent() != null
						&& started.getComponent().getClassName().equals(PlayerService.class.getName())) {
					// One instance is created and reused, so each later start is another
					// onStartCommand on it.
					if (service == null) {
						service = Robolectric.buildService(PlayerService.class, started).create().get();
					}
					service.onStartCommand(started, 0, 1);
				}
			}
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
	}
}
