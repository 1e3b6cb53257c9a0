/*
 * Keeps process-wide ad response state in static fields: a bounded queue of recent response ids,
 * the current response id, the current network name and a callback. Every member is static except
 * clearAll, which still resets the shared fields but leaves the callback.
 */
package com.almedex.admobmediation;

import androidx.annotation.Nullable;

import java.util.concurrent.LinkedBlockingDeque;

public class FAdsV4ResponseIdStore {

   /**
    * Capacity is 10. addLast on a full deque throws IllegalStateException, so an eleventh id is
    * rejected until one is removed or cleared.
    */
   private static final LinkedBlockingDeque<String> responseIds = new LinkedBlockingDeque<>(10);
   private static String responseId = "";
   private static String networkName = "";
   private static FAdsV4Callback callback = null;

   @Nullable
   public static FAdsV4Callback getCallback() {
      return callback;
   }

   public static void setCallback(FAdsV4Callback callback) {
      FAdsV4ResponseIdStore.callback = callback;
   }

   public static String getResponseId() {
      return responseId;
   }

   public static void setResponseId(String responseId) {
      FAdsV4ResponseIdStore.responseId = responseId;
   }

   public static String getNetworkName() {
      return networkName;
   }

   public static void addResponseId(String responseId) {
      FAdsV4ResponseIdStore.responseIds.addLast(responseId);
   }

   public static void setNetworkName(String networkName) {
      FAdsV4ResponseIdStore.networkName = networkName;
   }

   /**
    * Returns the most recently added id, or null when empty. An exception, such as
    * NoSuchElementException if the deque empties between the check and the read, is logged and
    * yields null.
    */
   @Nullable
   public static String getLastResponseId() {
      try {
         if (!responseIds.isEmpty()) {
            return responseIds.getLast();
         } else {
            return null;
         }
      } catch (Exception ex) {
         FAdsV4Utils.logDebug("banner getBannerResponseId error: " + ex.getLocalizedMessage());
      }
      return null;
   }

   /**
    * Removes only the first occurrence of an equal id; absent ids are ignored.
    */
   public static void removeResponseId(String responseId) {
      FAdsV4ResponseIdStore.responseIds.remove(responseId);
   }

   /**
    * Resets to the empty string rather than null, so getResponseId returns a non-null value after
    * clearing.
    */
   public static void clearResponseId() {
      FAdsV4ResponseIdStore.responseId = "";
   }

   public static void clearResponseIds() {
      FAdsV4ResponseIdStore.responseIds.clear();
   }

   public static void clearNetworkName() {
      FAdsV4ResponseIdStore.networkName = "";
   }

   public void clearAll() {
      FAdsV4ResponseIdStore.responseIds.clear();
      FAdsV4ResponseIdStore.responseId = "";
      FAdsV4ResponseIdStore.networkName = "";
   }
}
