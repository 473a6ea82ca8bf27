/*
 * Each test signs in by writing uid, nickname, token and a balance of 100 straight into Session's
 * current account and the default API's token. It then opens ChargeCrashActivity and works it
 * through buy, which taps a pay client's button and then a price row in the dialog that opens.
 * PayTask and WXAPIFactory switches set what the Alipay and WeChat paths see, and tearDown resets
 * them. PayRoutes.payForTest marks an order paid, and rows turns the lists on a screen into
 * strings for whole-screen comparisons.
 */
package cn.symetix.gallavia.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.JobTests.pass;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.garretra.kshare.Session;
import com.garretra.kshare.requestobjs.Account;
import com.garretra.kshare.requestobjs.PayOderInfo;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import cn.symetix.gallavia.login.LoginByPhoneActivity;
import cn.symetix.gonghui.R;
import standin.PayRoutes;
import standin.StandIns;

/**
 * The pay job: coins charged at the stand-in's prices stay unpaid, as no pay client here pays, and
 * the balance stays; the orders and what the coins were spent on; a paid order; a signed-out order.
 */
@RunWith(RobolectricTestRunner.class)
public class PayJobTest {

	/**
	 * Initialized at construction; JUnit builds a new test instance for each test method.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// a store of this test's own, where it may mark an order paid
		StandIns.stop();
		// Stopping before starting gives each test the store it starts with, so an order marked
		// paid in one test does not carry into another.
		StandIns.start();
		Account me = Session.getCurrentAccount();
		me.uid = "10001";
		me.nickname = "晴天小唱";
		me.mToken = "standin-token-10001";
		me.mBalance = 100;
		Session.getDefaultAPI().setToken(me.mToken, true);
	}

	@After
	public void tearDown() {
		// Both switches are reset so that a value one test sets, such as "9000" or an installed
		// WeChat, cannot reach the next test.
		PayTask.setResultStatusForTest(null);
		WXAPIFactory.setWXAppInstalledForTest(false);
		StandIns.stop();
	}

	private Activity charge() throws Exception {
		// The current account, with the balance of 100 set in setUp, is what the screen is given
		// under "account".
		Intent intent = new Intent(app, ChargeCrashActivity.class).putExtra("account", Session.getCurrentAccount());
		Activity a = Robolectric.buildActivity(ChargeCrashActivity.class, intent).setup().get();
		pass(1000);
		return a;
	}

	/** Taps the pay client's button and the price's row in the price list it opens. */
	private static void buy(Activity charge, int button, String price) throws Exception {
		charge.findViewById(button).performClick();
		pass(1000);
		// The price list is taken as the latest dialog, so no other dialog may open between the
		// button click and this line.
		Dialog prices = ShadowDialog.getLatestDialog();
		ListView list = (ListView) prices.findViewById(R.id.public_items_listview);
		// The price must match a pay_price text exactly. If it is missing, the failure message
		// lists every price shown.
		int row = rows(list, R.id.pay_price).indexOf(price);
		assertTrue(price + " in " + rows(list, R.id.pay_price), row >= 0);
		// The row index is passed as both position and id.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		pass(1500);
	}

	private static String balance(Activity charge) {
		return ((TextView) charge.findViewById(R.id.user_balance)).getText().toString();
	}

