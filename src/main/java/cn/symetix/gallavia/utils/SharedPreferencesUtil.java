/*
 * Persists small app settings in Android SharedPreferences files, and serialized objects in
 * private app files, mostly as static save/get pairs. Tone settings live in the toning_prf file,
 * clock deltas and a first-run flag in record_prf, and room passwords as one delimited string in
 * room_info. Machine quality levels are stored as ints in two separate files reached through the
 * application singleton. Some video room values go through PreferencesUtils instead of direct
 * SharedPreferences access. Getters return fixed defaults when a key was never written, so callers
 * can read before any save.
 */
package cn.symetix.gallavia.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.garretra.kshare.KShareApplication;
import com.garretra.kshare.log.SystemDevice.MachineLever;
import com.garretra.kshare.utils.PreferencesUtils;
import com.garretra.kshare.utils.ULog;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

public class SharedPreferencesUtil {
    private static String tag = "SharedPreferencesUtil";
    /**
     * Lever_Key and Video_Lever_Key are the int keys, while MachineLeverKey and
     * MachineVideoLeverKey name the separate preference files that hold them.
     */
    private static final String Lever_Key = "lever_v3";
    private static final String Video_Lever_Key = "video_lever_v3";
    private static String MachineLeverKey = "machine_lever";
    private static String MachineVideoLeverKey = "machine_lever_video";
    /**
     * Keys for the video room values, which are stored through PreferencesUtils rather than in a
     * file named here.
     */
    private static final String MachineRoomVideoAdjust = "room_support_video_adjust";
    private static final String MachineRoomVideo = "room_support_video";
    private static final String MachineRoomMonitor = "room_monitor";
    private static final String MachineRoomVideoCut = "room_support_video_cut";

