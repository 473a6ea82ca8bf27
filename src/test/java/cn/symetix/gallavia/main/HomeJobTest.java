/*
 * Drives the app's home screens under Robolectric against the StandIns services, which setUp
 * starts and tearDown stops around each test. The screens covered are people, room and family
 * search, the discovery page with its boards and families, room links caught by web views,
 * followed users' rooms and the two-per-row adapters. The search helpers chain: openSearch builds
 * a running search screen, search types a key, clicks and waits 1500 ms, and shown and tapFirst
 * then read or tap the first row below the list's headers. Screens load their answers on other
 * threads, so checks after a load first wait with pass.
 */
package cn.symetix.gallavia.main;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.symetix.gallavia.room.test.SimpleLiveRoomActivity;
import cn.symetix.gallavia.ui.FindFragmentActivity;
import cn.symetix.gallavia.ui.SearchCommonActivity;
import cn.symetix.gallavia.ui.SimpleWebView;
import cn.symetix.gallavia.ui.SimpleRoomListIconActivity;
import cn.symetix.gallavia.zone.ZoneActivity;
import cn.symetix.gonghui.R;

import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.requestobjs.Room;
import com.garretra.kshare.requestobjs.RoomList;
import com.garretra.kshare.requestobjs.WeiBo;
import com.garretra.kshare.widget.AutoSlideGallery;
import com.garretra.kshare.widget.PullToRefreshBase;
import com.garretra.kshare.widget.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.JobTests.pass;
import static start.JobTests.signIn;

@RunWith(RobolectricTestRunner.class)
public class HomeJobTest {

	@Before
	public void setUp() {
		StandIns.start();
	}

	@After
	public void tearDown() {
		StandIns.stop();
	}

	private static SearchCommonActivity openSearch() {
		// The type extra picks the People search; setup() runs the activity through create, start
		// and resume, so its views exist before a key is typed.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchCommonActivity.class);
		intent.putExtra("type", SearchCommonActivity.SearchType.People.getKey());
		return Robolectric.buildActivity(SearchCommonActivity.class, intent).setup().get();
	}

	private static void search(SearchCommonActivity a, String key) throws Exception {
		((EditText) a.findViewById(R.id.search_edit_text)).setText(key);
		a.findViewById(R.id.search_btn).performClick();
		// The search answers on another thread, and 1500 ms of pass lets the results reach the
		// list before the caller reads it.
		pass(1500);
	}

	private static ListView results(SearchCommonActivity a) {
		// Rows live in the refreshable ListView inside the pull-to-refresh wrapper; its headers
		// count in adapter positions, so data rows begin at getHeaderViewsCount().
		return ((PullToRefreshListView) a.findViewById(R.id.public_items_listview)).getRefreshableView();
	}

	/** The text of the first row's view id, as the list draws it. */
	private static String shown(ListView list, int id) {
		// The row is built fresh with no view to recycle, so the text read is what the adapter
		// binds for that position, whatever is on screen.
		return ((TextView) list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(id)).getText()
				.toString();
	}

