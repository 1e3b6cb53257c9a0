/*
 * Bridges a Flutter method channel named "ftexture_sys_channel" to a native library by handing it
 * Android Surfaces backed by Flutter texture entries. One game surface is held in
 * gameTextureObject, and icon surfaces sit in textureObjects, keyed by a native texture handle
 * sent from Dart. onAttachedToEngine must run first, because it sets the texture registry and
 * channel that onMethodCall uses. onDetachedFromEngine tears down the native side, then releases
 * every held entry and Surface.
 */
package com.dorratro.ftexture;

import android.graphics.SurfaceTexture;
import android.util.LongSparseArray;
import android.view.Surface;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import java.util.Map;

public class FTextureLibPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
  static {
    System.loadLibrary("FTexture");
  }

  /**
   * Pairs a Flutter texture entry with the Surface built on its SurfaceTexture, so both can be
   * released together.
   */
  public class TextureObject{
    public TextureRegistry.SurfaceTextureEntry textureEntry;
    public Surface surface;

    private TextureObject() {}
  };


  public MethodChannel channel;
  public TextureRegistry textureRegistry;
  /**
   * Keyed by the native handle passed as "objTexture", not by the Flutter texture id returned to
   * Dart.
   */
  public LongSparseArray<TextureObject> textureObjects = new LongSparseArray<TextureObject>();
  public TextureObject gameTextureObject = null;

  /**
   * Channel numbers may arrive as Integer or Long depending on size; e.g. Integer 7 gives 7,
   * Double 3.9 truncates to 3, and null or a non-number gives 0.
   */
  public final long asLong(Object o) {
    return o instanceof Long
            ? (Long) o
            : o instanceof Integer
            ? ((Integer) o).longValue()
            : o instanceof Number ? ((Number) o).longValue() : 0;
  }

  public static native void NativeRegisterAssetsManager(Object resourceManager, String root);
  public static native void NativeDestroyGameWindow();
  public static native void NativeDisposeSurface();
  public static native void NativeSetSurface(Surface surface);
  public static native int NativeGetWidth(long texture);
  public static native int NativeGetHeight(long texture);
  public static native void NativeSurfaceSetTextureContour(long texture, Surface surface);


  /**
   * Returns false when nothing is stored under the handle, so a dispose call can report whether it
   * released anything.
   */
  public final boolean releaseTexture(long textureNdx){
    TextureObject obj = textureObjects.get(textureNdx, null);
    if(obj == null){
      return false;
    }
    if(obj.textureEntry != null){
      obj.textureEntry.release();
    }
    if(obj.surface != null){
      obj.surface.release();
    }
    textureObjects.delete(textureNdx);
    return true;
  }

  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {
    this.textureRegistry = binding.getTextureRegistry();
    channel = new MethodChannel(binding.getBinaryMessenger(), "ftexture_sys_channel");
    channel.setMethodCallHandler(this);
    String assetKey = binding.getFlutterAssets().a("", "ftexture");
    NativeRegisterAssetsManager(binding.getApplicationContext().getAssets(), assetKey);
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    // The native teardown calls come before the Surfaces they were given are released below.
    FTextureLibPlugin.NativeDestroyGameWindow();
    FTextureLibPlugin.NativeDisposeSurface();
    if(gameTextureObject != null){
      if(gameTextureObject.surface != null){
        gameTextureObject.surface.release();
      }
      if(gameTextureObject.textureEntry != null){
        gameTextureObject.textureEntry.release();
      }
      gameTextureObject = null;
    }
    int l = textureObjects.size();
    for(int i=0;i<l;++i){
      TextureObject obj = textureObjects.valueAt(i);
      if(obj.surface != null){
        obj.surface.release();
      }

      if(obj.textureEntry != null){
        obj.textureEntry.release();
      }
    }
    // Clearing after the loop, rather than deleting inside it, keeps indices stable while valueAt
    // walks them.
    textureObjects.clear();

    channel.setMethodCallHandler(null);
    channel = null;

  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    // Icon calls expect a map holding "objTexture"; the game-surface calls do not read it.
    Map<String, Object> data = (Map<String, Object>) call.arguments;
    if(call.method.equals("createGameSurface")) {
      // A repeated create replaces the old game surface: native code drops it first, then its
      // entry and Surface are released before new ones are made.
      if(gameTextureObject != null) {
        FTextureLibPlugin.NativeDisposeSurface();
        if(gameTextureObject.textureEntry != null){
          gameTextureObject.textureEntry.release();
        }
        if(gameTextureObject.surface != null){
          gameTextureObject.surface.release();
        }
      }
      gameTextureObject = new TextureObject();
      gameTextureObject.textureEntry = textureRegistry.createSurfaceTexture();
      gameTextureObject.surface = new Surface(gameTextureObject.textureEntry.surfaceTexture());
      FTextureLibPlugin.NativeSetSurface(gameTextureObject.surface);
      result.success(gameTextureObject.textureEntry.id());
    } else if(call.method.equals("disposeGameSurface")){
      // Native dispose runs even when no game surface is held; the boolean reply only tells
      // whether one was released.
      FTextureLibPlugin.NativeDisposeSurface();
      if(gameTextureObject != null) {
        if(gameTextureObject.textureEntry != null){
          gameTextureObject.textureEntry.release();
        }
        if(gameTextureObject.surface != null){
          gameTextureObject.surface.release();
        }
        gameTextureObject = null;
        result.success(true);
      } else {
        result.success(false);
      }
    } else if(call.method.equals("createIconSurface")){
      long surfaceTexture = asLong(data.get("objTexture"));
      // Releases any icon already stored for this handle, so a repeated create replaces it instead
      // of leaving the old entry held.
      releaseTexture(surfaceTexture);
      int width = FTextureLibPlugin.NativeGetWidth(surfaceTexture);
      int height = FTextureLibPlugin.NativeGetHeight(surfaceTexture);

      TextureObject ice = new TextureObject();
      ice.textureEntry = this.textureRegistry.createSurfaceTexture();
      SurfaceTexture surfaceTex = ice.textureEntry.surfaceTexture();
      // Sizes the buffer to the native texture's dimensions read just above.
      surfaceTex.setDefaultBufferSize(width, height);
      ice.surface = new Surface(surfaceTex);
      FTextureLibPlugin.NativeSurfaceSetTextureContour(surfaceTexture, ice.surface);
      textureObjects.put(surfaceTexture, ice);
      result.success(ice.textureEntry.id());
    } else if(call.method.equals("disposeIconSurface")){
      long surfaceTexture = asLong(data.get("objTexture"));
      if(releaseTexture(surfaceTexture)){
        result.success(true);
      } else {
        result.success(false);
      }
    } else {
      result.notImplemented();
    }
  }
}
