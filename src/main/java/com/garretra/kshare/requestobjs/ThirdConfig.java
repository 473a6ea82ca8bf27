/*
 * Supplies share-message templates for third-party targets and fills them with room data. mConfig
 * is a static map that addThirdInfo fills, keyed "<target>_<kind>" such as "qq_room_new".
 * mDefaultConfig holds built-in templates keyed by kind alone, and getThirdInfo chooses between
 * the two maps. ThirdInfo finds the <...> placeholders in a template with processMsg and fills
 * them in formatMsg, using ThirdInfoMsg constants to carry the values. Static helpers also load
 * the config and report the push client id through doAPI.
 */
package com.garretra.kshare.requestobjs;

import android.content.Context;
import android.text.TextUtils;

import com.igexin.sdk.PushManager;
import com.garretra.kshare.API.APIKey;
import com.garretra.kshare.http.KHttpRequest;
import com.garretra.kshare.utils.ULog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class ThirdConfig extends RequestObj {

    private static String TAG = "ThirdConfig";
    /**
     * Static and shared by every instance; it starts empty but non-null.
     */
    public static HashMap<String, ThirdInfo> mConfig = new HashMap<String, ThirdConfig.ThirdInfo>();
    /**
     * Static, so setTag on any instance changes the value that every instance sees.
     */
    public static String mTag = "";
    public String getuiid;
    /**
     * Built-in templates keyed by the ThirdInfoType value only, such as "room_new". An anonymous
     * HashMap subclass puts the six entries in its instance initializer.
     */
    public static HashMap<String, ThirdInfo> mDefaultConfig = new HashMap<String, ThirdInfo>() {
        private static final long serialVersionUID = 1L;
        {
            // <playurl> has no ThirdInfoMsg constant, so processMsg maps it to None and formatMsg
            // removes it.
            ThirdInfo room_new = new ThirdInfo("我在爱唱现场秀开房啦（房间名：<roomname>，房间ID：<roomid>）！小伙伴们快来一起唱歌吧！<playurl>",
                                               "http://play.example/third/index.php",
                                               "http://cdn1.example/kwei/images/live_weibo.jpg");
            put(ThirdInfoType.RoomNew.valueOf(), room_new);

            ThirdInfo room_info = new ThirdInfo("我正在爱唱现场秀K歌（房间名：<roomname>, ID：<roomid>）！小伙伴们快来一起唱歌吧！<playurl>",
                                                "http://play.example/third/index.php",
                                                "http://cdn2.example/star/img/room/room_info.png");
            put(ThirdInfoType.RoomInfo.valueOf(), room_info);

            ThirdInfo room_pk = new ThirdInfo("我正在爱唱比赛现场（房间名：<roomname>，房间ID：<roomid>），排名<rank>，大家快来试试吧！",
                                              "http://play.example/third/index.php",
                                              "");
            put(ThirdInfoType.RoomPk.valueOf(), room_pk);

            ThirdInfo room_rank = new ThirdInfo("我刚刚在爱唱现场秀比赛中一展歌喉，结果备受追捧，速来膜拜我的比赛好成绩！更多精彩尽在 @爱唱官方。",
                                              "http://play.example/third/index.php",
                                              "");
            put(ThirdInfoType.RoomRank.valueOf(), room_rank);

            // The message is empty, so processMsg returns null and formatMsg(room, rank) returns
            // "".
            ThirdInfo fanchang = new ThirdInfo("", "http://play2.example/kg/php/playv2.php", "");
            put(ThirdInfoType.FanChang.valueOf(), fanchang);

            ThirdInfo invite = new ThirdInfo("我在爱唱开房唱歌，还能视频直播，快来和我一起愉快玩耍吧！",
                                             "http://play.example/kg/php/playv3.php?gallavia=4365385",
                                             "http://cdn3.example/sys/gallavia.jpg");
            put(ThirdInfoType.InviteFriends.valueOf(), invite);
        }
    };

    public ThirdConfig() {
        super();
    }

    /**
     * Calls the same API twice on one object, changing the cache policy and synchronous mode
     * before each call. The first call is blocking and uses the only-use-cache policy; the second
     * is non-blocking and uses the use-cache-when-failed policy.
     */
    public static void initThirdConfig() {
        ThirdConfig config = new ThirdConfig();
        config.setCachePolicy(KHttpRequest.HttpCachePolicy.Cache_Policy_OnlyUseCache);
        config.setSynchronous(true);
        config.doAPI(APIKey.APIKey_Get_Third_Config);
        config.setCachePolicy(KHttpRequest.HttpCachePolicy.Cache_Policy_UseCacheWhenFailed);
        config.setSynchronous(false);
        config.doAPI(APIKey.APIKey_Get_Third_Config);
    }

    /**
     * Stores the push SDK client id for the given context in getuiid before doAPI sends the
     * update.
     */
    public static void updateGetuiId(Context c) {
        ThirdConfig config = new ThirdConfig();
        config.getuiid = PushManager.getInstance().getClientid(c);
        config.doAPI(APIKey.APIKey_USER_UPDATE_GETUI_ID);
    }

    public static class ThirdInfo {
        public ThirdInfo(String _msg, String _url, String img) {
            msg = _msg;
            url = _url;
            imgurl = img;
        }

        @Override
        public String toString() {
            return "msg: " + msg + "; url: " + url + "; imgurl: " + imgurl;
        }

        public String msg;
        public String url;
        public String imgurl;
        
        // Collects the <...> placeholders found in msg, in order of appearance
        public List<ThirdInfoMsg> processMsg(){
            // Returns null for an empty msg. Each pass searches for '<' starting from the previous
            // '>' and takes the text up to the next '>', mapping it with ThirdInfoMsg.getType.
            // "A<roomname>B<rank>" gives [RoomName, Rank], and an unknown tag gives None. A '<'
            // with no later '>' sets index to -1, which ends the loop.
            List<ThirdInfoMsg> list = null;
            if(!TextUtils.isEmpty(msg)){
                list = new ArrayList<ThirdInfoMsg>();
                int index = 0;
                do{
                    int nextindex = msg.indexOf("<",index);
                    if(nextindex < 0)
                        break;
                    else{
                        int end = msg.indexOf(">",nextindex);
                        if(end > 0){
                            String key = msg.substring(nextindex,end + 1);
                            list.add(ThirdInfoMsg.getType(key));
                        }
                        index = end;
                    }
                }while(index > 0);
            }
            return list;
        }
        
        /**
         * Replaces every match of each constant's key with its current value. The key is used as a
         * regex and the value is quoted, so a '$' or '\' in the value is inserted literally.
         * Afterwards any leftover <...> text is removed non-greedily, including bracketed text
         * that a value brought in. A null or empty list returns msg unchanged.
         */
        public String formatMsg(List<ThirdInfoMsg> list){
            String tmp = msg;
            if(list != null && list.size() != 0){
                for(int i = 0;i < list.size();i++){
                    ThirdInfoMsg info = list.get(i);
                    tmp = tmp.replaceAll(info.getKey(), Matcher.quoteReplacement(info.getValue()));
                }
                tmp = tmp.replaceAll("<.*?>", "");
            }
            return tmp;
        }
        
        /**
         * Resets each found constant and then sets Rank from rank, RoomId from room.rid and
         * RoomName from room.name, leaving "" when rank is empty or room is null. The values stay
         * on the shared enum constants after the call. Example: "ID: <roomid><playurl>" with
         * room.rid "12" gives "ID: 12".
         */
        public String formatMsg(Room room,String rank){
            List<ThirdInfoMsg> list = processMsg();
            String tmp;
            if(list == null)
                tmp = msg;
            else{
                for(int i = 0;i < list.size();i++){
                    if(list.get(i) != null){
                        list.get(i).setValue("");
                        switch(list.get(i)){
                        case Rank:
                            if(!TextUtils.isEmpty(rank))
                                list.get(i).setValue(rank);
                            break;
                        case RoomId:
                            if(room != null)
                                list.get(i).setValue(room.rid);
                            break;
                        case RoomName:
                            if(room != null)
                                list.get(i).setValue(room.name);
                            break;
                        default:
                            list.get(i).setValue("");
                            break;
                        }
                    }
                }
                tmp = this.formatMsg(list);
            }
            
            return tmp;
        }
    }

    public String getTag() {
        return mTag;
    }

    public void setTag(String tag) {
        mTag = tag;
    }

    public void dumpConfig() {
        if (mConfig != null) {
            Iterator<Map.Entry<String, ThirdInfo>> iter = mConfig.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, ThirdInfo> entry = iter.next();
                Object key = entry.getKey();
                Object val = entry.getValue();
                ULog.d(TAG, key + ": " + val);
            }
        }
    }

    /**
     * Stores msg under the composite key from makeKey, replacing any earlier entry for that pair.
     * If either type is null or None, no key is formed and nothing is stored.
     */
    public void addThirdInfo(ThirdType type, ThirdInfoType thirdinfotype, ThirdInfo msg) {
        String key = makeKey(type, thirdinfotype);
        if (mConfig == null)
            mConfig = new HashMap<String, ThirdInfo>();

        if (!TextUtils.isEmpty(key)) {
            mConfig.put(key, msg);
        }
    }

    /**
     * Joins the two values with "_", so QQ and RoomNew give "qq_room_new".
     */
    public static String makeKey(ThirdType type, ThirdInfoType thirdinfotype) {
        if (type == null || thirdinfotype == null || type == ThirdType.None
            || thirdinfotype == ThirdInfoType.None)
            return null;

        return type.valueOf() + "_" + thirdinfotype.valueOf();
    }

    /**
     * With a valid key it returns the mConfig entry, which is null if that pair was never added.
     * The kind-only default is used only when mConfig is null or no key can be formed: for
     * example, (None, RoomNew) returns the default "room_new" template.
     */
    public static ThirdInfo getThirdInfo(ThirdType type, ThirdInfoType thirdinfotype) {
        String key = makeKey(type, thirdinfotype);
        if (!TextUtils.isEmpty(key)) {
            if (mConfig != null)
                return mConfig.get(key);
            return mDefaultConfig.get(thirdinfotype.valueOf());
        } else {
            return mDefaultConfig.get(thirdinfotype.valueOf());
        }
    }

    /**
     * Share targets, each with the lower-case string used in config keys. getType matches a string
     * ignoring case and returns None for empty or unknown input.
     */
    public static enum ThirdType {
        None("none"), QQ("qq"), QQWeiBo("qqweibo"), WXFriend("wx_friend"), WXFriends("wx_friends"), QQZone(
                                                                                                            "qqzone"), SINA(
                                                                                                                            "sina");
        private String value;

        private ThirdType(String _value) {
            this.value = _value;
        }

        public String valueOf() {
            return value;
        }

        public static ThirdType getType(String _value) {
            if (TextUtils.isEmpty(_value))
                return ThirdType.None;
            else if (_value.equalsIgnoreCase(QQ.valueOf()))
                return ThirdType.QQ;
            else if (_value.equalsIgnoreCase(QQWeiBo.valueOf()))
                return ThirdType.QQWeiBo;
            else if (_value.equalsIgnoreCase(WXFriend.valueOf()))
                return ThirdType.WXFriend;
            else if (_value.equalsIgnoreCase(WXFriends.valueOf()))
                return ThirdType.WXFriends;
            else if (_value.equalsIgnoreCase(QQZone.valueOf()))
                return ThirdType.QQZone;
            else if (_value.equalsIgnoreCase(SINA.valueOf()))
                return ThirdType.SINA;
            else
                return ThirdType.None;
        }
    }

    /**
     * Message kinds, whose strings are the mDefaultConfig keys and the second part of mConfig
     * keys. getType ignores case, so "ROOM_PK" gives RoomPk.
     */
    public static enum ThirdInfoType {
        None("none"), RoomNew("room_new"), RoomInfo("room_info"), RoomPk("room_pk"), RoomRank("room_rank"), InviteFriends(
                                                                                                                           "invite"), FanChang(
                                                                                                                                               "fanchang");
        private String value;

        private ThirdInfoType(String _value) {
            this.value = _value;
        }

        public String valueOf() {
            return value;
        }

        public static ThirdInfoType getType(String _value) {
            if (TextUtils.isEmpty(_value))
                return ThirdInfoType.None;
            else if (_value.equalsIgnoreCase(RoomNew.valueOf()))
                return ThirdInfoType.RoomNew;
            else if (_value.equalsIgnoreCase(RoomInfo.valueOf()))
                return ThirdInfoType.RoomInfo;
            else if (_value.equalsIgnoreCase(RoomPk.valueOf()))
                return ThirdInfoType.RoomPk;
            else if (_value.equalsIgnoreCase(RoomRank.valueOf()))
                return ThirdInfoType.RoomRank;
            else if (_value.equalsIgnoreCase(FanChang.valueOf()))
                return ThirdInfoType.FanChang;
            else if (_value.equalsIgnoreCase(InviteFriends.valueOf()))
                return ThirdInfoType.InviteFriends;
            else
                return ThirdInfoType.None;
        }
    }
    
    /**
     * Placeholder tags that each carry a mutable value. Each constant is a single shared instance,
     * so a value set by setValue stays for every later template until it is reset. setValue turns
     * null into "".
     */
    public static enum ThirdInfoMsg{
        None("none"),RoomName("<roomname>"),RoomId("<roomid>"),Rank("<rank>");
        private String key;
        private String value = "";
        
        private ThirdInfoMsg(String str){
            key = str;
        }
        
        public String getKey(){
            return key;
        }
        
        public void setValue(String str){
            if(str == null)
                value = "";
            else
                value = str;
        }
        
        public String getValue(){
            return value;
        }
        
        public static ThirdInfoMsg getType(String key){
            if(TextUtils.isEmpty(key))
                return None;
            else if(key.equalsIgnoreCase(RoomName.getKey()))
                return ThirdInfoMsg.RoomName;
            else if(key.equalsIgnoreCase(RoomId.getKey()))
                return ThirdInfoMsg.RoomId;
            else if(key.equalsIgnoreCase(Rank.getKey()))
                return ThirdInfoMsg.Rank;
            else
                return ThirdInfoMsg.None;
        }
    }
}
