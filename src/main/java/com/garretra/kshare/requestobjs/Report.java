/*
 * Sends a report from the current session account against a user (toUid), a room (rid) or an item
 * given by bzid, filling the matching fields for the API layer to read and then starting the call
 * through doAPI. Fields are not cleared between calls, so one instance reused for a different kind
 * of report still carries the earlier target id.
 */
package com.garretra.kshare.requestobjs;

import com.garretra.kshare.API.APIKey;
import com.garretra.kshare.Session;

public class Report extends RequestObj {
    
    public String fromUid;
    public String toUid;
    public String rid;
    public String bzid;
    public String toNickname;
    public String reportReason;
    
    public void report(String toUid, String toNickname, String reportReason) {
        this.fromUid = Session.getCurrentAccount().uid;
        this.toUid = toUid;
        this.toNickname = toNickname;
        this.reportReason = reportReason;
        doAPI(APIKey.APIKey_Report);
    }
    
    public void reportRoom(String rid, String toNickname, String reportReason) {
        this.fromUid = Session.getCurrentAccount().uid;
        this.rid = rid;
        this.toNickname = toNickname;
        this.reportReason = reportReason;
        doAPI(APIKey.APIKey_Report);
    }
    
    /**
     * Unlike the other two methods, the caller chooses the API key, so the same fields can go to
     * whichever report endpoint that key selects.
     */
    public void reportBanZou(String bzid, String toNickname,String reportReason, APIKey key) {
        this.fromUid = Session.getCurrentAccount().uid;
        this.bzid = bzid;
        this.toNickname = toNickname;
        this.reportReason = reportReason;
        doAPI(key);
    }
}
