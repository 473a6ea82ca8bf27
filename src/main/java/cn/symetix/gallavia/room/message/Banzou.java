/*
 * Holds one accompaniment track's id, name, singer and length, which parseBanzou reads from a JSON
 * object, and decides from the id alone whether the track counts as local.
 */
package cn.symetix.gallavia.room.message;

import android.text.TextUtils;

import cn.symetix.gallavia.utils.StringUtil;

import java.io.Serializable;

import org.json.JSONObject;

public class Banzou implements Serializable {

    private static final long serialVersionUID = 1L;
    public String bzid = "";
    public String name = "";
    public String singer = "";
    public long bztime = 0;
    /**
     * 当前已唱时间
     */
    public long bzhasTime = 0;

    public void parseBanzou(JSONObject banzou) {
        // A null object leaves every field unchanged.
        if (banzou != null) {
            bzid = banzou.optString("bzid", "");
            name = StringUtil.optStringFromJson(banzou, "name", "");
            singer = StringUtil.optStringFromJson(banzou, "singer", "");
            bztime = banzou.optLong("bztime", 0);
        }
    }

    /**
     * An empty id, or one that parses to an int of zero or less such as "-3", counts as local. A
     * positive int, or text that does not parse such as "abc", does not.
     */
    public boolean isLocalSong() {
        if (!TextUtils.isEmpty(bzid)) {
            try {
                int bzidInt = Integer.parseInt(bzid);
                if (bzidInt <= 0) {
                    return true;
                }
            } catch (Exception e) {
            }
            return false;

        }
        return true;
    }
}
