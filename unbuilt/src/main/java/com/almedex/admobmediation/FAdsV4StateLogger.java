/*
 * Keeps a list of state log entries in a lazily created singleton, adding entries only while
 * logging is enabled. The list is capped at 300 entries. toJson serializes the list as an object
 * with a "logs" array of id and result pairs, for example {"logs":[{"id":"A","r":"x"}]} for one
 * entry.
 */
package com.almedex.admobmediation;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FAdsV4StateLogger {

   private static FAdsV4StateLogger instance;
   private static boolean enabled;

   private ArrayList<FAdsV4StateLogEntry> logs = new ArrayList<>();

   private FAdsV4StateLogger() {
   }

   private static FAdsV4StateLogger getInstance() {
      if (instance == null) {
         instance = new FAdsV4StateLogger();
      }
      return instance;
   }

   protected static void setEnabled(boolean value) {
      enabled = value;
   }

   protected static boolean getEnabled() {
      return enabled;
   }

   private ArrayList<FAdsV4StateLogEntry> getLogs() {
      if (logs == null) {
         logs = new ArrayList<>();
      }
      return logs;
   }

   protected static String toJson() {
      JSONObject s = new JSONObject();
      JSONArray array = new JSONArray();
      try {
         for (FAdsV4StateLogEntry elem : getInstance().getLogs()) {
            JSONObject elemObj = new JSONObject();
            elemObj.put("id", elem.getId());
            elemObj.put("r", elem.getResult());
            array.put(elemObj);
         }
         s.put("logs", array);
      } catch (Exception e) {
         // On any JSON failure, a fixed one-entry payload is returned instead, so the caller still
         // gets parseable text.
         return "{\"logs\":[{\"id\":\"error_creating_json\"}]}";
      }
      return s.toString();
   }

   public static void storeLog(FAdsV4State state, String log) {
      // When logging is disabled or the state is null, the call returns before anything is
      // written, including the debug line.
      if (!enabled) return;
      if (state == null) return;
      FAdsV4Utils.logDebug("state: " + state.name() + "(" + state + "): " + log);
      try {
         // keep at most 300 entries
         if (getInstance().getLogs().size() < 300) {
            // Once 300 entries exist, later logs are discarded, and older entries are never
            // evicted.
            getInstance().getLogs().add(new FAdsV4StateLogEntry(state.toString(), log));
         }
      } catch (Exception e) {
         FAdsV4Utils.logDebug("storeLog error: " + e.getLocalizedMessage());
      }
   }

}
