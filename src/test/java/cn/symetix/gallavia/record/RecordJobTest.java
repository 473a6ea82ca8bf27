/*
 * Robolectric tests that drive the song-recording screens end to end. Each test writes a song's
 * accompaniment as a WAV file, opens the recording activity with that song, and advances real time
 * and the main looper together with pass while it checks the lyric, the clock, fragments, dialogs,
 * toasts and served requests. setUp installs a media info provider, so the shadowed MediaPlayer
 * reports each WAV's real length and playback runs that long. The first test runs one flow in
 * order (record, finish, upload while signed out, save with an effect, signed-in upload with a
 * cover, playback from the works list), and each step relies on the state the step before it left.
 */
package cn.symetix.gallavia.record;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garretra.kshare.Session;
import com.garretra.kshare.requestobjs.Channel;
import com.garretra.kshare.requestobjs.Song;
import com.garretra.kshare.requestobjs.WeiBo;
import com.garretra.kshare.utils.CommonUtil;
import com.garretra.kshare.utils.ImageUtil;
import com.garretra.kshare.widget.KalaOKLyricView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import cn.symetix.gallavia.login.LoginByPhoneActivity;
import cn.symetix.gallavia.main.MainTabHostActivity;
import cn.symetix.gallavia.ui.SendMessageActivity;
import cn.symetix.gonghui.R;
import standin.Placeholders;
import standin.StandIns;
import start.HostShadows;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static start.JobTests.onPhone;
import static start.JobTests.onSamePhone;
import static start.JobTests.served;
import static start.JobTests.signIn;

@RunWith(RobolectricTestRunner.class)
public class RecordJobTest {

