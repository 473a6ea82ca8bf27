/*
 * Describes one start-up picture entry read from JSON: its id, display window, duration, image,
 * link and type strings. parse overwrites every field from the object, and copyGuangChangItem
 * turns the entry into a GuangChang.Item.
 */
package com.garretra.kshare.requestobjs;

import com.garretra.kshare.utils.ULog;

import java.io.Serializable;

import org.json.JSONObject;

public class StartPic extends RequestObj implements Serializable {

    private static final long serialVersionUID = 988287172609888123L;

    public String id = "";

    public long endtime;
    public long starttime;
    public long duration = 3 * 1000L;
    public String access_type = "";

    public String image = "";

    public String url = "";

    public String title = "";

    public String data_type = "";

    /**
     * A null object keeps all defaults. Otherwise a missing key gives "" for a string and 0 for a
     * number, so an object without duration sets it to 0 instead of keeping 3000.
     */
    public void parse(JSONObject jsonValue) {

        if (null != jsonValue) {
            try {
                ULog.d("StartPic", "jsonValue =" + jsonValue);

                id = jsonValue.optString("id");
                endtime = jsonValue.optLong("endtime");
                starttime = jsonValue.optLong("starttime");
                // Reads the value as seconds and stores milliseconds: "duration": 5 becomes 5000.
                duration = jsonValue.optLong("duration") * 1000;

                access_type = jsonValue.optString("access_type");
                image = jsonValue.optString("image");
                url = jsonValue.optString("url");
                title = jsonValue.optString("title");
                data_type = jsonValue.optString("data_type");

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public String toString() {
        return "id: " + id + "; start: " + starttime + "; end: " + endtime + "; url: " + image;
    }
    
    /**
     * Copies only the five display strings, with data_type going into datatype; id and the times
     * are not carried over.
     */
    public GuangChang.Item copyGuangChangItem() {
        GuangChang.Item temp = new GuangChang.Item();

        temp.access_type = this.access_type;
        temp.datatype = this.data_type;
        temp.image = this.image;
        temp.title = this.title;
        temp.url = this.url;

        return temp;
    }
}
