/*
 * Sets up a simulated device under Robolectric, then replays a script against the running app one
 * line at a time. run() fixes the process id, page size, disk sizes and consent URL, registers an
 * H.264 encoder, creates the manifest's providers and only then builds the main activity. Each
 * script line either goes to idle, admob, click, broadcast or flutter, or is parsed by Call, which
 * finds a class, walks static fields and chains reflective calls through invoke and convert. After
 * every line that succeeds, device() builds the activities the app started and unwinds finished
 * ones. Every result goes through show() on its way to standard output. The activity, the plugins
 * by class name, the last ad loaded per format and the activity stack all live in fields that
 * every line shares.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Debug;
import android.os.Looper;
import android.system.OsConstants;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dalmelio.xcmp.ConsentServer;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.Adapter;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationBannerAd;
import com.google.android.gms.ads.mediation.MediationBannerAdCallback;
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration;
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback;
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;

import com.unity3d.player.HappyColorActivity;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowOs;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start: the host part of the game. It starts HappyColorActivity under Robolectric, then runs
 * the script named by -Dscript, one call a line, as the game's C# side would make them:
 * {@code pkg.Class.method(args)[.method(args)...]}, with JSON literals, {@code activity},
 * {@code proxy:pkg.Interface} or {@code files:name} (a path in the app's files folder) as arguments,
 * {@code idle <ms>} to let due work run,
 * {@code flutter pkg.Plugin [channel method [JSON arguments]]} to call a Flutter plugin as Dart would,
 * {@code admob pkg.Adapter format [parameter]} to load a Google Mobile Ads custom event,
 * {@code broadcast action} to send a system broadcast to the app's receivers, and
 * {@code click <text>} to tap the links of that text in the web page on screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Start.DeviceActivityManager.class, LoadingWebView.class})
public class Start {
    // The main activity: script calls, ad loads, clicks and broadcasts act on it, and device()
    // treats it as the bottom of the stack, the one that gets the result when the last pushed
    // activity finishes.
    private Activity activity;
    // One messenger serves every plugin binding and every flutter() send, so a plugin attached on
    // one line can be called on later lines.
    private final BinaryMessenger messenger = new BinaryMessenger();
    private final TextureRegistry textures = new TextureRegistry();
    // Keyed by the class name exactly as the script writes it, so a later flutter line for the
    // same class reuses the attached plugin rather than attaching it again.
    private final Map<String, FlutterPlugin> plugins = new HashMap<>();
    // The ad each load passed to onSuccess, keyed by the format word (banner, interstitial or any
    // other word); a later load of the same format replaces it, and "admob show" reads it.
    private final Map<String, Object> loaded = new HashMap<>();
    /** The app's running activities, the top first, each with the request that started it. */
    private final Deque<Object[]> task = new ArrayDeque<>();

    // The whole script is one test. A line that throws is printed and the script goes on, so the
    // test fails only on errors outside the line loop, such as a missing script property or a
    // failing setup.
    @Test
    public void run() throws Exception {
        // The device: this process, its memory pages and its disk.
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        // This 4096 matches ShadowStatFs's fixed 4096-byte block size, which is why the host byte
        // counts below are divided by it: for example 500,000,000,000 free bytes become
        // 122,070,312 free blocks.
        ShadowOs.setSysconfValue(OsConstants._SC_PAGE_SIZE, 4096);
        File root = new File("/");
        ShadowStatFs.registerStats(root, (int) (root.getTotalSpace() / 4096), (int) (root.getFreeSpace() / 4096),
                (int) (root.getUsableSpace() / 4096));
        // Only when no URL was given is the consent server started, so a run can point the app at
        // another server by setting xcmp.url itself.
        if (System.getProperty("xcmp.url") == null) {
            System.setProperty("xcmp.url", ConsentServer.start());
        }
        avcEncoder();
        // Providers are created before the activity is built, matching Android, where an app's
        // providers exist before its first activity starts.
        startProviders();
        // setup() takes the activity through create, start, postCreate, resume and visible before
        // any script line runs.
        activity = Robolectric.buildActivity(HappyColorActivity.class).setup().get();
        // Set only after setup(), so whatever the activity read while creating and resuming came
        // from the package info's earlier value; only later calls see the current time.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).firstInstallTime =
                System.currentTimeMillis(); // installed now
        // The script file is read whole up front, and each line runs, and has device() settle the
        // activity stack, before the next line starts.
        for (String raw : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            try {
                // For example "idle 250" lets 250 ms of real and looper time pass before the line
                // is printed.
                if (line.startsWith("idle ")) {
                    idle(Long.parseLong(line.substring(5).trim()));
                    System.out.println("> " + line);
                } else if (line.startsWith("admob ")) {
                    // The split keeps at most three words, so a server parameter may contain
                    // spaces: "admob a.B banner {\"x\": 1}" gives [a.B, banner, {"x": 1}].
                    System.out.println("> " + line + " = " + admob(line.substring(6).trim().split("\\s+", 3)));
                } else if (line.startsWith("click ")) {
                    // The link text is kept whole, so text with spaces such as "Accept all" is
                    // matched as one string.
                    System.out.println("> " + line + " = " + click(line.substring(6).trim()) + " tapped");
                } else if (line.startsWith("broadcast ")) {
                    // Only the action is sent, with no data or extras; idle(0) then runs whatever
                    // the delivery queued on the main looper before the line prints.
                    activity.sendBroadcast(new Intent(line.substring(10).trim()));
                    idle(0);
                    System.out.println("> " + line);
                } else if (line.startsWith("flutter ")) {
                    // The split keeps at most four words: plugin class, channel, method, and the
                    // rest of the line as one JSON argument that may contain spaces.
                    System.out.println("> " + line + " = " + flutter(line.substring(8).trim().split("\\s+", 4)));
                } else {
                    // Any other line is a call chain, parsed and run by Call.
                    Object result = new Call(line).run();
                    System.out.println("> " + line + " = " + show(result));
                }
                // Only reached when the line did not throw, so activities a failing line started
                // are picked up after the next line that succeeds.
                device();
            } catch (Throwable t) {
                // Reflective calls wrap the called code's exception in InvocationTargetException;
                // one level is unwrapped so the log shows the app's own exception.
                Throwable cause = t instanceof java.lang.reflect.InvocationTargetException ? t.getCause() : t;
                System.out.println("> " + line + " threw " + cause);
            }
        }
        // Runs what fell due after the last line before the test ends.
        idle(0);
    }

    /**
     * The device: an activity of this app that the code starts runs on top, and when it finishes it
     * is stopped and destroyed and hands its result back to the one below; what other apps would
     * show prints one line.
     */
    private void device() throws Exception {
        // Repeats until a pass changes nothing, because an activity just built or a result just
        // delivered can start or finish further activities.
        for (boolean changed = true; changed; ) {
            changed = false;
            IntentForResult started;
            // Drains every start recorded so far. A plain startActivity arrives with request code
            // -1, which the >= 0 tests treat as wanting no result.
            while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
                System.out.println("startActivity " + show(started.intent) + (started.requestCode >= 0 ? " for result " + started.requestCode : ""));
                ComponentName component = started.intent.getComponent();
                // Only intents naming a component of this package are built; an implicit intent,
                // such as a share chooser, or another app's component is only printed.
                if (component != null && component.getPackageName().equals(activity.getPackageName())) {
                    Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
                    // The controller is pushed with the request that started it, so that on
                    // finishing the result can be matched back to that request.
                    task.push(new Object[] {Robolectric.buildActivity(type, started.intent).setup(), started});
                    changed = true;
                }
            }
            // Only the top of the stack is checked, so an activity lower down that finishes stays
            // until those above it are gone.
            if (!task.isEmpty() && ((ActivityController<?>) task.peek()[0]).get().isFinishing()) {
                Object[] top = task.pop();
                // Pause, stop and destroy run in Android's order before the result is read from
                // the finished activity's shadow.
                Activity finished = ((ActivityController<?>) top[0]).pause().stop().destroy().get();
                IntentForResult request = (IntentForResult) top[1];
                if (request.requestCode >= 0) {
                    // The result goes to the next activity down, or to the main one when the stack
                    // is empty; receiveResult finds the request code from the original intent and
                    // calls onActivityResult.
                    Activity below = task.isEmpty() ? activity : ((ActivityController<?>) task.peek()[0]).get();
                    shadowOf(below).receiveResult(request.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
                }
                changed = true;
            }
        }
    }

    /** The device's H.264 encoder: it passes NV12 frames up to 1920x1080 on as they come. */
    public static void avcEncoder() {
        // Advertises a single encoder for video/avc at up to 1920x1080, accepting only
        // YUV420SemiPlanar (NV12) input.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.start.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080))
                        .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420SemiPlanar}).build()).build());
        // Each buffer holds one NV12 frame: 1920*1080 luma bytes (2,073,600) plus half that for
        // the interleaved chroma, 3,110,400 in all. The codec copies each input buffer to its
        // output unchanged, so the "encoded" bytes are the raw frame.
        ShadowMediaCodec.addEncoder("c2.start.avc.encoder", new ShadowMediaCodec.CodecConfig(1920 * 1080 * 3 / 2, 1920 * 1080 * 3 / 2, (in, out) -> out.put(in)));
    }

    /** The device's activity manager: a process's memory info is this process's, from Linux (in kB). */
    @Implements(ActivityManager.class)
    public static class DeviceActivityManager extends ShadowActivityManager {
        /**
         * Reads /proc/<pid>/smaps_rollup for each pid, so it needs Linux, and a pid without that
         * file makes the whole call throw. A line "Private_Dirty:   1234 kB" splits into
         * [Private_Dirty:, 1234, kB], so otherPrivateDirty becomes 1234. Every other MemoryInfo
         * field keeps its default. Because run() set the pid to this JVM's, asking for the app's
         * pid reads the JVM's own memory.
         */
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) throws Exception {
            Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
            for (int i = 0; i < pids.length; i++) {
                infos[i] = new Debug.MemoryInfo();
                for (String line : Files.readAllLines(Paths.get("/proc/" + pids[i] + "/smaps_rollup"))) {
                    String[] words = line.split("\\s+");
                    if (words[0].equals("Private_Dirty:")) {
                        infos[i].otherPrivateDirty = Integer.parseInt(words[1]);
                    } else if (words[0].equals("Private_Clean:")) {
                        infos[i].otherPrivateClean = Integer.parseInt(words[1]);
                    }
                }
            }
            return infos;
        }
    }

    /** Creates the manifest's content providers, as Android does at app start (androidx.startup's starts ProcessLifecycleOwner). */
    @SuppressWarnings("unchecked")
    public static void startProviders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // GET_META_DATA keeps each provider's meta-data for providers that read their manifest
        // entries. providers is null when the manifest declares none, hence the empty array; each
        // class is built by name and given its ProviderInfo on create, in the order the package
        // info lists them.
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers;
        for (ProviderInfo provider : providers == null ? new ProviderInfo[0] : providers) {
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name)).create(provider);
        }
    }

    /** Lets real time pass for background threads while the main looper runs what falls due. */
    private static void idle(long ms) throws InterruptedException {
        // Steps through real and looper time together, 10 ms at a time, so work that background
        // threads post to the main thread runs near when it falls due: idle 25 sleeps and advances
        // 10, 10, then 5. Zero or a negative count takes no steps.
        for (long left = ms; left > 0; left -= 10) {
            Thread.sleep(Math.min(10, left));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, left)));
        }
        // Finally runs everything already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps, in page order, each link with this text in the web page on screen (the top dialog's, else
     * the activity's): its client hears it as a WebView tells a tap.
     */
    @SuppressWarnings("deprecation")
    private int click(String text) {
        // The latest dialog counts only while it is showing; otherwise the activity's window is
        // searched.
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView web = webView((dialog != null && dialog.isShowing() ? dialog.getWindow() : activity.getWindow()).getDecorView());
        // Searches only the HTML last given through loadDataWithBaseURL. The link's content must
        // equal the text exactly, with no inner tags or extra spaces, and the href is taken as
        // written, with entities such as &amp; left as they are; for text "OK", <a class="b"
        // href="x:y">OK</a> yields "x:y".
        Matcher link = Pattern.compile("<a [^>]*href=\"([^\"]*)\"[^>]*>" + Pattern.quote(text) + "</a>")
                .matcher(shadowOf(web).getLastLoadDataWithBaseURL().data);
        int tapped = 0;
        for (; link.find(); tapped++) {
            // The deprecated String form is called, and what the client returns is ignored, so the
            // count is the number of matches, not the number of links the client handled.
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1));
        }
        return tapped;
    }

    // Depth first, with children before the view itself and in child order; a WebView is itself a
    // ViewGroup, so a WebView nested inside one would be returned instead of the outer one. Gives
    // null when none is found.
    private static WebView webView(View view) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof WebView ? (WebView) view : null;
    }

    /**
     * Attaches the Flutter plugin (once, as the engine would), then delivers the method call on the
     * channel; the answer shows when the plugin gives it.
     */
    private String flutter(String[] words) throws Exception {
        FlutterPlugin plugin = plugins.get(words[0]);
        if (plugin == null) {
            plugin = (FlutterPlugin) Class.forName(words[0]).getConstructor().newInstance();
            // The binding gets the application context and the shared messenger and texture
            // registry; an ActivityAware plugin then also gets the main activity.
            plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(activity.getApplicationContext(), messenger, textures));
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(new ActivityPluginBinding(activity));
            }
            plugins.put(words[0], plugin);
        }
        // "flutter a.B" alone, or with only a channel, stops here after attaching.
        if (words.length < 3) {
            return "attached";
        }
        String call = words[1] + "." + words[2];
        // Shared between the result callback and the code after the send, and guarded by locking
        // it, because a plugin may answer from another thread.
        String[] answer = {null};
        // The JSON argument is turned into Dart-style maps and lists; without one the call's
        // arguments are null.
        messenger.send(words[1], new MethodCall(words[2], words.length > 3 ? dart(new JSONTokener(words[3]).nextValue()) : null),
                new MethodChannel.Result() {
                    public void success(Object result) {
                        answer("success(" + show(result) + ")");
                    }

                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        answer("error(" + errorCode + ", " + errorMessage + ", " + errorDetails + ")");
                    }

                    public void notImplemented() {
                        answer("notImplemented");
                    }

                    // An answer given before the send returns is kept for the call's own line;
                    // after that, and for any second answer, it prints on a line of its own.
                    private void answer(String text) {
                        synchronized (answer) {
                            if (answer[0] == null) {
                                answer[0] = text; // shown on the call's line
                            } else {
                                System.out.println("flutter answer " + call + ": " + text);
                            }
                        }
                    }
                });
        // Takes any answer given so far and marks the slot "later". A plugin that replies
        // success(1) inside the call shows "success(1)" on the line; one replying afterwards from
        // a background thread prints "flutter answer ch.m: success(1)".
        synchronized (answer) {
            String now = answer[0];
            answer[0] = "later";
            return now == null ? "(answer later)" : now;
        }
    }

    /**
     * Google Mobile Ads' mediation of a custom event: {@code admob <Adapter class> <format> [<server
     * parameter>]} makes the adapter by class name, initializes it and loads the format;
     * {@code admob show <format>} shows what loaded last (a banner's view goes on the activity).
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private String admob(String[] words) throws Exception {
        // A banner's view is added to the activity at wrap_content in both directions; other
        // formats get showAd(Context) called by reflection. If nothing has loaded for that format,
        // ad is null and the line reports a NullPointerException.
        if (words[0].equals("show")) {
            Object ad = loaded.get(words[1]);
            if (ad instanceof MediationBannerAd) {
                activity.addContentView(((MediationBannerAd) ad).getView(), new ViewGroup.LayoutParams(-2, -2));
            } else {
                ad.getClass().getMethod("showAd", Context.class).invoke(ad, activity);
            }
            return "shown";
        }
        // Each load makes and initializes a new adapter instance, with an empty configuration
        // list.
        Adapter adapter = (Adapter) Class.forName(words[0]).getConstructor().newInstance();
        adapter.initialize(activity, () -> System.out.println("admob initialized"), new ArrayList<>());
        Bundle server = new Bundle();
        // Custom events read their server parameter under the key "parameter"; with no third word
        // the key is present but maps to null.
        server.putString("parameter", words.length > 2 ? words[2] : null);
        // One proxy serves as the load callback and as the ad callback of every format: onSuccess
        // stores the ad and returns the proxy itself, so the adapter's later events also print.
        // Each call prints its first argument; any method other than onSuccess returns null.
        MediationAdLoadCallback callback = (MediationAdLoadCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MediationAdLoadCallback.class, MediationBannerAdCallback.class, MediationInterstitialAdCallback.class,
                        MediationRewardedAdCallback.class}, (self, m, a) -> {
                    System.out.println("admob " + words[1] + " " + m.getName() + (a == null ? "" : "(" + show(a[0]) + ")"));
                    if (m.getName().equals("onSuccess")) {
                        loaded.put(words[1], a[0]);
                        return self;
                    }
                    return null;
                });
        // banner and interstitial are matched by name; any other word loads a rewarded ad. The
        // result arrives through the callback later, so the line shows only "loading".
        if (words[1].equals("banner")) {
            adapter.loadBannerAd(new MediationBannerAdConfiguration(activity, server, 0, AdSize.BANNER), callback);
        } else if (words[1].equals("interstitial")) {
            adapter.loadInterstitialAd(new MediationInterstitialAdConfiguration(activity, server, 0), callback);
        } else {
            adapter.loadRewardedAd(new MediationRewardedAdConfiguration(activity, server, 0), callback);
        }
        return "loading";
    }

    /** A JSON value as Dart's codec hands it over: maps, lists and plain values. */
    private static Object dart(Object json) throws Exception {
        // Objects become HashMaps, so key order is not kept; arrays become ArrayLists, built
        // recursively. JSONObject.NULL becomes null and other values stay as org.json parsed them:
        // {"a":[1,null]} becomes {a=[1, null]}.
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, dart(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(dart(((JSONArray) json).get(i)));
            }
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }

    // Formats a value for the log. null, numbers and booleans print as they are; text is wrapped
    // in quotes without escaping; intents list their extras; arrays show element by element. A
    // class with its own toString uses it, and anything else shows its getters.
    static String show(Object value) {
        if (value == null || value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        if (value instanceof CharSequence) {
            return '"' + value.toString() + '"';
        }
        if (value instanceof Intent) { // with what its toString() hides: the data, type and extras (a chooser's intent too)
            Bundle extras = ((Intent) value).getExtras();
            List<String> shown = new ArrayList<>();
            for (String key : extras == null ? new ArrayList<String>() : extras.keySet()) {
                shown.add(key + "=" + show(extras.get(key)));
            }
            // toInsecureString only marks extras as "(has extras)"; that marker is replaced by the
            // listed extras, each passed through show, so a chooser's inner intent extra is shown
            // in full. For extras {a=1} the end reads "extras[a=1] }".
            return ((Intent) value).toInsecureString().replace("(has extras) }", "extras" + shown + " }");
        }
        if (value.getClass().isArray()) {
            List<String> items = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(show(Array.get(value, i)));
            }
            return items.toString();
        }
        try {
            // An override anywhere above the class, other than Object's own, takes priority over
            // the getter listing.
            if (value.getClass().getMethod("toString").getDeclaringClass() != Object.class) {
                return value.toString();
            }
        } catch (NoSuchMethodException ignored) {
        }
        // A plain holder: its getters' values.
        List<String> fields = new ArrayList<>();
        // Lists public, non-static, no-argument get* and is* methods not declared by Object, so
        // getClass is left out. A getter that throws is skipped, and the entries are sorted as
        // text so their order is stable: "Holder[getName=\"x\", isReady=true]".
        for (Method m : value.getClass().getMethods()) {
            String n = m.getName();
            if (m.getParameterCount() == 0 && m.getDeclaringClass() != Object.class && !Modifier.isStatic(m.getModifiers())
                    && (n.startsWith("get") || n.startsWith("is"))) {
                try {
                    fields.add(n + "=" + show(m.invoke(value)));
                } catch (Exception ignored) {
                }
            }
        }
        fields.sort(null);
        return value.getClass().getSimpleName() + fields;
    }

    /** One line of the script: a static call, then calls on what each call returned. */
    private class Call {
        private final String text;
        private int pos;

        Call(String text) {
            this.text = text;
        }

        /**
         * For "a.b.C.INSTANCE.m(1).n()", the head is "a.b.C.INSTANCE.m", the method is m and the
         * parts are [a, b, C, INSTANCE]. The head needs at least one dot, and a nested class must
         * be written with $ because Class.forName needs it.
         */
        Object run() throws Exception {
            String head = name();
            int dot = head.lastIndexOf('.');
            Object target = null;
            Class<?> type = null;
            // The longest prefix that is a class; what follows are static fields (INSTANCE, Companion).
            String[] parts = head.substring(0, dot).split("\\.");
            int i = parts.length;
            // The decrement runs once more after a class is found, so i ends at the index of the
            // class's last part: in the example "a.b.C" is found at length 3, i ends at 2, and
            // field reading starts at parts[3].
            for (; i > 0 && type == null; i--) {
                try {
                    type = Class.forName(String.join(".", Arrays.copyOf(parts, i)));
                } catch (ClassNotFoundException ignored) {
                }
            }
            if (type == null) {
                throw new ClassNotFoundException(head.substring(0, dot));
            }
            // The first field is read statically (target null) and later ones on the previous
            // value. type becomes the field's declared type, so the method is looked up on that
            // type, not on the value's runtime class.
            for (int f = i + 1; f < parts.length; f++) {
                Field field = (target == null ? type : target.getClass()).getField(parts[f]);
                target = field.get(target);
                type = field.getType();
            }
            Object result = invoke(type, target, head.substring(dot + 1), args());
            // Each further ".name(...)" is looked up on the runtime class of the previous result,
            // so a null result there throws. Text after a closing parenthesis that is not a dot is
            // ignored.
            while (pos < text.length() && text.charAt(pos) == '.') {
                pos++;
                String method = name();
                result = invoke(result.getClass(), result, method, args());
            }
            return result;
        }

        /**
         * Reads up to the next '(' or the end; a name with no parenthesis leaves pos at the end,
         * and args() then fails.
         */
        private String name() {
            int start = pos;
            while (pos < text.length() && text.charAt(pos) != '(') {
                pos++;
            }
            return text.substring(start, pos).trim();
        }

        /**
         * Enters just past the expected '('; arguments are separated by commas, with spaces
         * allowed around them.
         */
        private List<Object> args() throws ClassNotFoundException {
            List<Object> args = new ArrayList<>();
            pos++; // (
            skipSpaces();
            while (text.charAt(pos) != ')') {
                args.add(value());
                skipSpaces();
                if (text.charAt(pos) == ',') {
                    pos++;
                    skipSpaces();
                }
            }
            pos++; // )
            return args;
        }

        private void skipSpaces() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        private Object value() throws ClassNotFoundException {
            char c = text.charAt(pos);
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                for (pos++; text.charAt(pos) != '"'; pos++) {
                    char ch = text.charAt(pos);
                    if (ch == '\\') {
                        ch = text.charAt(++pos);
                        switch (ch) {
                            case 'n': ch = '\n'; break;
                            case 't': ch = '\t'; break;
                            case 'r': ch = '\r'; break;
                            case 'b': ch = '\b'; break;
                            case 'f': ch = '\f'; break;
                            case 'u': ch = (char) Integer.parseInt(text.substring(pos + 1, pos + 5), 16); pos += 4; break;
                            default: break;
                        }
                    }
                    sb.append(ch);
                }
                pos++;
                return sb.toString();
            }
            int start = pos;
            while (pos < text.length() && text.charAt(pos) != ',' && text.charAt(pos) != ')') {
                pos++;
            }
            String word = text.substring(start, pos).trim();
            if (word.equals("null")) {
                return null;
            } else if (word.equals("true") || word.equals("false")) {
                return Boolean.valueOf(word);
            } else if (word.equals("activity")) {
                return activity;
            } else if (word.startsWith("proxy:")) {
                return proxy(word.substring(6));
            } else if (word.startsWith("files:")) {
                return new File(activity.getFilesDir(), word.substring(6)).getPath(); // a path in the app's files folder
            }
            // Whole numbers become Long and the rest Double: "3" gives 3L and "-2.5" gives -2.5.
            // An unknown word fails in Double.valueOf with NumberFormatException.
            return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
        }
    }

    /** An object of the interface that prints each call made on it. */
    private static Object proxy(String name) throws ClassNotFoundException {
        Class<?> type = Class.forName(name);
        // toString, hashCode and equals are answered here without printing, so the proxy can be
        // logged and compared quietly. Each other call prints its arguments through show and
        // returns the empty value for its return type.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, m, a) -> {
            switch (m.getName()) {
                case "toString": return "proxy:" + name;
                case "hashCode": return System.identityHashCode(self);
                case "equals": return self == a[0];
                default: break;
            }
            List<String> shown = new ArrayList<>();
            for (Object o : a == null ? new Object[0] : a) {
                shown.add(show(o));
            }
            System.out.println("proxy " + type.getSimpleName() + "." + m.getName() + "(" + String.join(", ", shown) + ")");
            return defaultValue(m.getReturnType());
        });
    }

    // false for boolean; for the numeric primitives, zero converted to the type, so int gives 0
    // and double gives 0.0; void and reference types give null.
    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class) {
            return false;
        }
        if (type.isPrimitive() && type != void.class) {
            return convert(0L, type);
        }
        return null;
    }

    // Runs the first method or constructor with the right name and argument count whose every
    // argument converts. Java does not specify the order reflection lists them in, so when two
    // overloads both fit, which one runs is not fixed.
    private static Object invoke(Class<?> type, Object target, String name, List<Object> args) throws Exception {
        Object instance = target;
        boolean create = name.equals("new"); // a constructor, as the game's AndroidJavaObject
        for (Executable m : create ? type.getConstructors() : type.getMethods()) {
            if (!create && !m.getName().equals(name) || m.getParameterCount() != args.size()) {
                continue;
            }
            Object[] converted = new Object[args.size()];
            boolean fits = true;
            for (int i = 0; i < converted.length && fits; i++) {
                converted[i] = convert(args.get(i), m.getParameterTypes()[i]);
                fits = converted[i] != NO_FIT;
            }
            if (!fits) {
                continue;
            }
            if (create) {
                return ((Constructor<?>) m).newInstance(converted);
            }
            // A non-static method reached with no instance is called on the class's static
            // INSTANCE field; a class without one throws NoSuchFieldException.
            if (instance == null && !Modifier.isStatic(m.getModifiers())) {
                instance = type.getField("INSTANCE").get(null); // a Kotlin object
            }
            // Needed to invoke a public method declared by a non-public class, such as an internal
            // implementation class that an earlier call returned.
            m.setAccessible(true);
            return ((Method) m).invoke(instance, converted);
        }
        throw new NoSuchMethodException(type.getName() + "." + name + " with " + args.size() + " arguments");
    }

    // Marks "does not fit" so that it is not confused with a legitimate null argument.
    private static final Object NO_FIT = new Object();

    // null fits any reference parameter but no primitive. Numbers narrow to the parameter's
    // numeric type with Java's wrapping, so 300 passed as a byte becomes 44. A Boolean fits
    // boolean, and anything else must be an instance of the parameter type, so a number for an
    // Object parameter passes as the Long itself, while a number for a String or char parameter
    // does not fit.
    private static Object convert(Object value, Class<?> type) {
        if (value == null) {
            return type.isPrimitive() ? NO_FIT : null;
        }
        if (value instanceof Number) {
            Number n = (Number) value;
            if (type == int.class || type == Integer.class) return n.intValue();
            if (type == long.class || type == Long.class) return n.longValue();
            if (type == float.class || type == Float.class) return n.floatValue();
            if (type == double.class || type == Double.class) return n.doubleValue();
            if (type == short.class || type == Short.class) return n.shortValue();
            if (type == byte.class || type == Byte.class) return n.byteValue();
        }
        if (value instanceof Boolean && (type == boolean.class || type == Boolean.class)) {
            return value;
        }
        return type.isInstance(value) ? value : NO_FIT;
    }
}
