/*
 * Hands out retry delays from a configured list, stepping one entry per call and then repeating
 * the last entry, with every value raised to at least one second.
 */
package com.almedex.admobmediation;

/**
 * Provides the delay in milliseconds to wait before the next operation continues.
 */
public class FAdsV4DelaySequence {

   protected FAdsV4DelaySequence(long defaultDelay) {
      // The constructor value replaces the 10000 field default because field initializers run
      // first; for example, 500 becomes 1000.
      this.defaultDelay = Math.max(defaultDelay, MIN_DELAY_MS);
   }

   public FAdsV4DelaySequence(long defaultDelay, long[] delays) {
      this.defaultDelay = Math.max(defaultDelay, MIN_DELAY_MS);
      this.delays = delays;
   }

   /**
    * The index sticks at the last slot so the final delay repeats.
    */
   private void advance() {
      index++;
      if (index >= delays.length) {
         index = delays.length - 1;
      }
   }

   protected void setDelays(long[] delays) {
      this.delays = delays;
      index = 0;
   }


   public void reset() {
      index = 0;
   }

   private static final long MIN_DELAY_MS = 1000L;

   /**
    * The delay to be used, when no data is available.
    */
   private long defaultDelay = 10000;

   private long[] delays;
   private int index = 0;

   /**
    * Example with delays {500, 3000, 8000}: calls return 1000, 3000, 8000, 8000, and so on until
    * reset. A null or empty list yields defaultDelay on every call.
    */
   public long nextDelay() {
      if (delays == null || delays.length == 0) {
         return defaultDelay;
      }
      if (index < 0) index = 0;
      if (index >= delays.length) index = delays.length - 1;

      long d = Math.max(delays[index], MIN_DELAY_MS);
      advance();
      return d;
   }

}
