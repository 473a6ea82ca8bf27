package cn.symetix.gallavia.zone;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.garretra.kshare.Session;
import com.garretra.kshare.http.ContextError;
import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.requestobjs.RequestObj;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.requestobjs.UserRelationship;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import cn.symetix.gonghui.R;
import standin.Placeholders;
import standin.StandIns;

/** The zone job: another user's zone and following; the profile, album and follow rules. */
@RunWith(RobolectricTestRunner.class)
public class ZoneJobTest {

	@Before
	public void setUp() {
		StandIns.start();
		Account me = new Account();
		me.uid = "10001";
		me.userName = "qingtian";
		me.mToken = "standin-token-10001";
		Session.getSharedSession().addAccount(me, true);
	}

	private static void pass(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			Thread.sleep(50);
		}
	}

	private static String text(ZoneActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Runs a request and waits for its end; the text of its error, "" when it succeeded. */
	private static String run(RequestObj r, Runnable call) throws Exception {
		final boolean[] done = new boolean[1];
		r.setListener(new SimpleRequestListener() {
			@Override
			public void onRequestFinished(RequestObj rObj) {
				done[0] = true;
			}

			@Override
			public void onRequestFailed(RequestObj rObj) {
				done[0] = true;
			}
		});
		call.run();
		for (int i = 0; i < 200 && !done[0]; i++) {
			pass(50);
		}
		return ContextError.getErrorString(r.getErrno(), r.getErrObj());
	}

	@Test
	public void anotherUsersZoneShowsTheUserAndFollows() throws Exception {
		Account her = new Account();
		her.uid = "10003";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ZoneActivity.class).putExtra("account", her);
		ZoneActivity a = Robolectric.buildActivity(ZoneActivity.class, intent).setup().get();
		pass(2500);
		assertEquals("小麦", text(a, R.id.zone_user_nickname));
		assertEquals("1", text(a, R.id.zone_fans_count));
		assertEquals("Follow", text(a, R.id.zone_head_follow_btn));

		a.findViewById(R.id.zone_head_follow_btn).performClick();
		pass(2000);
		assertEquals("Following", text(a, R.id.zone_head_follow_btn));
		unfollow("10003");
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
	public void aUserIsFollowedOnceAndUnfollowedOnce() throws Exception {
		final UserRelationship relation = new UserRelationship();
		Runnable follow = new Runnable() {
			@Override
			public void run() {
				relation.follow("10000");
			}
		};
		Runnable unfollow = new Runnable() {
			@Override
			public void run() {
				relation.unFollow("10000");
			}
		};
		assertEquals("", run(relation, follow));
		assertEquals("已关注此用户", run(relation, follow));
		assertEquals("", run(relation, unfollow));
		assertEquals("尚未关注此用户", run(relation, unfollow));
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
		me.nickname = " ";
		assertEquals("内容输入为空", run(me, modify));
		me.nickname = "阿波";
		assertEquals("该昵称已经存在", run(me, modify));
		me.nickname = "晴天唱歌";
		me.signature = "今天也唱一首";
		assertEquals("", run(me, modify));
		me.nickname = "";
		me.signature = "";
		run(me, refresh);
		assertEquals("晴天唱歌", me.getFullName());
		assertEquals("今天也唱一首", me.signature);
		me.nickname = "晴天小唱";
		me.signature = "每天唱一首";
		run(me, modify);

		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "album.png");
		FileOutputStream out = new FileOutputStream(picture);
		out.write(Placeholders.png(0xcc3333, 40, 30));
		out.close();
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
		assertEquals(1, me.albums.size());
		me.willdeletepids = me.albums.get(0).pid;
		Runnable delete = new Runnable() {
			@Override
			public void run() {
				me.deleteUserAlbums();
			}
		};
		assertEquals("", run(me, delete));
		assertEquals("ID错误", run(me, delete));
		run(me, albums);
		assertEquals(0, me.albums.size());
	}
}
