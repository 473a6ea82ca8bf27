/*
 * One payment order or price entry for a user. getOrderInfo() and getOrderStatus() each pass one
 * API key to doAPI. parsePayOderInfo fills the full order record from JSON. parsePrice fills only
 * the display fields, reading different keys for an event notice than for a price entry. In every
 * parse path, text falls back to a label built from amount and price.
 */
package com.garretra.kshare.requestobjs;

import com.garretra.kshare.API.APIKey;

import java.io.Serializable;

import org.json.JSONObject;

public class PayOderInfo extends RequestObj implements Serializable {

    private static final long serialVersionUID = 2684030268962541021L;
    public String uid = "";
    public String price = "1";
    public String payPlatform = "";
    public long payTime = 0;
    public int payStatus = 1;
    public String subject = "爱唱币";
    public String body = "测试";

    public String orderId = "";
    public String orderStr = "";

    /**
     * Stays -1 until a parsed response carries a balance.
     */
    public int balance = -1;
    public String amount = "2000";
    public String text = "";
    public String payType = "";

    public PayOderInfo(String uid) {
        this.uid = uid;
    }

    public void getOrderInfo() {
        doAPI(APIKey.APIKey_GetOrderInfo);
    }

    public void getOrderStatus() {
        doAPI(APIKey.APIKey_GetOrderStatus);
    }

    /**
     * A missing key resets the field to "", 0 or -1 rather than keeping the declared default. For
     * example, status falls to 0 even though the field starts at 1.
     */
    public void parsePayOderInfo(JSONObject jsonValue) {
        if (jsonValue != null) {
            uid = jsonValue.optString("uid", "");
            price = jsonValue.optString("total_fee", "");
            payPlatform = jsonValue.optString("pay_platform", "");
            payTime = jsonValue.optLong("time", 0);
            payStatus = jsonValue.optInt("status", 0);
            balance = jsonValue.optInt("balance", -1);
            subject = jsonValue.optString("subject", "");
            body = jsonValue.optString("body", "");
            orderId = jsonValue.optString("id", "");
            amount = jsonValue.optString("amount", "");
            // amount and price are assigned above, so the fallback label uses the newly parsed
            // values. For example, amount "600" and total_fee "6" give a label starting with "600"
            // with "6" in the brackets.
            text = jsonValue.optString("text", amount + "爱唱币（" + price + "元）");
        }
    }

    /**
     * For an event notice, content fills subject and title fills amount, and price is not read
     * again. In that case the fallback label uses whatever price the object already holds, "1" on
     * a fresh instance.
     */
    public void parsePrice(JSONObject jsonValue, APIKey apikey) {
        if (jsonValue != null) {
            if (apikey == APIKey.APIKey_GetPayEventNotice) {
                subject = jsonValue.optString("content", "");
                amount = jsonValue.optString("title", "2000");
                text = jsonValue.optString("text", amount + "爱唱币（" + price + "元）");
            } else {
                price = jsonValue.optString("total_fee", "1");
                amount = jsonValue.optString("amount", "2000");
                text = jsonValue.optString("text", amount + "爱唱币（" + price + "元）");
            }
        }
    }

}
