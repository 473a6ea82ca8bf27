// Stand-in for the app server's pay routes (pay.singbox.example, https): the coin prices
// (seed.json "prices") and pay event notices ("pay_events"), a new order for one of those prices
// with the pay client's order string (Alipay's key="value"& form, WeChat's and QQ wallet's JSON),
// an order's status with the user's coins, the user's orders ("orders" in the store, newest
// first) and what the user's coins were spent on (the gifts bought, the store's "gifts_sent").
// An order is made unpaid (status 1); no pay client here pays it, and only a test's own call
// (payForTest, as the pay service's notice would) marks it paid (status 2) and adds its coins.
package standin;

import com.garretra.kshare.API.UrlKey;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayRoutes {

	private static final int UNPAID = 1;
	private static final int PAID = 2;

	/** The store of the stand-ins started last in this class loader, for payForTest. */
	private static Store sStore;

	static void register(final ApiServer server) {
		final Store store = server.store;
		sStore = store;

		server.route(UrlKey.LIVE_TRADE_GET_TRADE_MONEY, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				return new JSONObject().put("items", store.settingsArray("prices"));
			}
		});

		server.route(UrlKey.LIVE_ACTIVITY, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				return new JSONObject().put("items", store.settingsArray("pay_events"));
			}
		});

		// a new order of the signed-in user for one of the prices, with its pay client's order string
		server.route(UrlKey.LIVE_TRADE_PAY, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				String uid = req.signedIn();
				String platform = req.param("pay_platform", "");
				boolean offered = false;
				JSONArray prices = store.settingsArray("prices");
				for (int i = 0; i < prices.length(); i++) {
					JSONObject price = prices.optJSONObject(i);
					offered |= price.optString("total_fee").equals(req.param("total_fee"))
							&& price.optString("amount").equals(req.param("amount"));
				}
				if (!offered || !(platform.equals("alipay") || platform.equals("weixin") || platform.equals("qpay"))) {
					throw new ApiServer.ApiError(115, "参数错误");
				}
				JSONObject order = new JSONObject();
				order.put("id", store.newId("P"));
				order.put("uid", uid);
				order.put("total_fee", req.param("total_fee"));
				order.put("amount", req.param("amount"));
				order.put("subject", req.param("subject", req.param("amount") + "爱唱币"));
				order.put("body", req.param("body", order.optString("subject")));
				order.put("pay_platform", platform);
				order.put("time", System.currentTimeMillis() / 1000);
				order.put("status", UNPAID);
				synchronized (store.settings) {
					store.settingsArray("orders").put(order);
				}
				return withBalance(store, order).put("orderstr", orderString(order));
			}
		});

		server.route(UrlKey.LIVE_TRADE_GET_ORDER_STATUS, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				String uid = req.signedIn();
				for (JSONObject order : orders(store, uid)) {
					if (order.optString("id").equals(req.param("id"))) {
						return withBalance(store, order);
					}
				}
				throw new ApiServer.ApiError(631, "订单号错误");
			}
		});

		server.route(UrlKey.LIVE_TRADE_GET_USER_ORDER, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				List<JSONObject> items = new ArrayList<JSONObject>();
				for (JSONObject order : orders(store, req.signedIn())) {
					items.add(0, order);
				}
				return Store.page(items, req.intParam("page", 1), req.intParam("limit", 20));
			}
		});

		// the gifts the signed-in user bought, newest first
		server.route(UrlKey.LIVE_TRADE_GET_USER_PRESENT, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				String uid = req.signedIn();
				List<JSONObject> items = new ArrayList<JSONObject>();
				JSONArray sent = store.settingsArray("gifts_sent");
				for (int i = 0; i < sent.length(); i++) {
					JSONObject gift = sent.optJSONObject(i);
					if (!uid.equals(gift.optString("uid"))) {
						continue;
					}
					JSONObject record = new JSONObject();
					record.put("id", String.valueOf(i + 1));
					record.put("uid", uid);
					record.put("touid", gift.optString("touid"));
					record.put("gid", gift.optString("gid"));
					record.put("giftname", PlayerRoutes.gift(store, gift.optString("gid")).optString("name"));
					record.put("giftcount", gift.optString("count", "1"));
					record.put("money", gift.optString("price"));
					record.put("recvtime", gift.optLong("time", 0));
					record.put("mesg", gift.optString("mesg", ""));
					items.add(0, record);
				}
				return Store.page(items, req.intParam("page", 1), req.intParam("limit", 20));
			}
		});
	}

	/**
	 * Test hook, as the pay service's notice of a payment made: the order becomes paid and its
	 * coins are added to its user's. The app never calls it. False when there is no such order.
	 */
	public static boolean payForTest(String orderId) throws Exception {
		JSONArray orders = sStore.settingsArray("orders");
		for (int i = 0; i < orders.length(); i++) {
			JSONObject order = orders.optJSONObject(i);
			if (order.optString("id").equals(orderId) && order.optInt("status") == UNPAID) {
				JSONObject user = sStore.user(order.optString("uid"));
				synchronized (sStore.users) {
					user.put("balance", user.optInt("balance", 0) + order.optInt("amount"));
				}
				order.put("status", PAID);
				return true;
			}
		}
		return false;
	}

	private static List<JSONObject> orders(Store store, String uid) throws JSONException {
		List<JSONObject> mine = new ArrayList<JSONObject>();
		JSONArray orders = store.settingsArray("orders");
		for (int i = 0; i < orders.length(); i++) {
			if (uid.equals(orders.optJSONObject(i).optString("uid"))) {
				mine.add(orders.optJSONObject(i));
			}
		}
		return mine;
	}

	/** The order with its user's coins now. */
	private static JSONObject withBalance(Store store, JSONObject order) throws Exception {
		JSONObject out = new JSONObject(order.toString());
		out.put("balance", store.user(order.optString("uid")).optInt("balance", 0));
		return out;
	}

	/** What the order's pay client is handed: Alipay's key="value"& string, WeChat's or QQ wallet's JSON. */
	private static String orderString(JSONObject order) throws Exception {
		String id = order.optString("id");
		String sign = Store.hash("sign:" + order.toString());
		if ("weixin".equals(order.optString("pay_platform"))) {
			return new JSONObject().put("partnerid", "singbox").put("prepayid", "wx" + id)
					.put("noncestr", Store.hash("nonce:" + id)).put("timestamp", order.optString("time"))
					.put("packageValue", "Sign=WXPay").put("sign", sign).toString();
		}
		if ("qpay".equals(order.optString("pay_platform"))) {
			return new JSONObject().put("serialNumber", id).put("tokenId", Store.hash("token:" + id))
					.put("pubAcc", "").put("nonce", Store.hash("nonce:" + id)).put("bargainorId", "singbox")
					.put("sig", sign).toString();
		}
		return "partner=\"singbox\"&out_trade_no=\"" + id + "\"&subject=\"" + order.optString("subject")
				+ "\"&body=\"" + order.optString("body") + "\"&total_fee=\"" + order.optString("total_fee")
				+ "\"&sign=\"" + sign + "\"&sign_type=\"MD5\"";
	}
}
