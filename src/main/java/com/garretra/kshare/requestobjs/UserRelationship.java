/*
 * Holds the relation between two users, and for room actions a room id, and sends the follow,
 * subscribe, push-setting, blacklist, white-list, kick, vice-admin and vote requests for it. Each
 * action method writes the ids it needs into the shared fields src_uid, dst_uid, rid and kicktime,
 * then calls doAPI with one key. Fields not set by a method keep values from earlier calls on the
 * same object. afterRequest keeps the static SimpleUserList.mUids map in step with follow and
 * unfollow results before handing off to the base class.
 */
package com.garretra.kshare.requestobjs;

import com.garretra.kshare.API.APIKey;
import com.garretra.kshare.Session;

import java.io.Serializable;

public class UserRelationship extends RequestObj implements Serializable {
    private static final long serialVersionUID = -455287456109888683L;
    public boolean isFollowed = false;// 是否被指定用户关注着
    public boolean isFollow = false;// 是否关注着指定用户
    public boolean isBlacked = false;//是否在黑名单中
    public boolean isAddedWhiteList = false;    //是否被连麦白名单
    public boolean isViceAdmin = false;         //是否为副主
    public String src_uid = null;// 源用户id
    public String dst_uid = null;// 目标用户id
    public String rid = null;// 房间id
    public String tid = "";//微博id
    public long kicktime = 0;
    public boolean subscribing;//是否订阅了用户
    public boolean receive_subscription = true;

    /**
     * 获取和当前用户的关系
     * @param uid 被查询的用户uid，查询与当前登陆用户的关系（登陆用户在session中）
     */
    public void getRelationShipWithMe(String uid){
        dst_uid = uid;
        // Apart from touPiao this is the only method that sets src_uid, so later actions on this
        // object keep the session uid in it.
        src_uid = Session.getCurrentAccount().uid;
        doAPI(APIKey.APIKey_UserRelationship_GetRelation);
    }

    /**
     * 关注用户
     * @param uid 被关注用户uid
     */
    public void follow(String uid){
        dst_uid = uid;
        doAPI(APIKey.APIKey_UserRelationship_SetFollow);
    }

    /**
     * 取消关注用户
     * @param uid 被取消关注用户uid
     */
    public void unFollow(String uid){
        dst_uid = uid;
        doAPI(APIKey.APIKey_UserRelationship_SetUnfollow);
    }

    /**
     * 订阅用户
     */
    public void subscribe(String uid){
        dst_uid = uid;
        doAPI(APIKey.APIKey_USER_SUBSCRIBE);
    }

    /**
     * 退订用户
     */
    public void unSubscribe(String uid){
        dst_uid = uid;
        doAPI(APIKey.APIKey_USER_UNSUBSCRIBE);
    }

    /**
     * 获取订阅用户的推送设置
     */
    public void getTuiSongSetting(){
        // Sets no id fields, so whatever dst_uid, src_uid and rid hold from earlier calls stay in
        // place for this request; closeTuiSong and openTuiSong behave the same.
        doAPI(APIKey.APIKey_USER_TUISONG_SETTING);
    }

    /**
     * 关闭推送
     */
    public void closeTuiSong() {
        doAPI(APIKey.APIKey_USER_DISABLE_RECEIVE_SUBSCRIPTION);
    }

    /**
     * 打开推送
     */
    public void openTuiSong() {
        doAPI(APIKey.APIKey_USER_ENABLE_RECEIVE_SUBSCRIPTION);
    }

    public void touPiao(String uid) {
        // Unlike the other actions, the given uid goes into src_uid, not dst_uid.
        src_uid = uid;
        doAPI(APIKey.APIKey_WEIBO_QZVOTE);
    }

    @Override
    public boolean afterRequest(RequestStatus prevStatus) {
        // mApiKey names the action last sent; only follow and unfollow change state here, and only
        // when getErrno() returns -1000. dst_uid is read here, so it must still hold the uid that
        // request was sent for.
        switch (mApiKey){
            case APIKey_UserRelationship_SetFollow://关注一个用户
                if(getErrno() == -1000){
                    //成功关注用户后才将其加入SimpleUserList的mUids列表中
                    SimpleUserList.mUids.put(dst_uid, dst_uid);
                }
                break;
            case APIKey_UserRelationship_SetUnfollow://取消关注用户
                if(getErrno() == -1000){
                    SimpleUserList.mUids.remove(dst_uid);
                }
                break;
            default:
                break;
        }
        // The base afterRequest runs last for every key and errno, and its result is what this
        // returns.
        return super.afterRequest(prevStatus);
    }

    public void addBlack(String uid) {
        dst_uid = uid;
        doAPI(APIKey.APIKey_UserBlack_Add);
    }

    public void delBlack(String uid) {
        dst_uid = uid;
        doAPI(APIKey.APIKey_UserBlack_Del);
    }

    public void checkBlackWithMe(String uid) {
        dst_uid = uid;
        doAPI(APIKey.APIKey_UserBlack_Check);
    }

    public void addWhite(String uid,String rid){
        this.rid = rid;
        dst_uid = uid;
        doAPI(APIKey.APIKey_UserWhite_Add);
    }

    public void delWhite(String uid,String rid){
        this.rid = rid;
        dst_uid = uid;
        doAPI(APIKey.APIKey_UserWhite_Del);
    }

    public void checkWhiteWithMe(String uid,String rid){
        this.rid = rid;
        dst_uid = uid;
        doAPI(APIKey.APIKey_UserWhite_Check);
    }

    public void kickUser(String uid,String rid,long kicktime){
        this.dst_uid = uid;
        this.rid = rid;
        this.kicktime = kicktime;
        doAPI(APIKey.APIKey_Kick_User);
    }

    /**
     * The room id lands in the same rid field the white-list and kick methods use.
     */
    public void addAdmin(String uid, String roomid) {
        this.dst_uid = uid;
        this.rid = roomid;
        doAPI(APIKey.APIKey_Add_Vice_Admin);
    }

    public void delAdmin(String uid, String roomid) {
        this.dst_uid = uid;
        this.rid = roomid;
        doAPI(APIKey.APIKey_Del_Vice_Admin);
    }
}
