// Stand-in for Meta Audience Network's settings (com.facebook.ads.AdSettings): keeps the data processing options.
package com.facebook.ads;

public class AdSettings {
    private static String[] dataProcessingOptions = new String[0];

    public static void setDataProcessingOptions(String[] options) { dataProcessingOptions = options; }
    public static void setDataProcessingOptions(String[] options, int country, int state) { dataProcessingOptions = options; }
}
