/*
 * Stores player preferences in a private SharedPreferences file named after the app package plus
 * ".v2.playerprefs", exposing static setters and getters for strings, ints and floats.
 * onAttachedToEngine must run before any static method, since prefs stays null until then.
 */
package com.dorratro.player_prefs;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

@Keep
/** PlayerPrefsPlugin */
public class PlayerPrefsPlugin implements FlutterPlugin {

  private static SharedPreferences prefs;

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    final Context context = flutterPluginBinding.getApplicationContext();
    prefs = context.getSharedPreferences(context.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {

  }

  public static void save(){
    // Applies an empty edit; each setter below already writes with apply, which saves in the
    // background.
    prefs.edit().apply();
  }

  public static void deleteKey(String key){
    prefs.edit().remove(key).apply();
  }

  public static void deleteAll(){
    prefs.edit().clear().apply();
  }

  public static  void setString(String key, String value){
    prefs.edit().putString(key, value).apply();
  }

  /**
   * Missing keys give null here, 0 from getInt and 0f from getFloat.
   */
  public static  String getString(String key){
    return prefs.getString(key,null);
  }

  public static  void setInt(String key, int value){
    prefs.edit().putInt(key, value).apply();
  }

  public static  int getInt(String key){
    return prefs.getInt(key, 0);
  }

  public static  void setFloat(String key, float value){
    prefs.edit().putFloat(key, value).apply();
  }

  public static  float getFloat(String key){
    return prefs.getFloat(key, 0f);
  }

  /**
   * Answers 1 or 0 rather than a boolean.
   */
  public static int hasKey(String key){
    return prefs.contains(key) ? 1 : 0;
  }
}
