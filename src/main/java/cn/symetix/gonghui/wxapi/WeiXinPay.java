/*
 * Starts in-app payments through QQ Wallet or WeChat from an order JSON string. pay parses the
 * string into a GetPrepayIdResult, and only an ERR_OK parse reaches sendPayReq. sendPayReq checks
 * that WeChat is installed and recent enough, then sends a PayReq built from the parsed fields.
 * payQpay follows the same pattern for QQ: it checks the app and its pay API support, requires a
 * "sig" field, and fills a PayApi that runs only if checkParams passes. The failure paths
 * broadcast "weixin_pay_fail_broadcast" and show a toast.
 */
package cn.symetix.gonghui.wxapi;

import android.app.Activity;
import android.content.Intent;

import com.garretra.kshare.utils.ToastUtils;
import com.garretra.kshare.utils.ULog;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mobileqq.openpay.api.IOpenApi;
import com.tencent.mobileqq.openpay.api.OpenApiFactory;
import com.tencent.mobileqq.openpay.data.pay.PayApi;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiXinPay {

	private static final String TAG = WeiXinPay.class.getName();

	/**
	* 本地错误码:
	* ERR_OK:表示成功
	* ERR_HTTP:http失败
	* ERR_JSON:服务端返回错误
	* ERR_OTHER: 其他错误
	 */
	private enum LocalRetCode {
		ERR_OK, ERR_HTTP, ERR_JSON, ERR_OTHER
	};

	/**
	 * Holds the fields of a parsed order; localRetCode starts as ERR_OTHER, and parseFrom always
	 * overwrites it with ERR_OK or ERR_JSON.
	 */
	private static class GetPrepayIdResult {
		public LocalRetCode localRetCode = LocalRetCode.ERR_OTHER;
		public String prepayId;
		public String nonceStr;
		public String timeStamp;
		public String packageValue;
		public String sign;
		public String partnerId;

		public void parseFrom(String content) {

			if (content != null && content.length() > 0) {
				try {
					// json解析
					JSONObject json = new JSONObject(content);
					// Only prepayid decides success; the other keys use optString, so missing ones
					// become empty strings instead of failing the parse.
					if (json.has("prepayid")) {
						nonceStr = json.optString("noncestr");
						partnerId = json.optString("partnerid");
						prepayId = json.optString("prepayid");
						timeStamp = json.optString("timestamp");
						sign = json.optString("sign");
						packageValue = json.optString("packageValue");
						localRetCode = LocalRetCode.ERR_OK;
					} else {
						localRetCode = LocalRetCode.ERR_JSON;
					}

				} catch (Exception e) {
					// Malformed JSON is reported the same way as a reply without prepayid.
					localRetCode = LocalRetCode.ERR_JSON;
				}
			} else {
				ULog.e(TAG, "parseFrom fail, content is null");
				localRetCode = LocalRetCode.ERR_JSON;
			}

		}
	}

	public static void payQpay(Activity mContext, String orderInfoStr)
	{
		String appid = "YOUR_QQ_APP_ID"; // 标识应用的APPID
		IOpenApi openApi = OpenApiFactory.getInstance(mContext, appid);
		if (!openApi.isMobileQQInstalled()) {
			ToastUtils.show(mContext, "请安装QQ");
			mContext.sendBroadcast(new Intent("weixin_pay_fail_broadcast"));
			return;
		}
		if (!openApi.isMobileQQSupportApi("pay")) {
			ToastUtils.show(mContext, "您的QQ版本不支持钱包支付");
			mContext.sendBroadcast(new Intent("weixin_pay_fail_broadcast"));
			return;
		}
		// The null or empty order check runs after the app checks, so a missing or outdated QQ is
		// reported first.
		if (null == orderInfoStr || orderInfoStr.length() <= 0) {
			mContext.sendBroadcast(new Intent("weixin_pay_fail_broadcast"));
			ToastUtils.show(mContext, "获得订单信息失败");
			return;
		}
		try
		{
			JSONObject json = new JSONObject(orderInfoStr);
			// sig is the only key required here; the rest use optString, and checkParams decides
			// whether the filled PayApi is accepted.
			if(json.has("sig"))
			{
				PayApi payApi = new PayApi();
				payApi.appId = appid;
				payApi.serialNumber = json.optString("serialNumber"); //订单号
				payApi.callbackScheme = "qwallet"+appid; // 支付完成后返回应用
				payApi.tokenId = json.optString("tokenId"); //QQ钱包token
				payApi.pubAcc = json.optString("pubAcc"); //公众号id
				payApi.pubAccHint = "";
				payApi.nonce = json.optString("nonce"); //随机串
				payApi.timeStamp = System.currentTimeMillis() / 1000l; //当前时间戳
				payApi.bargainorId = json.optString("bargainorId"); //财付通商户号
				payApi.sig = json.optString("sig"); // 生成的签名串
				payApi.sigType = "HMAC-SHA1";
				if (payApi.checkParams()) {
					openApi.execApi(payApi);
				} else {
					mContext.sendBroadcast(new Intent(
							"weixin_pay_fail_broadcast"));
					ToastUtils.show(mContext, "获得订单信息失败");
				}

			}
			else
			{
				mContext.sendBroadcast(new Intent(
						"weixin_pay_fail_broadcast"));
				ToastUtils.show(mContext, "获得订单信息失败");
			}
		}
		catch (JSONException e)
		{
			// On a JSON parse error this path only prints the stack trace, with no broadcast or
			// toast.
			e.printStackTrace();
		}
	}

	/**
	 * Any parse result other than ERR_OK is broadcast and toasted here, so sendPayReq only sees
	 * orders that had a prepayid.
	 */
	public static void pay(Activity mContext, String orderInfoStr) {

		final GetPrepayIdResult result = new GetPrepayIdResult();
		result.parseFrom(orderInfoStr);

		if (result.localRetCode == LocalRetCode.ERR_OK) {
			WeiXinPay.sendPayReq(mContext, result);
		} else {
			mContext.sendBroadcast(new Intent("weixin_pay_fail_broadcast"));
			ToastUtils.show(mContext, "获得订单信息失败");
		}
	}

	private static void sendPayReq(Activity mContext, GetPrepayIdResult result) {

		final IWXAPI msgApi = WXAPIFactory.createWXAPI(mContext,
				"YOUR_WEIXIN_APP_ID");
		msgApi.registerApp("YOUR_WEIXIN_APP_ID");

		boolean isInstalled = msgApi.isWXAppInstalled();
		boolean isPaySupported;
		// getWXAppSupportAPI reports the API level of the installed WeChat, and the comparison
		// below with the fixed minimum sets isPaySupported.
		int wxSdkVersion = msgApi.getWXAppSupportAPI();
		// 支持支付的最低微信版本
		if (wxSdkVersion >= 0x22000001){ 
			isPaySupported = true;
		} 
		else
		{
			isPaySupported = false;
		}

		// The install check is made before the support check, so a missing WeChat gets its own
		// message even though the version was already read.
		if (!isInstalled) {
			mContext.sendBroadcast(new Intent("weixin_pay_fail_broadcast"));
			ToastUtils.show(mContext, "请安装微信！");
			return;
		}

		if (isPaySupported) {
			PayReq req = new PayReq();
			// appId comes from the constant rather than the order; the remaining fields are copied
			// unchanged from the parsed result.
			req.appId = "YOUR_WEIXIN_APP_ID";
			req.partnerId = result.partnerId;
			req.prepayId = result.prepayId;
			req.nonceStr = result.nonceStr;
			req.timeStamp = result.timeStamp;
			req.packageValue = result.packageValue;
			req.sign = result.sign;
			msgApi.sendReq(req);
		} else {
			mContext.sendBroadcast(new Intent("weixin_pay_fail_broadcast"));
			ToastUtils.show(mContext, "微信当前版本不支持此支付，请更新微信！");
		}

	}
}
