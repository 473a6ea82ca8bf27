/*
 * Robolectric tests of the settings area, all run with a signed-in user, a mounted 1 GB shared
 * storage and an active wifi network set in setUp. Each test builds real activities with
 * Robolectric.buildActivity, works their views by click or by reflection, and lets time go by with
 * pass. It then asserts on view state, toasts, dialogs, started intents, files and the count that
 * served reports. Several settings are checked across two activity instances, so a value must
 * outlive the first instance to be read by the second. The crash test swaps the process-wide
 * default uncaught-exception handler and puts the earlier one back in a finally block.
 */
package cn.symetix.gallavia.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.JobTests.pass;
import static start.JobTests.served;
import static start.JobTests.signIn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.symetix.gallavia.http.netconfig.NetUseConfigSetting;
import cn.symetix.gallavia.ui.SendMessageActivity;
import cn.symetix.gonghui.R;

import com.garretra.kshare.KShareApplication;
import com.garretra.kshare.Session;
import com.garretra.kshare.SettingActivity;
import com.garretra.kshare.requestobjs.UpdateInfo;
import com.garretra.kshare.widget.PullToRefreshBase;
import com.garretra.kshare.widget.PullToRefreshListView;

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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import standin.StandIns;

/** The settings job: push switch, clear cache, video playing, feedback; update check; the crash log. */
@RunWith(RobolectricTestRunner.class)
public class SettingJobTest {

	private Application app;

	@Before
	public void setUp() {
		StandIns.start();
		app = RuntimeEnvironment.getApplication();
		// shared storage mounted, with 1 GB free
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With ShadowStatFs's 4096-byte blocks, 262144 blocks make 1 GiB; the same count is given
		// as total, free and available blocks.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 262144, 262144, 262144);
		// a phone on wifi (its network has a type name)
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		// setActiveNetworkInfo makes this wifi network the one ConnectivityManager reports as
		// active to the app.
		shadowOf(cm).setActiveNetworkInfo(wifi);
		// User 10001 is signed in before any screen is built, so each activity in these tests
		// starts with that session.
		signIn("10001", "qingtian", "", "standin-token-10001");
	}

	@After
	public void tearDown() {
		StandIns.stop();
	}

	/**
	 * The cast fails with ClassCastException if the view is not a CompoundButton, and a missing id
	 * gives a NullPointerException.
	 */
	private static boolean checked(Activity a, int id) {
		return ((CompoundButton) a.findViewById(id)).isChecked();
	}

	private static SettingActivity settings() throws Exception {
		// setup() takes the activity through create, start and resume to visible; pass(1500) then
		// runs before the instance is returned, so callers read the screen after its load.
		SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
		pass(1500);
		return a;
	}

	@Test
	public void settingsKeepThePushSwitchClearTheCacheAndTakeFeedback() throws Exception {
		SettingActivity a = settings();
		// The push switch starts on; clicking its background view, not the switch itself, turns it
		// off.
		assertTrue(checked(a, R.id.setting_tuisong_btn));
		a.findViewById(R.id.setting_tuisong_btn_bg).performClick();
		pass(1500);
		assertFalse(checked(a, R.id.setting_tuisong_btn));
		// read back when the screen opens again
		a = settings();
		assertFalse(checked(a, R.id.setting_tuisong_btn));
		a.findViewById(R.id.setting_tuisong_btn_bg).performClick();
		pass(1500);
		assertTrue(checked(a, R.id.setting_tuisong_btn));

		// a cache of one picture of 1.5 MB
		File cache = new File(Environment.getExternalStorageDirectory(), "kshare/cache/image");
		// The whole kshare/cache tree is emptied first, so the 1,500,000-byte picture is its only
		// content: 1500000 / 1048576 = 1.4305, shown as 1.43M.
		empty(cache.getParentFile());
		cache.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(cache, "face.png"));
		out.write(new byte[1500000]);
		out.close();
		a.findViewById(R.id.setting_layout_clearcache).performClick();
		pass(1000);
		// The main looper is idled 3 more seconds after pass so the result of the clearing reaches
		// the toast.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals("本次清理1.43M空间", ShadowToast.getTextOfLatestToast());
		// Not only the picture but the image folder too is removed: kshare/cache has no entries
		// left.
		assertEquals(0, new File(Environment.getExternalStorageDirectory(), "kshare/cache").list().length);
		// nothing left to clear
		a.findViewById(R.id.setting_layout_clearcache).performClick();
		pass(1000);
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals("本次清理0.0M空间", ShadowToast.getTextOfLatestToast());

