// Stand-in for the app server's routes behind the settings screen: the signed-in user's push
// setting (whether the live alerts of the users they follow are pushed to them), read and turned
// on or off; it is kept on the store's user as "receive_subscription" (on when never set). The
// feedback page is the work whose tid the config names common_suggestion (seed.json), shown and
// commented on through PlayerRoutes.
package standin;

import com.garretra.kshare.API.UrlKey;

import org.json.JSONObject;

public class SettingRoutes {

	static void register(final ApiServer server) {
		final Store store = server.store;

		// {"receive_subscription"}: the signed-in user's push setting
		server.route(UrlKey.USER_USER_SETTING, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				return push(store, req.signedIn(), null);
			}
		});

		server.route(UrlKey.USER_ENABLE_RECEIVE_SUBSCRIPTION, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				return push(store, req.signedIn(), Boolean.TRUE);
			}
		});

		server.route(UrlKey.USER_DISABLE_RECEIVE_SUBSCRIPTION, new ApiServer.Route() {
			@Override
			public Object answer(ApiServer.Req req) throws Exception {
				return push(store, req.signedIn(), Boolean.FALSE);
			}
		});
	}

	/** Sets the user's push setting when on is given; answers it. */
	private static JSONObject push(Store store, String uid, Boolean on) throws Exception {
		JSONObject me = store.user(uid);
		synchronized (store.users) {
			if (on != null) {
				me.put("receive_subscription", on.booleanValue());
			}
			return new JSONObject().put("receive_subscription", me.optBoolean("receive_subscription", true));
		}
	}
}