	/** A tap on the first result's row: the list's first row after its headers (the pull header's place). */
	private static Intent tapFirst(SearchCommonActivity a) {
		ListView list = results(a);
		// Item clicks count the headers too, so position getHeaderViewsCount() is the first
		// result; the returned intent is null when the tap started nothing.
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void searchFindsUsersRoomsAndFamiliesAndOpensThem() throws Exception {
		SearchCommonActivity a = openSearch();
		search(a, "Qing");
		ListView list = results(a);
		// Data rows are the adapter count less headers and footers, so exactly one user matches
		// Qing.
		assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
		assertEquals("晴天小唱", shown(list, R.id.useritem_tv_username));
		Intent zone = tapFirst(a);
		assertEquals(ZoneActivity.class.getName(), zone.getComponent().getClassName());
		assertEquals("10001", ((Account) zone.getSerializableExtra("account")).uid);

		// Switching to the rooms tab keeps the same screen; the wait lets the tab settle before
		// the new key is searched.
		a.findViewById(R.id.btn_find_rooms).performClick();
		pass(1500);
		search(a, "夜");
		Intent live = tapFirst(a);
		assertEquals(SimpleLiveRoomActivity.class.getName(), live.getComponent().getClassName());
		Room room = null;
		// The Room is found by its type among all the extras, so the check holds whatever key the
		// search screen stores it under.
		for (String key : live.getExtras().keySet()) {
			if (live.getExtras().get(key) instanceof Room) {
				room = (Room) live.getExtras().get(key);
			}
		}
		assertEquals("1003", room.rid);
		assertEquals("夜猫子合唱团", room.name);

		// No new search is clicked for families: switching tab and waiting is enough for 夜猫子家族 to
		// reach the list.
		a.findViewById(R.id.btn_find_farmilys).performClick();
		pass(1500);
		assertEquals("夜猫子家族", shown(results(a), R.id.room_user_name));
	}

	@Test
	public void discoveryBoardsAndFamiliesOpenTheirItems() throws Exception {
		// The controller is kept so the same page can be recreated at the end of the test.
		ActivityController<FindFragmentActivity> shown = Robolectric.buildActivity(FindFragmentActivity.class).setup();
		FindFragmentActivity find = shown.get();
		// a pull before the page's first load (300 ms) ends at once; the load comes as usual
		PullToRefreshBase.OnRefreshListener2 pull = ReflectionHelpers.getField(
				find.findViewById(R.id.public_items_listview), "mOnRefreshListener2");
		pull.onPullDownToRefresh();
		pass(1500);
		// the banners stop sliding (a slide left running would keep a later test's screens busy)
		AutoSlideGallery banners = (AutoSlideGallery) find.findViewById(R.id.advs_gallery);
		banners.cancelAutoSlide();
		pass(500);
		ListView list = ((PullToRefreshListView) find.findViewById(R.id.public_items_listview)).getRefreshableView();
		// the second board under the list, 房间墙: its rooms as icons, asked for at the board's address
		View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		((GridView) footer.findViewById(R.id.vod_gridview_tuijian)).performItemClick(null, 1, 1);
		Intent wall = shadowOf(find).getNextStartedActivity();
		assertEquals(SimpleRoomListIconActivity.class.getName(), wall.getComponent().getClassName());
		assertEquals("房间墙", ((RoomList) wall.getSerializableExtra("room_list")).item.title);

		// the second family, 夜猫子家族: its room, whose details come from the entry's address
		View families = list.getAdapter().getView(list.getHeaderViewsCount() - 1, null, list);
		families.findViewById(R.id.tuijian_img_layout2).performClick();
		Room room = (Room) shadowOf(find).getNextStartedActivity().getSerializableExtra(SimpleLiveRoomActivity.ROOM);
		// The started room carries only what the entry gave, so getRoomInfo is called and 1000 ms
		// allowed before its id and name are read.
		room.getRoomInfo();
		pass(1000);
		assertEquals("1003", room.rid);
		assertEquals("夜猫子合唱团", room.name);

		// a recommended user opens that user's zone; a loved work, the player on it, both asked for
		// at the entry's address
		((AdapterView<?>) list.getAdapter().getView(2, null, list).findViewById(R.id.vod_gridview_tuijian)).performItemClick(null, 1, 1);
		// The zone screen is built from the started intent and given 2000 ms to load the user
		// before the nickname is read.
		ZoneActivity zone = Robolectric.buildActivity(ZoneActivity.class, shadowOf(find).getNextStartedActivity()).setup().get();
		pass(2000);
		assertEquals("阿波", ((TextView) zone.findViewById(R.id.zone_user_nickname)).getText().toString());
		((AdapterView<?>) list.getAdapter().getView(3, null, list).findViewById(R.id.vod_gridview_tuijian)).performItemClick(null, 0, 0);
		pass(1000);
		WeiBo work = (WeiBo) shadowOf(find).getNextStartedActivity().getSerializableExtra("weibo");
		assertEquals("20002", work.tid);
		assertEquals("夜里的灯", work.song_name);
		banners.cancelAutoSlide();

		// a turn of the phone: the page the system restores is put in the screen's frame again
		shown.recreate();
		pass(1500);
		((AutoSlideGallery) shown.get().findViewById(R.id.advs_gallery)).cancelAutoSlide();
		pass(500);
		assertNotNull(shown.get().findViewById(R.id.public_items_listview));
	}

	@Test
	public void emptySearchSendsNothingAndNoResultIsTold() throws Exception {
		SearchCommonActivity a = openSearch();
		// The API log is read from this size on, so only requests made by the blank search are
		// checked.
		int before = StandIns.apiLog().size();
		search(a, "   ");
		for (String line : StandIns.apiLog().subList(before, StandIns.apiLog().size())) {
			// A key of spaces alone must not send a user_search request.
			assertFalse(line, line.contains("user_search"));
		}
		search(a, "zzz");
		// A key that matches nothing ends with this toast.
		assertEquals("什么也没有搜到", ShadowToast.getTextOfLatestToast());
	}

	/** FriendsRoomFragment's view for the signed-in uid, its list loaded. */
	private static View followedRooms(String uid) throws Exception {
		// Signing in comes first, so the fragment's first load is for that uid.
		signIn(uid, "", uid, "standin-token-" + uid);
		// hosted by one of the app's activities, which set up its image loader
		FragmentActivity host = openSearch();
		FriendsRoomFragment rooms = FriendsRoomFragment.newInstance();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, rooms).commit();
		// executePendingTransactions attaches the fragment at once, so its view exists and its
		// load has begun when pass starts.
		host.getSupportFragmentManager().executePendingTransactions();
		pass(1500);
		return rooms.getView();
	}

