/*
 * Keeps an in-memory list of log entries, held by a lazily created singleton, and serialises it to
 * JSON. addLog stores nothing until setEnabled(true) has been called, and it also ignores a null
 * event. Once 300 entries are stored, further entries are dropped rather than replacing older
 * ones. toJson writes the entries as {"logs":[{"id":..., "r":...}]}. If building the JSON throws,
 * it returns a fixed error payload instead.
 */
package com.almedex.applovinmax;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FAdsLogStorage {

    private static FAdsLogStorage instance;
    /**
     * Static flag, false by default, so logging stays off until it is switched on.
     */
    private static boolean enabled = false;

    private ArrayList<FAdsLogEntry> logs = new ArrayList<FAdsLogEntry>();

    private FAdsLogStorage() {}

    private static FAdsLogStorage getInstance() {
        if (instance==null) {
            instance = new FAdsLogStorage();
        }
        return instance;
    }


    private ArrayList<FAdsLogEntry> getLogs() {
        // Recreates the list if it is null, so callers never get null back.
        if (logs==null) {
            logs = new ArrayList<FAdsLogEntry>();
         }
        return logs;
    }

    protected static String toJson( ) {
        JSONObject data = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            for(FAdsLogEntry log : getInstance().getLogs()) {
                JSONObject rec = new JSONObject();
                // "id" holds the event's toString() value and "r" holds the record text passed to
                // addLog.
                rec.put("id", log.getId());
                rec.put("r", log.getRecord());
                array.put(rec);
            }
            data.put("logs", array);
        } catch (Exception ignored) {
            return "{\"logs\":[{\"id\":\"error_creating_json\"}]}";
        }
        return data.toString();
    }

    public static void addLog(FAdsLogEvent event,  String rec) {
        if (!enabled) {
            return;
        }
        if (event==null) {
            return;
        }
        try {
            // Cap of 300 entries. Once it is reached, new records are dropped and existing ones
            // are kept.
            if (getInstance().getLogs().size()<300) {
                // The entry id is taken from event.toString().
                getInstance().getLogs().add(new FAdsLogEntry(event.toString(), rec));
            }
        } catch (Exception e) {
            FAdsLog.Printer.INSTANCE.log("storeLog error: %s ", e.getLocalizedMessage());
        }

    }

    protected static void setEnabled(boolean value) {
        enabled = value;
    }
}
