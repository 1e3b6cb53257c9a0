/*
 * Attaches each plugin to a shared binding built on a test messenger and calls its channel methods
 * as the Dart side would. call sends a MethodCall through the messenger and turns whichever result
 * callback fires into text, such as success 0, error plus a code, or notImplemented. Each test
 * then compares that text against the expected reply.
 */
package plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;

import app.cytaza.facebook_auth.FacebookAuthPlugin;
import com.dorratro.ftexture.FTextureLibPlugin;
import com.dorratro.player_prefs.PlayerPrefsPlugin;
import com.evtavo.app_install_date.AppInstallDatePlugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** The Flutter plugins as the engine attaches them, called on their channels as Dart would. */
@RunWith(RobolectricTestRunner.class)
public class FlutterPluginsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One messenger serves every plugin in a test, so a channel answers only while some handler is
     * registered on it.
     */
    private final BinaryMessenger messenger = new BinaryMessenger();
    private final FlutterPlugin.FlutterPluginBinding binding =
            new FlutterPlugin.FlutterPluginBinding(context, messenger, new TextureRegistry());

    private String call(String channel, String method) {
        return call(channel, method, null);
    }

    private String call(String channel, String method, Object arguments) {
        StringBuilder answer = new StringBuilder();
        // Each result callback appends to the builder; the text is read as soon as send returns,
        // so only replies given before then are seen.
        messenger.send(channel, new MethodCall(method, arguments), new MethodChannel.Result() {
            public void success(Object result) {
                answer.append("success ").append(result);
            }

            public void error(String errorCode, String errorMessage, Object errorDetails) {
                // Only the code is kept, so tests compare against error plus the code.
                answer.append("error ").append(errorCode);
            }

            public void notImplemented() {
                answer.append("notImplemented");
            }
        });
        return answer.toString();
    }

    @Test
    public void facebookAuthAnswersThePlatformVersionUntilDetached() {
        FacebookAuthPlugin plugin = new FacebookAuthPlugin();
        plugin.onAttachedToEngine(binding);
        assertEquals("success Android " + Build.VERSION.RELEASE, call("facebook_auth", "getPlatformVersion"));
        assertEquals("notImplemented", call("facebook_auth", "logIn"));
        plugin.onDetachedFromEngine(binding);
        // After detaching, the channel has no handler and answers notImplemented.
        assertEquals("notImplemented", call("facebook_auth", "getPlatformVersion"));
    }

    @Test
    public void fTextureAnswersWithTextureIdsAndReleasesEachSurfaceOnce() {
        new FTextureLibPlugin().onAttachedToEngine(binding);
        // Texture ids follow creation order here: the game surface gets 0 and the icon surface
        // gets 1.
        assertEquals("success 0", call("ftexture_sys_channel", "createGameSurface"));
        assertEquals("success 1", call("ftexture_sys_channel", "createIconSurface", Map.of("objTexture", 7)));
        // Created with Integer 7 and disposed with Long 7L, yet the key still matches; the next
        // dispose finds nothing and answers false.
        assertEquals("success true", call("ftexture_sys_channel", "disposeIconSurface", Map.of("objTexture", 7L)));
        assertEquals("success false", call("ftexture_sys_channel", "disposeIconSurface", Map.of("objTexture", 7)));
        assertEquals("success true", call("ftexture_sys_channel", "disposeGameSurface"));
        // Each surface is released once; a second dispose answers false.
        assertEquals("success false", call("ftexture_sys_channel", "disposeGameSurface"));
    }

    @Test
    public void appInstallDateAnswersTheFirstInstallTime() {
        // Sets the first-install time on the shadow's package info; the plugin returns it
        // unchanged.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).firstInstallTime = 1700000000123L;
        new AppInstallDatePlugin().onAttachedToEngine(binding);
        assertEquals("success 1700000000123", call("app_install_date", "getInstallDate"));
        assertEquals("notImplemented", call("app_install_date", "getUpdateDate"));
    }

    @Test
    public void playerPrefsKeepValuesInThePackagesPrefsFile() {
        new PlayerPrefsPlugin().onAttachedToEngine(binding);
        PlayerPrefsPlugin.setString("name", "Ann");
        PlayerPrefsPlugin.setInt("level", 7);
        PlayerPrefsPlugin.setFloat("volume", 0.5f);
        // Values are stored in the shared-preferences file named after the package name plus
        // .v2.playerprefs.
        assertEquals("Ann", context.getSharedPreferences(context.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE).getString("name", null));
        assertEquals(7, PlayerPrefsPlugin.getInt("level"));
        assertEquals(0.5f, PlayerPrefsPlugin.getFloat("volume"), 0f);
        // A missing int key reads as 0.
        assertEquals(0, PlayerPrefsPlugin.getInt("missing"));
        PlayerPrefsPlugin.deleteKey("name");
        // hasKey answers 1 or 0 rather than a boolean.
        assertEquals(0, PlayerPrefsPlugin.hasKey("name"));
        assertNull(PlayerPrefsPlugin.getString("name"));
        assertEquals(1, PlayerPrefsPlugin.hasKey("level"));
        PlayerPrefsPlugin.deleteAll();
        // deleteAll removes every key, not only the one deleted before.
        assertEquals(0, PlayerPrefsPlugin.hasKey("level"));
    }
}