		// the feedback page: the thread, its comments and replies; a comment on it comes back in the list
		FeedBackActivity feedback = feedback();
		assertEquals("意见反馈：用得不顺手的地方请在这里告诉小秘书",
				((TextView) feedback.findViewById(R.id.comment_text)).getText().toString());
		int comments = comments(feedback);
		assertTrue(comments >= 2);
		feedback.findViewById(R.id.playmusic_weibo_reply).performClick();
		// The reply button opens a dialog; its first ListView is found in the dialog's window, and
		// a click on position 1 starts a screen whose intent is used to build the
		// SendMessageActivity.
		findList(ShadowDialog.getLatestDialog().getWindow().getDecorView()).performItemClick(null, 1, 1);
		SendMessageActivity send = Robolectric.buildActivity(SendMessageActivity.class,
				shadowOf(feedback).getNextStartedActivity()).setup().get();
		EditText text = (EditText) send.findViewById(R.id.sendmessage_edittext_edit);
		// A single space counts as empty: sending it only shows the empty-content toast.
		text.setText(" ");
		send.findViewById(R.id.head_right).performClick();
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		text.setText("录歌页面能不能加个节拍器");
		send.findViewById(R.id.head_right).performClick();
		pass(1500);
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
		feedback = feedback();
		assertEquals(comments + 1, comments(feedback));
		// a pull on the list fetches the first page again in place of what it shows
		PullToRefreshBase.OnRefreshListener2 pull = ReflectionHelpers.getField(
				feedback.findViewById(R.id.public_items_listview), "mOnRefreshListener2");
		// The listener is read by reflection from the pull-to-refresh view and called directly, so
		// no touch gesture is needed; the count staying at comments + 1 shows the rows were
		// replaced, not appended to.
		pull.onPullDownToRefresh();
		pass(1500);
		assertEquals(comments + 1, comments(feedback));
	}

	@Test
	public void settingsAreShownAgainWhenTheScreenIsRecreated() throws Exception {
		// a turn of the phone: the page the system restores is put in the screen's frame again
		ActivityController<SettingActivity> c = Robolectric.buildActivity(SettingActivity.class).setup();
		pass(1500);
		c.recreate();
		pass(1500);
		assertTrue(checked(c.get(), R.id.setting_tuisong_btn));
	}

	@Test
	public void settingsClosedAtOnceLoadNothingLater() throws Exception {
		// back pressed before the page's data is loaded (300 ms): the late load finds no screen and is dropped
		Robolectric.buildActivity(SettingActivity.class).setup().pause().stop().destroy();
		pass(500);
	}

	private static void empty(File dir) {
		// Deletes depth first, so each folder is empty before its own delete, and leaves dir
		// itself; listFiles gives null for a missing path or a plain file, and the loop then does
		// nothing.
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			empty(files[i]);
			files[i].delete();
		}
	}

	private static FeedBackActivity feedback() throws Exception {
		FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		pass(2500);
		return feedback;
	}

	private static int comments(FeedBackActivity feedback) {
		ListView list = ((PullToRefreshListView) feedback.findViewById(R.id.public_items_listview)).getRefreshableView();
		// A ListView with headers or footers wraps its adapter, so getCount includes them;
		// subtracting both leaves only the comment rows.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static ListView findList(View v) {
		// Depth-first search of the view tree that returns the first ListView met, or null when
		// the tree has none.
		if (v instanceof ListView) {
			return (ListView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView found = findList(((ViewGroup) v).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void videoPlayingChoiceIsKeptAndReadBack() throws Exception {
		VedioSettingActivity a = Robolectric.buildActivity(VedioSettingActivity.class).setup().get();
		assertTrue(checked(a, R.id.setting_vedio_play_only_icon));
		a.findViewById(R.id.setting_vedio_play_always).performClick();
		pass(200);
		// The choices act as one group: picking "always" turns "only" off.
		assertTrue(checked(a, R.id.setting_vedio_play_always_icon));
		assertFalse(checked(a, R.id.setting_vedio_play_only_icon));
		a.findViewById(R.id.setting_vedio_play_no).performClick();
		// "no" is clicked and a new instance is built without waiting; it must show "no" checked,
		// and NetUseConfigSetting reports that choice as 2.
		a = Robolectric.buildActivity(VedioSettingActivity.class).setup().get();
		assertTrue(((CheckBox) a.findViewById(R.id.setting_vedio_play_no_icon)).isChecked());
		assertEquals(2, NetUseConfigSetting.getPlayVedioType(a));
	}

	@Test
	public void theUpdatePromptShowsOnlyForANewerVersion() throws Exception {
		VedioSettingActivity a = Robolectric.buildActivity(VedioSettingActivity.class).setup().get();
		UpdateInfo.checkUpdateInfo(a);
		pass(1500);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// an older install: the server's version 1 is newer
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
		UpdateInfo.checkUpdateInfo(a);
		pass(1500);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(prompt);
		assertTrue(prompt.isShowing());
		assertEquals("录歌更稳定，新增反馈回复",
				((TextView) prompt.findViewById(R.id.leastupdatelog)).getText().toString());

		// the screen is closed before the answer comes: no prompt for it (a phone refuses a closed screen's window)
		VedioSettingActivity closed = Robolectric.buildActivity(VedioSettingActivity.class).setup().get();
		UpdateInfo.checkUpdateInfo(closed);
		closed.finish();
		pass(1500);
		// assertSame proves the check answered after finish() showed no new dialog: the latest one
		// is still the earlier prompt.
		assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aCrashIsWrittenToTheAppsPathAndSent() throws Exception {
		// a start: the app's handler and log are set up
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		KShareApplication.getInstance().initData();
		// The upload_log count is read before the crash so the final assertion can demand exactly
		// one more upload.
		int sent0 = served("upload_log 200");
		try {
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
					new IllegalStateException("test crash"));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		File[] crashes = new File(Session.getRoot(), "crash").listFiles();
		// The crash folder under Session.getRoot() must hold exactly two files, crash_all among
		// them, with the exception message in its text.
		assertEquals(2, crashes.length);
		String text = new String(java.nio.file.Files.readAllBytes(new File(Session.getRoot(), "crash/crash_all").toPath()), "UTF-8");
		assertTrue(text.contains("test crash"));
		pass(1500);
		assertEquals(sent0 + 1, served("upload_log 200"));
	}
}
