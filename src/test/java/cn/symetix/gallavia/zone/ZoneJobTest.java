/*
 * Robolectric tests of a user's zone screen, following, the chorus button, favourites, a camera
 * photo added to the album, and profile and album changes. Screens are built with
 * Robolectric.buildActivity or driven by a step script through onPhone. Model calls such as
 * storeUpWeibo, modifyMyInfo or the album methods run through run, whose returned string some
 * tests compare. works opens a WeiBoListSimpleActivity on a list and reads the weibo_content text
 * of its rows. User 10001 is signed in before each test, and the follow made in the first test is
 * undone at its end.
 */
package cn.symetix.gallavia.zone;

import static org.junit.Assert.assertEquals;
import static start.JobTests.onPhone;
import static start.JobTests.pass;
import static start.JobTests.run;
import static start.JobTests.signIn;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.requestobjs.UserRelationship;
import com.garretra.kshare.requestobjs.WeiBo;
import com.garretra.kshare.requestobjs.WeiBoList;
import com.garretra.kshare.widget.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import cn.symetix.gallavia.ui.WeiBoListSimpleActivity;
import cn.symetix.gonghui.R;
import standin.Placeholders;
import standin.StandIns;

/**
 * The zone job: another user's zone and following; the profile and album changes read back.
 */
@RunWith(RobolectricTestRunner.class)
public class ZoneJobTest {

	@Before
	public void setUp() {
		StandIns.start();
		signIn("10001", "qingtian", "", "standin-token-10001");
	}

	@After
	public void tearDown() {
		StandIns.stop();
	}

	/**
	 * A missing id gives a NullPointerException; a view that is not a TextView gives
	 * ClassCastException.
	 */
	private static String text(ZoneActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void anotherUsersZoneShowsTheUserAndFollows() throws Exception {
		Account her = new Account();
		her.uid = "10003";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ZoneActivity.class).putExtra("account", her);
		ActivityController<ZoneActivity> shown = Robolectric.buildActivity(ZoneActivity.class, intent).setup();
		ZoneActivity a = shown.get();
		pass(2500);
		assertEquals("小麦", text(a, R.id.zone_user_nickname));
		// Before the click, user 10003 shows one fan and a Follow button.
		assertEquals("1", text(a, R.id.zone_fans_count));
		assertEquals("Follow", text(a, R.id.zone_head_follow_btn));

		a.findViewById(R.id.zone_head_follow_btn).performClick();
		pass(2000);
		assertEquals("Following", text(a, R.id.zone_head_follow_btn));
		// a turn of the phone: the zone the system restores is put in the screen's frame again
		a = shown.recreate().get();
		pass(2500);
		assertEquals("小麦", text(a, R.id.zone_user_nickname));
		unfollow("10003");
	}

