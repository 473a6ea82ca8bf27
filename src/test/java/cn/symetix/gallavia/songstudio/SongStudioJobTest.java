package cn.symetix.gallavia.songstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import cn.symetix.gonghui.R;

import com.garretra.kshare.requestobjs.Channel;
import com.garretra.kshare.requestobjs.Song;
import com.garretra.kshare.widget.PullToRefreshBase;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class SongStudioJobTest {

	@Before
	public void setUp() {
		StandIns.start();
		// accompaniments are kept on the phone's shared storage
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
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
		((EditText) search.findViewById(R.id.search_edit_text)).setText("阿波");
		settleUntil(search, "夜里的灯");
		assertEquals("夜里的灯 " + search.getString(R.string.begin_down), row(search, "夜里的灯"));
		assertTrue(row(search, "没有伴奏的歌") != null);
		View singer = rows(search, R.id.listview_search_result_singer).get(0);
		assertEquals("阿波", ((TextView) singer.findViewById(R.id.search_singer_name)).getText().toString());

		button(search, "夜里的灯").performClick();
		for (int i = 0; i < 100 && !Song.isDownloaded("3002"); i++) {
			settle(50);
		}
		assertEquals("夜里的灯 " + search.getString(R.string.singing), row(search, "夜里的灯"));
		File file = new File(Channel.getDownloadSong("3002").fileURL);
		assertTrue(file.length() > 44);

		// the song tab's downloaded page lists it; a long press and OK delete it
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new SongStudioFragment()).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		host.findViewById(R.id.head_weibo_btn_middle).performClick();
		for (int i = 0; i < 100 && !shown(host).contains("夜里的灯 " + host.getString(R.string.singing)); i++) {
			settle(50);
		}
		assertTrue(shown(host).toString(), shown(host).contains("夜里的灯 " + host.getString(R.string.singing)));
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
		Activity search = Robolectric.buildActivity(SearchSongActivity.class).setup().get();
		((EditText) search.findViewById(R.id.search_edit_text)).setText("没有伴奏");
		settleUntil(search, "没有伴奏的歌");
		button(search, "没有伴奏的歌").performClick();
		for (int i = 0; i < 100 && !Song.isDownloadPaused("3004"); i++) {
			settle(50);
		}
		assertEquals("网络访问超时", ShadowToast.getTextOfLatestToast());
		assertEquals("没有伴奏的歌 " + search.getString(R.string.pause_down), row(search, "没有伴奏的歌"));
		assertFalse(new File(Channel.getDownloadSong("3004").fileURL).exists());
	}

	/** An empty box asks nothing; a key nothing matches says so. */
	@Test
	public void anEmptySearchAsksNothingAndAMissSaysSo() throws Exception {
		Activity search = Robolectric.buildActivity(SearchSongActivity.class).setup().get();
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

	// ------------------------------------------------------------------ the screen

	private static void settle(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		do {
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
	}

	private static void settleUntil(Activity a, String name) throws InterruptedException {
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
			AdapterView<?> list = (AdapterView<?>) (view instanceof PullToRefreshBase
					? ((PullToRefreshBase<?>) view).getRefreshableView() : view);
			Adapter adapter = list.getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				rows.add(adapter.getView(i, null, list));
			}
		}
		return rows;
	}

	private static void find(View view, int id, List<View> into) {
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
		return rowView(a, name).findViewById(R.id.song_item_btn);
	}
}
