/*
 * Keeps an in-memory, process-wide list of state log entries and turns it into JSON. Entries are
 * recorded only while the static flag set by setNeedStateLog is on. The single instance is created
 * on first use, and toJSON reads whatever storeLog has collected.
 */
package com.almedex.admobmediation;

import com.almedex.applovinmax.FAdsLogObject;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FAdsLogger {

    private static boolean IS_NEED_STATE_LOG = false;

    private ArrayList<FAdsLogObject> lists = new ArrayList<>();
    private static FAdsLogger instance;

    private static FAdsLogger getInstance(){
        if (instance == null) instance = new FAdsLogger();
        return instance;
    }

    private FAdsLogger() {}

    private ArrayList<FAdsLogObject> getLists(){
        if (lists == null) lists = new ArrayList<>();
        return lists;
    }

    protected static boolean isNeedStateLog() {
        return IS_NEED_STATE_LOG;
    }

    public static void setNeedStateLog(boolean flag) {
        IS_NEED_STATE_LOG = flag;
    }

    /**
     * Each accepted entry is also written to the regular log first; null states, and any call
     * while the flag is off, do nothing.
     */
    public static void storeLog(FAdsState fAdsState, String message) {
        if (!IS_NEED_STATE_LOG) return;
        if (fAdsState == null) return;
        FAdsUtils.writeLogs("state: " + fAdsState.name() + "(" + fAdsState + "): " + message);
        try {
            // Once 300 entries are held, new ones are dropped rather than replacing old ones.
            if (FAdsLogger.getInstance().getLists().size() < 300)
                FAdsLogger.getInstance().getLists().add(new FAdsLogObject(fAdsState.toString(), message));
        } catch (Exception e) {
            FAdsUtils.writeLogs("storeLog error: " + e.getLocalizedMessage());
        }
    }

    /**
     * Builds {"logs":[{"id":...,"r":...}, ...]} from each entry's getId and getResult; any failure
     * returns a fixed one-entry error document instead.
     */
    protected static String toJSON() {
        JSONObject allReports = new JSONObject();
        JSONArray arrayJSON = new JSONArray();
        try {
            for (FAdsLogObject log : FAdsLogger.getInstance().getLists()) {
                JSONObject object = new JSONObject();
                object.put("id", log.getId());
                object.put("r", log.getResult());
                arrayJSON.put(object);
            }
            allReports.put("logs", arrayJSON);
        } catch (Exception ex) {
            return "{\"logs\":[{\"id\":\"error_creating_json\"}]}";
        }
        return allReports.toString();
    }

}
