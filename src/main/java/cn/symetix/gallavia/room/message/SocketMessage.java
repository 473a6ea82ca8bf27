/*
 * Holds one socket exchange. Outgoing parameters are collected in MessageCommend, an ordered map
 * that is URL-encoded as UTF-8. The raw reply text goes into MessageResult, and the reply is
 * parsed for its tag, sdat and error fields and, through LiveMessage.parseResult, into a
 * LiveMessage. MessageError keeps either a numeric code or a text message. createMessage builds an
 * instance from a raw result and error string, applying the explicit error after any error found
 * in the result.
 */
package cn.symetix.gallavia.room.message;

import android.text.TextUtils;

import cn.symetix.gallavia.room.SocketRouter;

import com.garretra.kshare.API.KURL;
import com.garretra.kshare.utils.ULog;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SocketMessage {
    
    private static final String TAG = "SocketRouter";
    public static final String MSG_FINGER_KEY = "tag";
    public static final String MSG_RESULE_KEY = "result";
    public static final String MSG_ERROR_KEY = "error";
    
    public static final String MSG_ACK_SDAT = "sdat";
    
    public MessageCommend mCommend;
    public MessageError mError;
    public MessageResult mResult;
    /**
     * Read from the reply's "tag" field, and null when the reply has none.
     */
    public String mFinger;
    public String mSdat;
    
    public SocketRouter.OnSocketRouterListener mListener = null;
    
    public  SocketRouter.OnSocketRouterListener getListener() {
        return mListener;
    }

    public void setListener(SocketRouter.OnSocketRouterListener mListener) {
        this.mListener = mListener;
    }
    
    public long mBeginTime = 0;
    
    /**
     * Sends the int as its decimal string, so 1 becomes "1".
     */
    public void pushCommend(String key, int value) {
        pushCommend(key, "" + value);
    }
    
    /**
     * Creates the command on the first push. Pushing a key again replaces its value but keeps its
     * first position in the ordered map.
     */
    public void pushCommend(String key, String value) {
        if (mCommend == null) {
            mCommend = new MessageCommend();
        }
        mCommend.parameter.put(key, value);
    }
    
    /**
     * A null or empty string leaves any earlier error in place. Otherwise a new error replaces it:
     * "403" is stored as code 403, while "timeout" fails to parse and is stored as text with code
     * 0.
     */
    public void parseError(String error) {
        if (!TextUtils.isEmpty(error)) {
            mError = null;
            mError = new MessageError();
            try {
                int e = Integer.parseInt(error);
                mError.setError(e);
            } catch (Exception e) {
                mError.setErrorString(error);
            }
        }
    }
    
    /**
     * The raw text is kept even when it is not valid JSON; in that case the error becomes the text
     * "error" and the parsed message is null. A reply with no "error" key gives "", which leaves
     * the error unchanged.
     */
    public void parseResult(String result) {
        if (!TextUtils.isEmpty(result)) {
            if (mResult == null) {
                mResult = new MessageResult();
            }
            
            mResult.mResult = result;
            
            try {
                JSONObject jsonObject = new JSONObject(result);
                mFinger = jsonObject.optString("tag", null);
                mSdat = jsonObject.optString("sdat", null);
                parseError(jsonObject.optString("error"));
                mResult.mParseResult = LiveMessage.parseResult(jsonObject);
                ULog.d(TAG, "parseResult: " + mResult.mParseResult);
            } catch (JSONException e) {
                e.printStackTrace();
                parseError("error");
                mResult.mParseResult = null;
            }
        }
    }
    
    public String getSocketMessageValue() {
        return mResult != null ? mResult.getResultValue() : null;
    }
    public static class MessageCommend {
        public static final String Encoding = "UTF-8";
        public MessageKey mType = MessageKey.Message_Null;
        public Map<String, String> parameter = new LinkedHashMap<String, String>();
        
        /**
         * With no parameters the body is the literal "1". Otherwise the pairs are form-encoded in
         * UTF-8, so {name: "a b"} becomes "name=a+b".
         */
        public String messageEncode() {
            String urlString = "1";
            if (parameter.size() > 0 ) {
                urlString = URLEncodedUtils.format(KURL.getParamsList(parameter),  Encoding);
            }
            return urlString;
        }
    }
    
    public static class MessageError implements Serializable {
        private static final long serialVersionUID = 1L;
        private int mError = 0;
        private String mErrorString = "";
        
        public int getError() {
            return mError;
        }
        
        public void setError(int error) {
            this.mError = error;
        }

        /**
         * A stored text wins; otherwise the numeric code is turned into text through ContextError.
         */
        public String getErrorString() {
            return TextUtils.isEmpty(mErrorString) ? ContextError.getErrorString(mError) : mErrorString;
        }
        
        public void setErrorString(String error) {
            this.mErrorString = error;
        }
        
    }
    
    public static class MessageResult {
        public String mResult = null;
        public LiveMessage mParseResult = null;
        public String getResultValue() {
            return mResult;
        }
    }
    
    /**
     * The result is parsed first, so a non-empty error argument replaces any error taken from the
     * result JSON.
     */
    public static SocketMessage createMessage(String result, String error) {
        SocketMessage message = new SocketMessage();
        message.parseResult(result);
        message.parseError(error);
        return message;
    }
}
