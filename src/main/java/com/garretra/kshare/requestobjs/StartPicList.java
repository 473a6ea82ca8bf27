/*
 * Builds a list of StartPic entries from a JSON response string in a single call to parse.
 */
package com.garretra.kshare.requestobjs;

import com.garretra.kshare.utils.ULog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StartPicList extends RequestObj implements Serializable {

    private static final long serialVersionUID = 988287172609888123L;

    public String tag = "0";

    public List<StartPic> mStartPics = new ArrayList<StartPic>();

    /**
     * Expects {"tag": ..., "items": [{"items": [pic, pic, ...]}]}. Only the first outer item is
     * read, and each non-null inner element becomes a StartPic that is appended. mStartPics is not
     * cleared first, so a second call adds to the earlier entries. Invalid JSON or a non-object
     * element is caught and printed, and the entries added before it are kept.
     */
    public void parse(String jsonStr) {
        try {
            JSONObject jsonValue = new JSONObject(jsonStr);
            if (null != jsonValue) {
                // A missing tag gives "", replacing the "0" default.
                tag = jsonValue.optString("tag");

                JSONArray array = jsonValue.optJSONArray("items");
                if (null != array && 0 != array.length()) {
                    jsonValue = array.getJSONObject(0);
                    if (null != jsonValue) {
                        ULog.d("StartPic", "jsonValue =" + jsonValue);
                        array = jsonValue.optJSONArray("items");
                        if (null != array && 0 != array.length()) {
                            for (int i = 0; i < array.length(); i++) {
                                if (array.get(i) != null && array.get(i) != JSONObject.NULL) {
                                    StartPic startPic = new StartPic();
                                    startPic.parse(array.getJSONObject(i));
                                    mStartPics.add(startPic);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