	private static ListView list(View root) {
		return ((PullToRefreshListView) root.findViewById(R.id.public_items_listview)).getRefreshableView();
	}

	@Test
	public void aRoomLinkOnAWebPageOpensTheRoom() throws Exception {
		// The link names room 1001 in its roomid query; both web views must start the room screen
		// for it.
		String link = "gallavia://live.singbox.example/?roomid=1001";
		// on the home page's web tab
		FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, WebViewFragment.newInstance()).commit();
		home.getSupportFragmentManager().executePendingTransactions();
		WebView page = ((PullToRefreshWebView) home.findViewById(R.id.webview)).getRefreshableView();
		// The client the fragment set on the web view is called directly, as a tap on the link
		// would call it.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link);
		assertEquals("1001", ((Room) shadowOf(home).getNextStartedActivity().getSerializableExtra(SimpleLiveRoomActivity.ROOM)).rid);
		// and in the web screen
		SimpleWebView web = Robolectric.buildActivity(SimpleWebView.class,
				new Intent(RuntimeEnvironment.getApplication(), SimpleWebView.class).putExtra("url", "http://127.0.0.1/")).setup().get();
		// In SimpleWebView the web view is found directly, with no pull-to-refresh wrapper around
		// it.
		page = (WebView) web.findViewById(R.id.webview);
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link);
		assertEquals("1001", ((Room) shadowOf(web).getNextStartedActivity().getSerializableExtra(SimpleLiveRoomActivity.ROOM)).rid);
	}

	@Test
	public void followedUsersRoomsShow() throws Exception {
		// 10001 follows 10002, who owns 阿波的练歌房
		assertEquals("阿波的练歌房", shown(list(followedRooms("10001")), R.id.room_tv_room_name));
	}

	@Test
	public void twoPerRowListsShowTheirLastItem() {
		SearchCommonActivity a = openSearch();
		// The adapter counts rows of two, not items, which the counts below check.
		HotWeiboAdapter works = new HotWeiboAdapter(a);
		List<WeiBo> eight = new ArrayList<WeiBo>();
		for (int i = 0; i < 8; i++) {
			eight.add(new WeiBo());
		}
		// the first is the header's, the other seven take four rows
		works.addItem(eight);
		assertEquals(4, works.getCount());
		HotRoomAdapter rooms = new HotRoomAdapter(a);
		List<Room> six = new ArrayList<Room>();
		for (int i = 0; i < 6; i++) {
			six.add(new Room());
		}
		rooms.addItem(six);
		// Six rooms fill three rows of two, with no item set apart as in the works adapter.
		assertEquals(3, rooms.getCount());
		// Index 6 of the eight works must still be reachable through the adapter after the rows
		// are built.
		assertTrue(works.getWeibo(6) != null);
	}
}
