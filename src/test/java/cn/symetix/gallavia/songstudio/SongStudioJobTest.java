/*
 * Robolectric tests of song search, accompaniment download and deletion, a download that fails,
 * song and invite pages, and the record dialog's mic buttons. Screens are read through their
 * adapters: rows asks each adapter for a fresh view per position, and shown, row, rowView and
 * downloadedRow turn those views into "name button-text" strings or pick one row out. Downloads
 * and requests finish on other threads in real time, so settle alternates idling the main looper
 * with real sleeps. The polling loops call it in 50 ms steps, up to 100 times, until the expected
 * state appears. Because row views are built anew on every read, their texts follow the adapter's
 * data at that moment.
 */
package cn.symetix.gallavia.songstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.JobTests.signIn;

import java.io.File;
import java.io.FileOutputStream;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import cn.symetix.gallavia.accompany.SimpleAccompanyActivity;
import cn.symetix.gallavia.login.LoginByPhoneActivity;
import cn.symetix.gallavia.room.test.SimpleLiveRoomActivity;
import cn.symetix.gallavia.ui.SendMessageActivity;
import cn.symetix.gallavia.utils.DialogUtil;
import cn.symetix.gonghui.R;

import com.garretra.kshare.Session;

import com.garretra.kshare.requestobjs.Channel;
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.requestobjs.Song;
import com.garretra.kshare.widget.PullToRefreshBase;