	@Test
	public void aCameraPhotoIsCroppedIntoMyAlbum() throws Exception {
		Account me = new Account();
		me.uid = "10001";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ZoneActivity.class).putExtra("account", me);
		// The script taps the photo button, picks Take a photo, then zone_pic_btn, waiting between
		// steps; the album screen it returns must show one picture in its title.
		Activity album = onPhone(intent, "tap zone_head_photo_btn", "wait 2", "tap Take a photo", "wait 2", "tap zone_pic_btn", "wait 2");
		assertEquals("1张", ((TextView) album.findViewById(R.id.head_title)).getText().toString());
	}

	@Test
	public void favouritesListTheWorksMadeFavouriteInThePlayer() throws Exception {
		final WeiBo work = new WeiBo();
		work.tid = "20003";
		// Work 20003 is made a favourite through run, outside any screen.
		run(work, new Runnable() {
			@Override
			public void run() {
				work.storeUpWeibo();
			}
		});
		WeiBoList favourites = new WeiBoList(WeiBoList.WeiBoListType.MyFavorite, 20);
		favourites.uid = "10001";
		assertEquals("[视频版, 夜里练的一首]", works(favourites).toString());
	}

	@Test
	public void theChorusButtonListsTheUsersInvitesOrSaysThereAreNone() throws Exception {
		ZoneActivity his = zone("10002");
		// User 10002 has an invite: the click starts a list screen, and its weibo_list extra is
		// opened again by works.
		his.findViewById(R.id.zone_hechang_btn).performClick();
		Intent list = shadowOf(his).getNextStartedActivity();
		assertEquals("[邀请合唱：小小的船，一起来唱]", works((WeiBoList) list.getSerializableExtra("weibo_list")).toString());

		// User 10003 has none, so the click only shows a toast.
		zone("10003").findViewById(R.id.zone_hechang_btn).performClick();
		assertEquals("无合唱邀请..", ShadowToast.getTextOfLatestToast());
	}

	private static ZoneActivity zone(String uid) throws Exception {
		Account user = new Account();
		user.uid = uid;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ZoneActivity.class).putExtra("account", user);
		ZoneActivity a = Robolectric.buildActivity(ZoneActivity.class, intent).setup().get();
		pass(2500);
		return a;
	}

	/** The texts of the works that the list's screen shows. */
	private static List<String> works(WeiBoList works) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WeiBoListSimpleActivity.class).putExtra("weibo_list", works);
		WeiBoListSimpleActivity a = Robolectric.buildActivity(WeiBoListSimpleActivity.class, intent).setup().get();
		pass(1500);
		ListView list = ((PullToRefreshListView) a.findViewById(R.id.public_items_listview)).getRefreshableView();
		List<String> out = new ArrayList<String>();
		// Headers are not subtracted here; rows without weibo_content are dropped by the null
		// check.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View content = list.getAdapter().getView(i, null, list).findViewById(R.id.weibo_content);
			if (content != null) {
				out.add(((TextView) content).getText().toString());
			}
		}
		return out;
	}

	/** Leaves the shared store as seeded for the other tests. */
	private static void unfollow(final String uid) throws Exception {
		final UserRelationship relation = new UserRelationship();
		run(relation, new Runnable() {
			@Override
			public void run() {
				relation.unFollow(uid);
			}
		});
	}

	@Test
	public void profileAndAlbumChangesAreReadBack() throws Exception {
		final Account me = new Account();
		me.uid = "10001";
		Runnable modify = new Runnable() {
			@Override
			public void run() {
				me.modifyMyInfo();
			}
		};
		Runnable refresh = new Runnable() {
			@Override
			public void run() {
				me.refresh();
			}
		};
		// The new values are sent, cleared locally and read back with refresh, so the asserted
		// values come from the read, not from these fields.
		me.nickname = "晴天唱歌";
		me.signature = "今天也唱一首";
		assertEquals("", run(me, modify));
		me.nickname = "";
		me.signature = "";
		run(me, refresh);
		assertEquals("晴天唱歌", me.getFullName());
		assertEquals("今天也唱一首", me.signature);
		// A second change writes other values; its result is not checked.
		me.nickname = "晴天小唱";
		me.signature = "每天唱一首";
		run(me, modify);

		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "album.png");
		FileOutputStream out = new FileOutputStream(picture);
		out.write(Placeholders.png(0xcc3333, 40, 30));
		out.close();
		// A 40 by 30 PNG is written to the cache dir, and its path is what uploadUserAlbums sends.
		me.uploadImg = picture.getPath();
		assertEquals("", run(me, new Runnable() {
			@Override
			public void run() {
				me.uploadUserAlbums();
			}
		}));
		Runnable albums = new Runnable() {
			@Override
			public void run() {
				me.getUserAlbums();
			}
		};
		run(me, albums);
		// Exactly one album entry is expected after the upload; its pid is marked for deletion,
		// and a fresh read must then find none.
		assertEquals(1, me.albums.size());
		me.willdeletepids = me.albums.get(0).pid;
		Runnable delete = new Runnable() {
			@Override
			public void run() {
				me.deleteUserAlbums();
			}
		};
		assertEquals("", run(me, delete));
		run(me, albums);
		assertEquals(0, me.albums.size());
	}
}