	/** The rows of the lists in view (with the given ids' texts, joined by " "), in order. */
	private static List<String> rows(View root, int... ids) {
		List<String> rows = new ArrayList<String>();
		if (root instanceof ListView) {
			ListView list = (ListView) root;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				View row = list.getAdapter().getView(i, null, list);
				StringBuilder text = new StringBuilder();
				for (int id : ids) {
					TextView t = (TextView) row.findViewById(id);
					if (t != null) {
						text.append(text.length() > 0 ? " " : "").append(t.getText());
					}
				}
				if (text.length() > 0) {
					rows.add(text.toString());
				}
			}
		} else if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				rows.addAll(rows(((ViewGroup) root).getChildAt(i), ids));
			}
		}
		return rows;
	}

	@Test
	public void coinsChargedWithEachPayClientStayUnpaidAndTheOrdersAndGiftsAreListed() throws Exception {
		Activity charge = charge();
		assertEquals("100", balance(charge));
		assertEquals("[首充 首次充值送100爱唱币]", rows(charge.getWindow().getDecorView(), R.id.crash_amount, R.id.crash_text).toString());

		buy(charge, R.id.charge_btn_100, "100爱唱币（1元）");
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
		buy(charge, R.id.charge_btn_200, "1000爱唱币（10元）");
		assertEquals("请安装微信！", ShadowToast.getTextOfLatestToast());
		buy(charge, R.id.charge_btn_300, "5500爱唱币（50元）");
		assertEquals("请安装QQ", ShadowToast.getTextOfLatestToast());
		// After three attempts, none of them paid, the balance is still the 100 set in setUp.
		assertEquals("100", balance(charge));

		// the seed's order, paid as the pay service's notice would have it
		assertTrue(PayRoutes.payForTest("P80001"));
		charge.findViewById(R.id.head_right).performClick();
		Intent next = shadowOf(charge).getNextStartedActivity();
		Activity orders = Robolectric.buildActivity(UserAllOrdersActivity.class, next).setup().get();
		pass(1500);
		View screen = orders.getWindow().getDecorView();
		assertEquals("[购买爱币：5500枚 未支付, 购买爱币：1000枚 未支付, 购买爱币：100枚 未支付, 购买爱币：100枚 支付成功]",
				rows(screen, R.id.order_subject, R.id.order_status).toString());
		assertEquals("[购买礼物： 蛋糕( 1) 消费爱币： 10枚 ]", rows(screen, R.id.consume_subject, R.id.consume_gold).toString());
	}

	@Test
	public void onlyAnOrderPaidAtTheServerAddsItsCoins() throws Exception {
		// Alipay says paid, but the server has no payment: the order is still unpaid
		PayTask.setResultStatusForTest("9000");
		Activity charge = charge();
		buy(charge, R.id.charge_btn_100, "100爱唱币（1元）");
		AlertDialog status = ShadowAlertDialog.getLatestAlertDialog();
		// Alipay's "9000" alone does not credit coins: the dialog reports the server's answer, and
		// the balance is unchanged.
		assertEquals("Not paid", ((TextView) status.findViewById(android.R.id.message)).getText().toString());
		assertEquals("100", balance(charge));

		// WeChat takes the order; the payment reaches the server, then WeChat's answer the app
		WXAPIFactory.setWXAppInstalledForTest(true);
		buy(charge, R.id.charge_btn_200, "1000爱唱币（10元）");
		// The WeChat order's id is read from the private field payOderInfo and paid at the server
		// before the success broadcast. Only then does the balance become 1100, which is 100 plus
		// the 1000 bought.
		PayOderInfo order = ReflectionHelpers.getField(charge, "payOderInfo");
		assertTrue(PayRoutes.payForTest(order.orderId));
		charge.sendBroadcast(new Intent(ChargeCrashActivity.WEIXIN_PAY_SUCCEED_BROADCAST));
		pass(1500);
		status = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Payment succeeded", ((TextView) status.findViewById(android.R.id.message)).getText().toString());
		assertEquals("1100", balance(charge));
	}

	@Test
	public void aSignedOutUsersOrderOpensTheSignIn() throws Exception {
		// signed out: the server asks to sign in, the app says so and opens the sign-in screen
		Session.getSharedSession().deleteAccount();
		Activity charge = charge();
		buy(charge, R.id.charge_btn_100, "100爱唱币（1元）");
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		// The sign-in screen is started from the application rather than from the charge activity,
		// so it is read from the application's shadow.
		assertEquals(LoginByPhoneActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
