package com.almedex.applovinmax;

import com.almedex.applovinmax.logs.LogManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class for logging and storing request states
 */
public class FAdsLogger {

    /**
     * Entries are kept for the life of the singleton and are never removed here.
     */
    private ArrayList<FAdsLogObject> lists = new ArrayList<>();

    private static FAdsLogger instance;

    private FAdsLogger() {
    }

    /**
     * Lazy singleton without synchronization.
     */
    private static FAdsLogger getInstance() {
        if (instance == null) {
            instance = new FAdsLogger();
        }
        return instance;
    }

    private ArrayList<FAdsLogObject> getLists() {
        if (lists == null) {
            lists = new ArrayList<>();
        }
        return lists;
    }

    /**
     * Is state log enabled
     */
    private static boolean IS_NEED_STATE_LOG = false;

    protected static boolean isNeedStateLog() {
        return IS_NEED_STATE_LOG;
    }

    /**
     * Turning this off only stops new entries. Stored ones remain and are still returned by
     * toJSON.
     */
    protected static void setNeedStateLog(boolean needStateLog) {
        IS_NEED_STATE_LOG = needStateLog;
    }

    /**
     * Stores a log entry (at most 300) while state logging is enabled
     *
     * @param state - {@link FAdsState} of the entry
     * @param result - text stored with the state
     */
    public static void storeLog(FAdsState state, String result) {
        if (!IS_NEED_STATE_LOG) {
            return;
        }

        if (state == null) {
            return;
        }
        try {
            // Once 300 entries exist, new ones are dropped silently and the oldest are kept.
            if (getInstance().getLists().size() < 300) {
                getInstance().getLists().add(new FAdsLogObject(state.toString(), result));
            }
        } catch (Exception e) {
            LogManager.Companion.writeLogs("storeLog error: %s ", e.getLocalizedMessage());
        }
    }

    /**
     * Transform the stored {@link ArrayList} into a {@link JSONObject}
     *
     * @return string in format -> {"logs":[{"id":"...","r":"..."}]}
     */
    protected static String toJSON() {
        // An empty list gives {"logs":[]}. A null result adds no "r" key, because org.json removes
        // a key that is put with a null value.
        JSONObject jo = new JSONObject();
        JSONArray ja = new JSONArray();
        try {
            for (FAdsLogObject item : getInstance().getLists()) {
                JSONObject obj = new JSONObject();
                obj.put("id", item.getId());
                obj.put("r", item.getResult());
                ja.put(obj);
            }
            jo.put("logs", ja);
        } catch (Exception e) {
            // On any failure a fixed one-entry JSON is returned instead of partial output.
            return "{\"logs\":[{\"id\":\"error_creating_json\"}]}";

        }
        return jo.toString();
    }
}
