/*
 * Drives the login, registration, password and picture-code screens end to end under Robolectric.
 * Each test builds real activities, types into their EditTexts and taps their buttons through the
 * type, click and login helpers. It then checks the latest toast, the shared Session account and,
 * where relevant, the stored account or the next started activity. All tests share the one Session
 * and database, so setUp clears the account and starts the servers before each test, and tearDown
 * stops them.
 */
package cn.symetix.gallavia.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import cn.symetix.gallavia.db.DBManager;
import cn.symetix.gallavia.ui.VerificationCodeActivity;
import cn.symetix.gallavia.zone.SimpleEditProfileActivity;
import cn.symetix.gonghui.R;

import com.garretra.kshare.KShareApplication;
import com.garretra.kshare.Session;
import com.garretra.kshare.http.ContextError;
import com.garretra.kshare.requestobjs.SimpleRequestListener;
import com.garretra.kshare.requestobjs.UserRelationship;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.LoginRoutes;
import standin.StandIns;
import start.JobTests;

/**
 * Logging in with a phone and password (with the picture code after wrong passwords), registering
 * and finding a password with an SMS code, changing the password and logging out, against the
 * stand-in servers.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

	@Before
	public void setUp() {
		// The servers must be up before any activity sends its first request.
		StandIns.start();
		// each test starts logged out
		Session.getSharedSession().deleteAccount();
	}

	@After
	public void tearDown() {
		StandIns.stop();
	}

	@Test
	public void phoneLoginSetsAndSavesTheAccountThenLogoutEndsIt() throws Exception {
		LoginByPhoneActivity login = Robolectric.buildActivity(LoginByPhoneActivity.class).setup().get();
		// Checks the toast, that the screen closes, the in-memory account and the copy saved in
		// the database, in that order.
		login(login, "13800000002", "123456");

		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertTrue(login.isFinishing());
		assertEquals("10002", Session.getCurrentAccount().uid);
		assertEquals("阿波", Session.getCurrentAccount().nickname);
		// Reading the account back through DBManager shows the sign-in was persisted, not just
		// held in Session.
		assertEquals("10002", DBManager.getInstance(KShareApplication.getInstance()).getAccount().uid);
		// the phone's push id goes to the server after the sign-in
		assertEquals(1, JobTests.served("user_update_getui_id 200"));

		Intent setting = new Intent(RuntimeEnvironment.getApplication(), com.garretra.kshare.SettingActivity.class);
		Activity settings = Robolectric.buildActivity(com.garretra.kshare.SettingActivity.class, setting).setup().get();
		// Tapping the login-or-logout row on the settings screen is what logs out here; the
		// account then reads as anonymous.
		settings.findViewById(R.id.setting_layout_loginorlogout).performClick();
		assertEquals("您退出了!", ShadowToast.getTextOfLatestToast());
		assertTrue(Session.getCurrentAccount().isAnonymous());
	}

	@Test
	public void loginMistakesShowTheAppsMessagesAndStayLoggedOut() throws Exception {
		LoginByPhoneActivity login = Robolectric.buildActivity(LoginByPhoneActivity.class).setup().get();
		// An empty phone is refused on the device itself: the toast is the app's own string
		// resource, not a server message.
		login(login, "", "123456");
		assertEquals(login.getString(R.string.login_AccounthintToast), ShadowToast.getTextOfLatestToast());

		// Right number with a wrong password: the server's message is shown and no account is set.
		login(login, "13800000002", "654321");
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertTrue(Session.getCurrentAccount().isAnonymous());

		// no WeChat on this device: the login entry says so
		LoginByThirdActivity third = Robolectric.buildActivity(LoginByThirdActivity.class).setup().get();
		third.findViewById(R.id.login_layout_weixin).performClick();
		assertEquals("请安装微信,再进行登录！", ShadowToast.getTextOfLatestToast());
		assertTrue(Session.getCurrentAccount().isAnonymous());
	}

	@Test
	public void registerWithTheSmsCodeMakesANewAccountThatLogsIn() throws Exception {
		SmsRegisterActivity register = Robolectric.buildActivity(SmsRegisterActivity.class,
				new Intent().putExtra("title", "注册")).setup().get();
		// A seven-digit number is rejected before any SMS is requested.
		type(register, R.id.phone_edit, "1380000");
		type(register, R.id.password_edit, "sing2024");
		click(register, R.id.register_yanzheng_1);
		assertEquals(register.getString(R.string.phone_error), ShadowToast.getTextOfLatestToast());

		// A random tail from 10000000 to 99999998 after 139 makes an 11-digit number, so each run
		// registers a phone unlikely to exist already.
		String phone = "139" + (10000000 + (int) (Math.random() * 89999999));
		type(register, R.id.phone_edit, phone);
		click(register, R.id.register_yanzheng_1);
		// The resend row becoming visible shows the SMS step was reached.
		assertEquals(View.VISIBLE, register.findViewById(R.id.layout_re_get_sms_code).getVisibility());

		String code = LoginRoutes.smsCode(phone);
		// Picks a code sure to differ from the real one: 000001 if the real code happens to be
		// 000000, otherwise 000000.
		type(register, R.id.sms_code_edit, code.equals("000000") ? "000001" : "000000");
		click(register, R.id.register_yanzheng_2);
		assertEquals("输入短信验证码不正确，请重新输入", ShadowToast.getTextOfLatestToast());
		assertTrue(Session.getCurrentAccount().isAnonymous());

		type(register, R.id.sms_code_edit, code);
		click(register, R.id.register_yanzheng_2);
		// The default nickname is a fixed prefix plus the last four digits of the phone; for
		// 13912345678 that is 5678.
		assertEquals("爱唱" + phone.substring(7), Session.getCurrentAccount().nickname);
		assertEquals(phone, Session.getCurrentAccount().phone);
		// a new account goes on to set its nickname
		assertEquals(SimpleEditProfileActivity.class.getName(),
				shadowOf(register).getNextStartedActivity().getComponent().getClassName());

		// Logs out locally, so the next login shows the server kept the new password.
		Session.getSharedSession().deleteAccount();
		LoginByPhoneActivity login = Robolectric.buildActivity(LoginByPhoneActivity.class).setup().get();
		login(login, phone, "sing2024");
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void findingAndChangingThePasswordSwapsWhichPasswordLogsIn() throws Exception {
		FindPasswordActivity find = Robolectric.buildActivity(FindPasswordActivity.class,
				new Intent().putExtra("title", "找回密码")).setup().get();
		type(find, R.id.phone_edit, "13800000003");
		// The code is requested before it is read back and typed.
		click(find, R.id.re_get_sms_code_btn);
		type(find, R.id.sms_code_edit, LoginRoutes.smsCode("13800000003"));
		type(find, R.id.password_edit, "newpass1");
		// Finishing recovery also logs in, and the account becomes uid 10003.
		click(find, R.id.register_yanzheng_1);
		assertEquals("10003", Session.getCurrentAccount().uid);

		ModifyPasswordActivity modify = Robolectric.buildActivity(ModifyPasswordActivity.class).setup().get();
		// The old password 123456 is refused because recovery already replaced it with newpass1.
		type(modify, R.id.password_old_edit, "123456");
		type(modify, R.id.password_edit, "newpass2");
		type(modify, R.id.password_edit_again, "newpass2");
		click(modify, R.id.head_right);
		assertEquals("登录密码错误", ShadowToast.getTextOfLatestToast());
		type(modify, R.id.password_old_edit, "newpass1");
		click(modify, R.id.head_right);
		assertEquals("密码更改成功", ShadowToast.getTextOfLatestToast());

		Session.getSharedSession().deleteAccount();
		LoginByPhoneActivity login = Robolectric.buildActivity(LoginByPhoneActivity.class).setup().get();
		// After the change only newpass2 works; newpass1 now gets the wrong-password message.
		login(login, "13800000003", "newpass1");
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		login(login, "13800000003", "newpass2");
		assertEquals("10003", Session.getCurrentAccount().uid);
	}

	@Test
	public void aLoginAfterThreeWrongPasswordsAsksForThePictureCode() throws Exception {
		LoginByPhoneActivity login = Robolectric.buildActivity(LoginByPhoneActivity.class).setup().get();
		// Three failures with the user name dongdong, then the right password; the uid check shows
		// that this login still succeeds.
		for (int i = 0; i < 3; i++) {
			login(login, "dongdong", "111111");
		}
		login(login, "dongdong", "654321");
		assertEquals("10004", Session.getCurrentAccount().uid);

		// a request with the new sign-in is answered 24: the picture code screen opens
		final UserRelationship relation = new UserRelationship();
		relation.setListener(new SimpleRequestListener());
		relation.getRelationShipWithMe("10000");
		pass();
		// The expected toast comes from ContextError's text for errno 24, so the test follows that
		// string rather than a literal.
		assertEquals(ContextError.getErrorString(24), ShadowToast.getTextOfLatestToast());
		// The screen is started from the application context, so its intent is taken from the
		// application's shadow rather than an activity's.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(VerificationCodeActivity.class.getName(), next.getComponent().getClassName());

		ActivityController<VerificationCodeActivity> screen = Robolectric.buildActivity(
				VerificationCodeActivity.class, next).setup();
		// Runs the screen's start-up work before any typing.
		pass();
		type(screen.get(), R.id.validcode_edit, "abcd");
		click(screen.get(), R.id.head_right);
		assertEquals("输入验证码验证错误", ShadowToast.getTextOfLatestToast());
		// The right code for uid 10004 comes from LoginRoutes; entering it completes the login and
		// closes the screen.
		type(screen.get(), R.id.validcode_edit, LoginRoutes.pictureCode("10004"));
		click(screen.get(), R.id.head_right);
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.get().isFinishing());
		// Destroying the controller ends the screen before the request is repeated.
		screen.destroy();

		relation.getRelationShipWithMe("10000");
		pass();
		// With the code entered, the same request now succeeds with no error.
		assertEquals(ContextError.NoError, relation.getErrno());
	}

	/**
	 * Fills both login fields, then taps the login button and waits through pass.
	 */
	private static void login(Activity login, String phone, String password) throws Exception {
		type(login, R.id.login_et_name, phone);
		type(login, R.id.login_et_password, password);
		click(login, R.id.login_layout_gallavia);
	}

	/**
	 * The cast assumes the id names an EditText; any other view throws ClassCastException.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Taps the view and lets the request to the stand-in and its answer run. */
	private static void click(Activity a, int id) throws Exception {
		a.findViewById(id).performClick();
		pass();
	}

	/**
	 * Runs 30 rounds, each a real 50 ms sleep for background threads and the servers, followed by
	 * running the main looper 50 ms ahead. That is about 1.5 s in all, and a reply slower than
	 * that is not seen.
	 */
	private static void pass() throws Exception {
		for (int i = 0; i < 30; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}
	}
}