    /**
     * Defaults returned by the toning getters when nothing was saved; both the current and the
     * last-saved setting fall back to these.
     */
    public static final int defalt_voice_size = 70;
    public static final int defalt_music_size =60;
    public static final int defalt_music_type = 0;
    /**
     * commit() writes synchronously, so a following getToningSetting call sees the new values.
     */
    public static void saveToningSetting(Activity context, int voice_size, int music_size, int music_type) {
        SharedPreferences pref = context.getSharedPreferences("toning_prf",
                Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putInt("voice_size", voice_size);
        editor.putInt("music_size", music_size);
        editor.putInt("music_type", music_type);
        editor.commit();
    }

    public static Integer[] getToningSetting(Activity context) {
        SharedPreferences pref = context.getSharedPreferences("toning_prf", Context.MODE_PRIVATE);
        // The array order is voice size, music size, music type; a fresh install yields {70, 60,
        // 0}.
        Integer[] toningSetting = { pref.getInt("voice_size", defalt_voice_size), pref.getInt("music_size", defalt_music_size), pref.getInt("music_type", defalt_music_type)};
        return toningSetting;
    }

    /**
     * Keeps a second copy under last_save_* keys in the same file, so the current setting can
     * change without losing the previously saved one.
     */
    public static void saveLastSaveToningSetting(Activity context, int voice_size, int music_size,
            int music_type) {
        SharedPreferences pref = context.getSharedPreferences("toning_prf",
                Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putInt("last_save_voice_size", voice_size);
        editor.putInt("last_save_music_size", music_size);
        editor.putInt("last_save_music_type", music_type);
        editor.commit();
    }

    public static Integer[] getLastSaveToningSetting(Activity context) {
        SharedPreferences pref = context.getSharedPreferences("toning_prf", Context.MODE_PRIVATE);
        // Falls back to the same defaults as getToningSetting, so before any save both getters
        // return {70, 60, 0}.
        Integer[] toningSetting = { pref.getInt("last_save_voice_size", defalt_voice_size),
                pref.getInt("last_save_music_size", defalt_music_size),
                pref.getInt("last_save_music_type",  defalt_music_type) };
        return toningSetting;
    }

    /**
     * delta_time_ms and service_delta_time_ms are independent keys in record_prf; each getter
     * returns 0 until its own saver has run.
     */
    public static void saveDeltaTime(long deltaTime, Context context) {
        SharedPreferences pref = context.getSharedPreferences("record_prf",
                Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putLong("delta_time_ms", deltaTime);
        editor.commit();
    }

    public static long getServiceDeltaTime(Context context) {
        SharedPreferences pref = context.getSharedPreferences("record_prf", Context.MODE_PRIVATE);
        long deltaTime = pref.getLong("service_delta_time_ms", 0);
        return deltaTime;
    }

    public static void saveServiceDeltaTime(long deltaTime, Context context) {
        SharedPreferences pref = context.getSharedPreferences("record_prf",
                Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putLong("service_delta_time_ms", deltaTime);
        editor.commit();
    }
    
    /**
     * The video delta, video cut and the two support flags are delegated to PreferencesUtils with
     * the key constant, passing 0 or false along with it on reads.
     */
    public static void saveServiceVideoDeltaTime(long deltaTime, Context context) {
        PreferencesUtils.savePrefLongWriteable(context, SharedPreferencesUtil.MachineRoomVideoAdjust, deltaTime);
    }

    public static long getServiceVideoDeltaTime(Context context) {
        return PreferencesUtils.loadPrefLongWriteable(context, SharedPreferencesUtil.MachineRoomVideoAdjust, 0);
    }

    public static void saveServiceVideoCut(long videocut, Context context) {
        PreferencesUtils.savePrefLongWriteable(context, SharedPreferencesUtil.MachineRoomVideoCut, videocut);
    }
    
    public static long getServiceVideoCut(Context context) {
        return PreferencesUtils.loadPrefLongWriteable(context, SharedPreferencesUtil.MachineRoomVideoCut, 0);
    }

    public static boolean getServiceVideoSupport(Context context) {
        return PreferencesUtils.loadPrefBooleanWriteable(context, SharedPreferencesUtil.MachineRoomVideo, false);
    }

    public static void saveServiceVideoSupport(Context context, boolean support) {
        PreferencesUtils.savePrefBooleanWriteable(context, SharedPreferencesUtil.MachineRoomVideo, support);
    }
    
    public static boolean getServiceVideoMonitorSupport(Context context)
    {
    	return PreferencesUtils.loadPrefBooleanWriteable(context, SharedPreferencesUtil.MachineRoomMonitor, false);	
    }
    
    public static void saveServiceVideoMonitorSupport(Context context, boolean support)
    {
    	PreferencesUtils.savePrefBooleanWriteable(context, SharedPreferencesUtil.MachineRoomMonitor, support);	
    }

    public static long getDeltaTime(Context context) {
        SharedPreferences pref = context.getSharedPreferences("record_prf", Context.MODE_PRIVATE);
        long deltaTime = pref.getLong("delta_time_ms", 0);
        return deltaTime;
    }

    /**
     * Stores the argument as given, so passing false is what marks the first tone session as done.
     */
    public static void setNoFirstTongingTime(boolean isFirst, Context context) {
        SharedPreferences pref = context.getSharedPreferences("record_prf", Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putBoolean("is_first_tonging_time", isFirst);
        editor.commit();
    }

    public static boolean isFirstTongingTime(Context context) {
        SharedPreferences pref = context.getSharedPreferences("record_prf", Context.MODE_PRIVATE);
        // Defaults to true, so an untouched install reports the first session.
        boolean isFirst = pref.getBoolean("is_first_tonging_time", true);
        return isFirst;
    }

    /**
     * Writes the object with Java serialization into a private app file, replacing any earlier
     * content. A non-Serializable graph makes writeObject throw an IOException, which is only
     * printed. Returns null in every case.
     */
    public static Object saveObjectToFile(Context mActivity, Object object, String fileName) {
        FileOutputStream fos;
        try {
            fos = mActivity.openFileOutput(fileName, Context.MODE_PRIVATE);
            ObjectOutputStream out = new ObjectOutputStream(fos);
            out.writeObject(object);
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads back a list written by saveObjectToFile and copies it into a new ArrayList; a missing
     * or unreadable file leaves the list empty rather than null.
     */
    public static List<Integer> getEmojiRentlyFromFile(Context mActivity, String fileName) {
        List<Integer> emojiRecentlyList = new ArrayList<Integer>();
        FileInputStream fis;
        try {
            fis = mActivity.openFileInput(fileName);
            ObjectInputStream in = new ObjectInputStream(fis);
            emojiRecentlyList.addAll((List<Integer>) in.readObject());
            in.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (OptionalDataException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return emojiRecentlyList;
    }

    /**
     * Returns the deserialized object, or null when the file is absent or any caught read error
     * occurs, so callers must cast and null-check.
     */
    public static Object getObjectFromFile(Context mActivity, String fileName) {
        Object mObject = null;
        FileInputStream fis;
        try {
            fis = mActivity.openFileInput(fileName);
            ObjectInputStream in = new ObjectInputStream(fis);
            mObject = in.readObject();
            in.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (OptionalDataException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mObject;
    }

    // Stored as "rid-password" pairs separated by ';'
    public static void saveRoomPassword(Activity context, HashMap<String, String> strMap) {
        // Rewrites the whole string from the map, so stored entries not in the map are dropped;
        // HashMap iteration makes the pair order unspecified.
        SharedPreferences pref = context.getSharedPreferences("room_info", Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        String prefText = null;
        Iterator<Entry<String, String>> iter = strMap.entrySet().iterator();
        while (iter.hasNext()) {
            Entry<String, String> entry = iter.next();
            // prefText starts null and TextUtils.isEmpty treats null as empty, so only the first
            // pair is written without a leading ';'. Example: {101=abc, 102=x} gives
            // 101-abc;102-x, in either order.
            if (!TextUtils.isEmpty(prefText))
                prefText += ";" + entry.getKey() + "-" + entry.getValue();
            else
                prefText = entry.getKey() + "-" + entry.getValue();
        }
        // An empty map leaves prefText null, so nothing is written and the previously stored
        // string stays.
        if (prefText != null) {
            ULog.d("SharedPreferencesUtil", "saveRoomPassword");
            editor.putString("room_password", prefText);
            editor.commit();
        }
    }

    public static String getRoomPassword(Activity context) {
        SharedPreferences pref = context.getSharedPreferences("room_info", Context.MODE_PRIVATE);
        ULog.d("SharedPreferencesUtil", "getRoomPassword");
        // Returns the raw delimited string, or an empty string if nothing was saved.
        return pref.getString("room_password", "");
    }

    public static void addRoomPassword(Activity context, String rid, String password) {
        SharedPreferences pref = context.getSharedPreferences("room_info", Context.MODE_PRIVATE);
        String prefText = pref.getString("room_password", "");
        // Appends without looking for an existing rid, so the same rid can appear twice;
        // getRoomPasswordMap then keeps the later pair.
        if (!TextUtils.isEmpty(prefText)) {
            prefText += ";" + rid + "-" + password;
        } else {
            // Here prefText is the empty default, so the result is just the new pair.
            prefText += rid + "-" + password;
        }
        Editor editor = pref.edit();
        editor.putString("room_password", prefText);
        ULog.d("SharedPreferencesUtil", "addRoomPassword");
        editor.commit();
    }

    public static HashMap<String, String> getRoomPasswordMap(Activity context) {
        HashMap<String, String> strMap = new HashMap<String, String>();
        SharedPreferences pref = context.getSharedPreferences("room_info", Context.MODE_PRIVATE);
        String prefText = pref.getString("room_password", "");
        ULog.d(tag, "getRoomPasswordMap");
        if (!TextUtils.isEmpty(prefText)) {
            // Example: 101-abc;102-x;101-y maps 101 to y and 102 to x, since later puts overwrite
            // earlier ones.
            String[] strArray = prefText.split(";");
            for (int i = 0; i < strArray.length; i++) {
                String[] password = strArray[i].split("-");
                // Pairs that don't split into exactly two parts are skipped. For example, 101-a-b
                // gives three parts and is dropped, and 101- is dropped too, because split
                // discards trailing empty strings.
                if (password.length == 2)
                    strMap.put(password[0], password[1]);
            }
        }
        return strMap;
    }
    /**
     * Encodes High, Mid and Low as 0, 1 and 2 in the machine_lever file; getMachineLever decodes
     * with the same table, so the two must change together.
     */
    public static void setMachineLever(MachineLever lever) { 
    	int lev = 0;
        switch (lever) {
        case High:
        	lev = 0;
            break;
        case Mid:
        	lev = 1;
            break;
        case Low:
        	lev = 2;
            break;
        }     
        // Goes through KShareApplication.getInstance(), so no Context parameter is needed here or
        // in the other level methods.
        SharedPreferences pref = KShareApplication.getInstance().getSharedPreferences(MachineLeverKey, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putInt(Lever_Key, lev);
        editor.commit();
    }
    
    /**
     * Needed because getMachineLever returns High both for a stored 0 and for a missing key;
     * contains() tells these two cases apart.
     */
    public static boolean isSetMachineLever() {
    	SharedPreferences pref = KShareApplication.getInstance().getSharedPreferences(MachineLeverKey, Context.MODE_PRIVATE);
    	return pref.contains(Lever_Key);
    }
    
    public static MachineLever getMachineLever() {
    	SharedPreferences pref = KShareApplication.getInstance().getSharedPreferences(MachineLeverKey, Context.MODE_PRIVATE);
    	// A stored value outside 0..2 also falls through to High.
    	int lev = pref.getInt(Lever_Key, 0);
    	MachineLever ret = MachineLever.High;
    	switch (lev) {
        case 0:
        	ret = MachineLever.High;
            break;
        case 1:
        	ret = MachineLever.Mid;
            break;
        case 2:
        	ret = MachineLever.Low;
            break;
        }     
    	return ret;
    }
    
    /**
     * Uses the same 0, 1, 2 encoding as setMachineLever, but writes to the separate
     * machine_lever_video file under video_lever_v3, so the video level is kept independently.
     */
    public static void setMachineVideoLever(MachineLever lever) {
    	int lev = 0;
        switch (lever) {
        case High:
        	lev = 0;
            break;
        case Mid:
        	lev = 1;
            break;
        case Low:
        	lev = 2;
            break;
        }     
    	SharedPreferences pref = KShareApplication.getInstance().getSharedPreferences(MachineVideoLeverKey, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.putInt(Video_Lever_Key, lev);
        editor.commit();
    }
    
    public static boolean isSetMachineVideoLever() {
    	SharedPreferences pref = KShareApplication.getInstance().getSharedPreferences(MachineVideoLeverKey, Context.MODE_PRIVATE);
    	return pref.contains(Video_Lever_Key);
    }
    
    /**
     * Mirrors getMachineLever for the video level: a missing or unknown value gives High, and
     * isSetMachineVideoLever detects an unset value.
     */
    public static MachineLever getMachineVideoLever() {
    	SharedPreferences pref = KShareApplication.getInstance().getSharedPreferences(MachineVideoLeverKey, Context.MODE_PRIVATE);
    	int lev = pref.getInt(Video_Lever_Key, 0);
    	MachineLever ret = MachineLever.High;
    	switch (lev) {
        case 0:
        	ret = MachineLever.High;
            break;
        case 1:
        	ret = MachineLever.Mid;
            break;
        case 2:
        	ret = MachineLever.Low;
            break;
        }     
    	return ret;
    }
    
}