	/**
	 * The application context used to build every intent in this class.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Paired with StandIns.stop in tearDown, so each test starts and ends it once.
		StandIns.start();
		// Runs before any test writes under the directories that CommonUtil hands out.
		CommonUtil.initKsharePath();
		// the device plays a local WAV for its length, read from its header
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				try {
					// The shadow's DataSource keeps the path in a private field named dataSource,
					// so it is read by reflection. A source that is not a readable file throws,
					// and the catch returns null.
					RandomAccessFile f = new RandomAccessFile((String) ReflectionHelpers.getField(source, "dataSource"), "r");
					// The canonical 44-byte WAV header holds the byte rate at offset 28 and the
					// data chunk's size at offset 40, both little-endian. RandomAccessFile.readInt
					// reads big-endian, hence reverseBytes.
					f.seek(28);
					int byteRate = Integer.reverseBytes(f.readInt());
					f.seek(40);
					int length = Integer.reverseBytes(f.readInt());
					f.close();
					// Duration in ms is data bytes * 1000 / byte rate, computed in long so large
					// files don't overflow. For example, 705600 bytes at 88200 bytes/s gives 8000
					// ms. A byte rate of zero throws ArithmeticException, which the catch turns
					// into null.
					return new ShadowMediaPlayer.MediaInfo((int) (length * 1000L / byteRate), 0);
				} catch (Exception e) {
					return null;
				}
			}
		});
	}

	@After
	public void tearDown() {
		StandIns.stop();
	}

	/**
	 * Every 50 ms of wall-clock time it runs the main-looper tasks due in the next 50 ms and then
	 * sleeps, so background threads and the UI both move on by about ms. A value of zero or less
	 * returns at once.
	 */
	private static void pass(long ms) throws Exception {
		long end = System.nanoTime() + ms * 1000000L;
		while (System.nanoTime() < end) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			Thread.sleep(50);
		}
	}

	/** A downloaded song as the song studio leaves it: its accompaniment on disk, its lyric's address. */
	private static Song downloaded(String id, String name, int seconds) throws Exception {
		Song song = new Song();
		song.uid = id;
		song.bzid = id;
		song.name = name;
		// The path is the songs directory plus the id, so tests that reuse an id write to the same
		// file.
		song.fileURL = CommonUtil.getSongsDir() + id;
		song.lyric_path = "http://lyric.singbox.example/kg/php/getlrcx.php?id=" + id;
		// The accompaniment is a WAV of the given length, so the media info provider in setUp
		// reports that many seconds.
		write(new File(song.fileURL), Placeholders.wav(seconds, id).data);
		return song;
	}

	private static void write(File f, byte[] data) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
	}

	/** What a path or address holds. */
	private static byte[] read(String where) throws Exception {
		// Strings that start with http are opened as URLs and anything else as a local file.
		// readAllBytes needs Java 9 or later.
		InputStream in = where.startsWith("http") ? new URL(where).openStream() : new FileInputStream(where);
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	private RecordFragmentActivity record(Song song) {
		Intent intent = new Intent(app, RecordFragmentActivity.class);
		intent.putExtra("song", (Serializable) song);
		// setup runs create, start and resume, so the recording screen's countdown has already
		// begun when this returns.
		return Robolectric.buildActivity(RecordFragmentActivity.class, intent).setup().get();
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	@Config(shadows = { HostShadows.RealTabHost.class, HostShadows.RealTabSpec.class })
	public void recordsSavesUploadsAndHearsASong() throws Exception {
		// on the phone, over the Songs page: three seconds of countdown, then the song plays with its lyric and the clock runs
		onPhone(new Intent(app, MainTabHostActivity.class), "tap tabText 3");
		// The song is passed as Serializable, which is how the recording and compose screens read
		// it.
		Intent intent = new Intent(app, RecordFragmentActivity.class);
		intent.putExtra("song", (Serializable) downloaded("3001", "晴天的歌", 8));
		RecordFragmentActivity a = (RecordFragmentActivity) onSamePhone(intent, "wait 6");
		assertEquals("晴天的歌", text(a, R.id.head_title));
		KalaOKLyricView lyric = (KalaOKLyricView) a.findViewById(R.id.recordmusic_lyricsview_lyric);
		assertEquals(View.VISIBLE, lyric.getVisibility());
		// An empty error on the lyric view goes with the check below that its current sentence is
		// one of the song's three lines.
		assertEquals("", lyric.error);
		assertTrue(Arrays.asList("清晨的风吹过窗", "阳光落在肩上", "我们一起唱").contains(
				ReflectionHelpers.getField(lyric, "mCurrentSentenceContent")));
		assertNotEquals("00:00", text(a, R.id.record_time_escaped_text));

		// Finishing asks for confirmation. button1 is the dialog's positive button, and after it
		// the make fragment takes the recording fragment's place.
		onSamePhone(null, "tap record_btn_finish", "tap button1", "wait 3");
		assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.hot_frag) instanceof RecordMakeFragment);

		// upload while signed out: the sign-in screen opens instead
		Session.getSharedSession().updateAccount();
		// Deletes and reloads the account until it is anonymous, bounded at five tries so that an
		// account that never becomes anonymous fails the assertion below instead of looping.
		for (int i = 0; i < 5 && !Session.getCurrentAccount().isAnonymous(); i++) {
			Session.getSharedSession().deleteAccount();
			Session.getSharedSession().updateAccount();
		}
		assertTrue(onSamePhone(null, "tap record_btn_upload") instanceof LoginByPhoneActivity);

		// saved with an effect (mixed in the studio's thread), the screen ends its process and the Songs page shows the Works
		Activity shown = onSamePhone(null, "back", "tap head_right", "tap type_small_house", "tap tonging_btn_finish",
				"tap record_btn_save", "wait 3");
		// back leaves the sign-in screen. The taps then pick an effect and save, after which the
		// recording activity must be finishing and the tab host must be in front with the works
		// tab checked.
		assertTrue(a.isFinishing());
		assertTrue(String.valueOf(shown), shown instanceof MainTabHostActivity);
		assertTrue(((RadioButton) shown.findViewById(R.id.head_weibo_btn_right)).isChecked());
		// The take that was just saved is expected first among the upload songs.
		Song saved = Channel.getUploadSongs().get(0);
		assertEquals("晴天的歌", saved.name);
		assertTrue(new File(saved.fileURL).length() > 0);
		assertTrue(saved.fileURL.startsWith(CommonUtil.getRecordSongDir()));

		// signed in, the saved work goes up from the compose screen, in slices, with a cover
		signIn("10001", "", "", "standin-token-10001");
		File cover = new File(CommonUtil.getKshareRootPath(), "cover.png");
		// A 96x96 PNG written to the root path serves as the cover that is uploaded with the work.
		write(cover, Placeholders.png(0xC03030, 96, 96));
		saved.uploadCoverImg = cover.getPath();
		Intent send = new Intent(app, SendMessageActivity.class);
		send.putExtra("song", (Serializable) saved);
		SendMessageActivity s = Robolectric.buildActivity(SendMessageActivity.class, send).setup().get();
		((TextView) s.findViewById(R.id.sendmessage_edittext_edit)).setText("我的晴天");
		s.findViewById(R.id.head_right).performClick();
		// Three real seconds let the sliced upload finish before the latest toast is read.
		pass(3000);
		assertEquals(app.getString(R.string.upload_ok), ShadowToast.getTextOfLatestToast());
		// the work that the upload's answer names: it plays the take that was sent, and the cover is its own
		WeiBo work = s.uploadSong.mWeiBo;
		// The work in the upload's answer must have the same tid as the upload.
		assertEquals(s.uploadSong.tid, work.tid);
		assertEquals("我的晴天", work.content);
		// The audio served at the work's address must equal the saved file byte for byte.
		assertArrayEquals(read(saved.fileURL), read(work.getSongURL()));
		// The served cover must equal exactly what ImageUtil makes from the same file with the
		// same arguments, so any change to those arguments on the sending side has to be matched
		// here.
		assertArrayEquals(ImageUtil.getResizedImageData(app, Uri.fromFile(cover), 70, 600, 600), read(work.getCoverImageUrl()));

		// and it is heard back from the works list
		Intent enjoy = new Intent(app, EnjoyOwnWorksActivity.class);
		// EnjoyOwnWorksActivity reads the song as Parcelable while the other screens read it as
		// Serializable, so Song must implement both.
		enjoy.putExtra("song", (android.os.Parcelable) saved);
		EnjoyOwnWorksActivity e = Robolectric.buildActivity(EnjoyOwnWorksActivity.class, enjoy).setup().get();
		pass(2500);
		assertEquals("晴天的歌", text(e, R.id.head_title));
		assertNotEquals("00:00", text(e, R.id.record_time_escaped_text));
		// heard again, its cover, now in memory, is shown at once
		EnjoyOwnWorksActivity again = Robolectric.buildActivity(EnjoyOwnWorksActivity.class, enjoy).setup().get();
		// A second instance has no pass after setup, so this holds only if the first playback left
		// the cover in memory.
		assertTrue(again.findViewById(R.id.record_bg_face).getBackground() instanceof android.graphics.drawable.BitmapDrawable);
	}

	@Test
	public void theFeedbackMenuReportsTheSongAndTheRecordingIsLogged() throws Exception {
		RecordFragmentActivity a = record(downloaded("3002", "夜里的灯", 8));
		pass(1000);
		// Tapping the title opens a dialog whose content view's first child is the menu list.
		a.findViewById(R.id.head_title_linearLayout).performClick();
		// the menu: 反馈伴奏质量, 反馈歌词错误, 反馈歌词错拍
		ListView menu = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().getWindow().getDecorView()
				.findViewById(android.R.id.content)).getChildAt(0);
		// Position 2 is the third item, the lyric timing report, which reaches the server as
		// feedback_lyrc_unalign.
		menu.performItemClick(null, 2, 2);
		pass(1000);
		assertEquals("感谢反馈", ShadowToast.getTextOfLatestToast());
		assertEquals(1, served("feedback_lyrc_unalign 200"));
		// the screen's "record" event went to the log address
		assertEquals(1, served("log.php -> upload_log 200"));
	}

	@Test
	public void theRecordingScreenGoesToTheBackgroundTwice() throws Exception {
		// recording, then Home, back to the app and Home again: each stop lets go of the headset receiver
		Intent intent = new Intent(app, RecordFragmentActivity.class);
		intent.putExtra("song", (Serializable) downloaded("3002", "夜里的灯", 8));
		// The controller is kept so the test can drive the lifecycle by hand.
		ActivityController<RecordFragmentActivity> c = Robolectric.buildActivity(RecordFragmentActivity.class, intent).setup();
		pass(4000);
		// This is the second trip to the background. The test has no assertions and passes as long
		// as no lifecycle call throws.
		c.pause().stop().restart().start().resume();
		pass(500);
		c.pause().stop();
	}

	@Test
	public void finishDoesNothingBeforeTheRecordingStarts() throws Exception {
		RecordFragmentActivity a = record(downloaded("3002", "夜里的灯", 8));
		// Records how many dialogs were already shown, so the check below sees only dialogs the
		// tap opens.
		int dialogs = ShadowDialog.getShownDialogs().size();
		// during the countdown: no "finish now?" question, the screen stays
		a.findViewById(R.id.record_btn_finish).performClick();
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		// The recording fragment is still in place, so the tap neither asked nor moved on.
		assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.hot_frag) instanceof RecordMusicFragment);
	}
}