import standin.Placeholders;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class SongStudioJobTest {

	@Before
	public void setUp() {
		StandIns.start();
		// accompaniments are kept on the phone's shared storage
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The storage root is created as a folder, since setting the mounted state alone puts
		// nothing on disk for files to be written under.
		Environment.getExternalStorageDirectory().mkdirs();
	}

	@After
	public void tearDown() throws Exception {
		// requests still on their way end before the servers go (the app's request objects are
		// shared by the next test in this JVM)
		settle(1000);
		StandIns.stop();
	}

	/** Search a singer, download one of the songs, find it in the downloaded page and delete it. */
	@Test
	public void searchesDownloadsListsAndDeletesASong() throws Exception {
		Activity search = Robolectric.buildActivity(SearchSongActivity.class).setup().get();
		// typed on when the first text's answer has come but is not yet handed on: only the last
		// text's songs are listed
		((EditText) search.findViewById(R.id.search_edit_text)).setText("没有伴奏");
		// A real sleep, not settle: the first search's answer can arrive on its thread while the
		// main looper, not idled, has not run its handoff; the assertions then check that only the
		// second text's results are listed.
		Thread.sleep(1000);
		((EditText) search.findViewById(R.id.search_edit_text)).setText("阿波");
		settleUntil(search, "夜里的灯");
		// Exactly two song rows are expected; on failure the message lists the rows shown.
		assertEquals(shown(search).toString(), 2, shown(search).size());
		assertEquals("夜里的灯 " + search.getString(R.string.begin_down), row(search, "夜里的灯"));
		assertTrue(row(search, "没有伴奏的歌") != null);
		View singer = rows(search, R.id.listview_search_result_singer).get(0);
		assertEquals("阿波", ((TextView) singer.findViewById(R.id.search_singer_name)).getText().toString());

		button(search, "夜里的灯").performClick();
		// Polls in 50 ms steps, about 5 seconds at most, until song 3002 is marked downloaded; the
		// loop ends quietly, and the assertions after it then fail.
		for (int i = 0; i < 100 && !Song.isDownloaded("3002"); i++) {
			settle(50);
		}
		assertEquals("夜里的灯 " + search.getString(R.string.singing), row(search, "夜里的灯"));
		File file = new File(Channel.getDownloadSong("3002").fileURL);
		assertTrue(file.length() > 44);

		// the song tab's downloaded page lists it; a long press and OK delete it
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// executePendingTransactions runs the commit at once, so the fragment's views exist before
		// the click on the next line.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new SongStudioFragment()).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		host.findViewById(R.id.head_weibo_btn_middle).performClick();
		for (int i = 0; i < 100 && !shown(host).contains("夜里的灯 " + host.getString(R.string.singing)); i++) {
			settle(50);
		}
		assertTrue(shown(host).toString(), shown(host).contains("夜里的灯 " + host.getString(R.string.singing)));
		// downloadedRow is used because the same title can appear on several pages; only the row
		// whose button reads singing is long-pressed.
		downloadedRow(host, "夜里的灯").findViewById(R.id.song_item_layout).performLongClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(300);
		assertFalse(file.exists());
		// the song tab's hot list still offers it for download
		assertFalse(shown(host).toString(), shown(host).contains("夜里的灯 " + host.getString(R.string.singing)));
	}

	/** The stand-in has no accompaniment for 3004: the download stops with the network message. */
	@Test
	public void aSongWithoutAccompanimentIsPausedWithTheNetworkMessage() throws Exception {
		ActivityController<SearchSongActivity> screen = Robolectric.buildActivity(SearchSongActivity.class).setup();
		Activity search = screen.get();
		((EditText) search.findViewById(R.id.search_edit_text)).setText("没有伴奏");
		settleUntil(search, "没有伴奏的歌");
		button(search, "没有伴奏的歌").performClick();
		for (int i = 0; i < 100 && !Song.isDownloadPaused("3004"); i++) {
			settle(50);
		}
		assertEquals("网络访问超时", ShadowToast.getTextOfLatestToast());
		assertEquals("没有伴奏的歌 " + search.getString(R.string.pause_down), row(search, "没有伴奏的歌"));
		assertFalse(new File(Channel.getDownloadSong("3004").fileURL).exists());

		// tapped again and the screen left at once: when the download stops, its list stops redrawing for it
		List<View> lists = new ArrayList<View>();
		find(search.getWindow().getDecorView(), R.id.public_items_listview, lists);
		button(search, "没有伴奏的歌").performClick();
		// The second tap restarts the download at once, before the screen is torn down.
		assertTrue(Song.isDownLoading("3004"));
		screen.pause().stop().destroy();
		for (int i = 0; i < 100 && !Song.isDownloadPaused("3004"); i++) {
			settle(50);
		}
		// One more second passes after the pause so any late redraw would already have run.
		settle(1000);
		for (View list : lists) {
			Adapter adapter = ((AdapterView<?>) ((PullToRefreshBase<?>) list).getRefreshableView()).getAdapter();
			// A list with headers or footers wraps its adapter in a HeaderViewListAdapter; the
			// wrapped adapter is the one whose mTimer must be null once the download has stopped.
			if (adapter instanceof HeaderViewListAdapter) {
				adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
			}
			assertNull(String.valueOf(adapter), ReflectionHelpers.getField(adapter, "mTimer"));
		}
	}

	/** An empty box asks nothing; a key nothing matches says so. */
	@Test
	public void anEmptySearchAsksNothingAndAMissSaysSo() throws Exception {
		Activity search = Robolectric.buildActivity(SearchSongActivity.class).setup().get();
		// The search button with an empty box must send no request: no line of the API log may
		// contain search.php.
		search.findViewById(R.id.search_btn).performClick();
		settle(300);
		for (String line : StandIns.apiLog()) {
			assertFalse(line, line.contains("search.php"));
		}
		((EditText) search.findViewById(R.id.search_edit_text)).setText("xyz");
		for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
			settle(50);
		}
		assertEquals("什么也没有搜到", ShadowToast.getTextOfLatestToast());
	}

	/** A song's page lists its works; an invite's, the choruses sung to it, one just uploaded among them. */
	@Test
	public void aSongsPageListsItsWorksAndAnInvitesItsChoruses() throws Exception {
		Song song = new Song();
		song.uid = "3003";
		song.bzid = "3003";
		assertEquals("[和阿波合唱小小的船, 邀请合唱：小小的船，一起来唱, 视频版]", works(song).toString());
		// Marked as an invite with uid "3003_20006" and fcid 20006, the same song's page lists
		// only the one chorus instead of three works.
		song.uid = "3003_20006";
		song.is_invite = true;
		song.fcid = "20006";
		assertEquals("[和阿波合唱小小的船]", works(song).toString());

		// a chorus take sung to it (as the record dialog makes it) goes up and is listed there too
		signIn("10001", "qingtian", "晴天小唱", "standin-token-10001");
		Song take = (Song) song.clone();
		// The clone takes its own uuid as uid and is flagged as a chorus rather than an invite
		// before its file is written.
		take.uid = take.uuid;
		take.is_invite = false;
		take.is_hechang = true;
		take.fileURL = new File(Environment.getExternalStorageDirectory(), "take.wav").getPath();
		FileOutputStream out = new FileOutputStream(take.fileURL);
		out.write(Placeholders.wav(2, "take").data);
		out.close();
		Intent send = new Intent(RuntimeEnvironment.getApplication(), SendMessageActivity.class);
		Activity s = Robolectric.buildActivity(SendMessageActivity.class, send.putExtra("song", (Parcelable) take)).setup().get();
		((EditText) s.findViewById(R.id.sendmessage_edittext_edit)).setText("我也和阿波合唱");
		s.findViewById(R.id.head_right).performClick();
		// After 3000 ms the invite's page must list the new text first, ahead of the earlier
		// chorus.
		settle(3000);
		assertEquals("[我也和阿波合唱, 和阿波合唱小小的船]", works(song).toString());
	}

	private static List<String> works(Song song) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SimpleAccompanyActivity.class);
		Activity page = Robolectric.buildActivity(SimpleAccompanyActivity.class, intent.putExtra("song", (Parcelable) song)).setup().get();
		// Rows without a weibo_content view are skipped, so only works are collected, in list
		// order.
		settle(1500);
		List<String> out = new ArrayList<String>();
		for (View row : rows(page, R.id.public_items_listview)) {
			TextView content = (TextView) row.findViewById(R.id.weibo_content);
			if (content != null) {
				out.add(content.getText().toString());
			}
		}
		return out;
	}

	/** A downloaded song's video on the mic opens a room that allows video, the song queued; not once its file is gone,
	 *  nor signed out. */
	@Test
	public void aDownloadedSongGoesOnTheMicOfARandomRoom() throws Exception {
		signIn("10001", "qingtian", "晴天小唱", "standin-token-10001");
		Activity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Song song = new Song();
		song.uid = "3002";
		song.bzid = "3002";
		song.fileURL = new File(host.getCacheDir(), "3002").getPath();
		FileOutputStream out = new FileOutputStream(song.fileURL);
		out.write(Placeholders.wav(2, "3002").data);
		out.close();
		// The record dialog is built with true and its video-on-mic button pressed; the started
		// intent must carry room 1002, song 3002 and media "video".
		DialogUtil.showRecordDialog(song, host, true).findViewById(R.id.btn_video_on_mic).performClick();
		settle(1500);
		Intent room = shadowOf(host).getNextStartedActivity();
		assertEquals("1002", ((Room) room.getSerializableExtra(SimpleLiveRoomActivity.ROOM)).rid);
		assertEquals("3002", ((Song) room.getSerializableExtra("song")).uid);
		assertEquals("video", room.getStringExtra("mMedia"));

		new File(song.fileURL).delete();
		// With the file deleted, the audio-on-mic button shows the song_delete_for_error toast.
		DialogUtil.showRecordDialog(song, host, true).findViewById(R.id.btn_audio_on_mic).performClick();
		assertEquals(host.getString(R.string.song_delete_for_error), ShadowToast.getTextOfLatestToast());
		Session.getSharedSession().deleteAccount();
		// Once signed out, the same button opens LoginByPhoneActivity.
		DialogUtil.showRecordDialog(song, host, true).findViewById(R.id.btn_audio_on_mic).performClick();
		assertEquals(LoginByPhoneActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
	}

	// ------------------------------------------------------------------ the screen

	private static void settle(long ms) throws InterruptedException {
		// The body runs at least once, even for ms of 0. Each turn idles the main looper for 10 ms
		// of its clock so posted callbacks run, then sleeps 10 ms of real time so other threads
		// progress, until the wall clock passes now + ms.
		long end = System.currentTimeMillis() + ms;
		do {
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
	}

	private static void settleUntil(Activity a, String name) throws InterruptedException {
		// Up to 100 waits of 50 ms, about 5 seconds; returns without error when the row never
		// appears.
		for (int i = 0; i < 100 && rowView(a, name) == null; i++) {
			settle(50);
		}
	}

	/** The rows of the screen's lists with this id (each page's), as their adapters give them. */
	private static List<View> rows(Activity a, int id) {
		List<View> lists = new ArrayList<View>();
		find(a.getWindow().getDecorView(), id, lists);
		List<View> rows = new ArrayList<View>();
		for (View view : lists) {
			// Pull-to-refresh views are unwrapped to their inner AdapterView; other matching views
			// are cast as they are.
			AdapterView<?> list = (AdapterView<?>) (view instanceof PullToRefreshBase
					? ((PullToRefreshBase<?>) view).getRefreshableView() : view);
			Adapter adapter = list.getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				// getView with a null convertView builds a new row for each position, so rows off
				// screen are included; a list with no adapter adds none.
				rows.add(adapter.getView(i, null, list));
			}
		}
		return rows;
	}

	private static void find(View view, int id, List<View> into) {
		// A matching view is added and not searched further; only views that do not match are
		// descended into.
		if (view.getId() == id) {
			into.add(view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				find(((ViewGroup) view).getChildAt(i), id, into);
			}
		}
	}

	private static View rowView(Activity a, String name) {
		for (View row : rows(a, R.id.public_items_listview)) {
			TextView title = (TextView) row.findViewById(R.id.song_item_name);
			// Rows without song_item_name are skipped; the first row whose title equals name is
			// returned.
			if (title != null && name.equals(title.getText().toString())) {
				return row;
			}
		}
		return null;
	}

	/** "name button-text" of each song row on the screen. */
	private static List<String> shown(Activity a) {
		List<String> out = new ArrayList<String>();
		for (View row : rows(a, R.id.public_items_listview)) {
			TextView title = (TextView) row.findViewById(R.id.song_item_name);
			if (title != null) {
				// Any row with a title is taken to have a song_item_btn too.
				out.add(title.getText() + " " + ((TextView) row.findViewById(R.id.song_item_btn)).getText());
			}
		}
		return out;
	}

	/** The song's row that shows it downloaded. */
	private static View downloadedRow(Activity a, String name) {
		for (View row : rows(a, R.id.public_items_listview)) {
			TextView title = (TextView) row.findViewById(R.id.song_item_name);
			TextView button = (TextView) row.findViewById(R.id.song_item_btn);
			if (title != null && name.equals(title.getText().toString())
					&& a.getString(R.string.singing).equals(button.getText().toString())) {
				return row;
			}
		}
		return null;
	}

	/** "name button-text" of the song's row, or null when it is not listed. */
	private static String row(Activity a, String name) {
		View row = rowView(a, name);
		return row == null ? null : name + " " + ((TextView) row.findViewById(R.id.song_item_btn)).getText();
	}

	private static View button(Activity a, String name) {
		// Throws NullPointerException when no row has this name.
		return rowView(a, name).findViewById(R.id.song_item_btn);
	}
}
