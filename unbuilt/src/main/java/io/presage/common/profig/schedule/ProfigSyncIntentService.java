/*
 * Runs a background sync step in an IntentService: each delivered intent leads, on the service's
 * worker thread, to handleIntent, which takes the application context and calls
 * ProfigSyncScheduler.performSync. performSync reads the static el.a value, builds an el from the
 * application context and passes it to el.a, dropping any exception. Callers start the service
 * through ProfigSyncScheduler.startSyncService. Each step that touches com.ogury classes is
 * logged, gated on the com.adincube key through DexBridge and timed with StartTimeStats, while the
 * service's own lifecycle code is gated on the io.presage key.
 */
package io.presage.common.profig.schedule;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.ogury.ed.internal.dz;
import com.ogury.ed.internal.el;
import com.ogury.ed.internal.mq;
import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

public final class ProfigSyncIntentService extends IntentService {

    /**
     * Holds static helpers only; the one instance made in initStatics carries no state.
     */
    public static final class ProfigSyncScheduler {

        /**
         * Runs getCompanion, checkNotNullValue, createFromContext and sync in that order; any
         * Exception, including the dz that sync declares, is caught and ignored, so callers cannot
         * tell whether the sync ran.
         */
        public static void performSync(Context context) {
            try {
                el.a_2 companion = getCompanion();
                // createFromContext receives the application context, not the context passed in.
                Context applicationContext = context.getApplicationContext();
                checkNotNullValue(applicationContext, "context.applicationContext");
                sync(createFromContext(companion, applicationContext));
            } catch (Exception unused) {
            }
        }

        public static void startSyncService(Context context) {
            // The Intent names this service class explicitly and is never null, so
            // startServiceSafely always reaches context.startService.
            startServiceSafely(context, new Intent(context, ProfigSyncIntentService.class));
        }

        private ProfigSyncScheduler() {
        }

        /**
         * Public route to the private constructor; the byte is never read and only sets the
         * signature apart, and initStatics passes 0.
         */
        public ProfigSyncScheduler(byte marker) {
            this();
        }

        /**
         * A null intent returns DexBridge.generateEmptyObject's result for ComponentName instead
         * of calling startService.
         */
        public static ComponentName startServiceSafely(Context context, Intent intent) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startService(Landroid/content/Intent;)Landroid/content/ComponentName;");
            if (intent == null) {
                return (ComponentName) DexBridge.generateEmptyObject("Landroid/content/ComponentName;");
            }
            return context.startService(intent);
        }

        /**
         * Returns null when the com.adincube key is off; performSync then passes that null to
         * sync, which checks the same key before using it.
         */
        public static el createFromContext(el.a_2 companion, Context context) {
            Logger.d("AdinCube|SafeDK: Call> Lcom/ogury/ed/internal/el$a;->a(Landroid/content/Context;)Lcom/ogury/ed/internal/el;");
            if (!DexBridge.isSDKEnabled("com.adincube")) {
                return null;
            }
            StartTimeStats stats = StartTimeStats.getInstance();
            stats.startMeasure("com.adincube",
                    "Lcom/ogury/ed/internal/el$a;->a(Landroid/content/Context;)Lcom/ogury/ed/internal/el;");
            el created = companion.a(context);
            stats.stopMeasure("Lcom/ogury/ed/internal/el$a;->a(Landroid/content/Context;)Lcom/ogury/ed/internal/el;");
            return created;
        }

        /**
         * A dz thrown by el.a propagates to performSync, where it is swallowed.
         */
        public static void sync(el target) throws dz {
            Logger.d("AdinCube|SafeDK: Call> Lcom/ogury/ed/internal/el;->a(Lcom/ogury/ed/internal/el;)V");
            if (!DexBridge.isSDKEnabled("com.adincube")) {
                return;
            }
            StartTimeStats stats = StartTimeStats.getInstance();
            stats.startMeasure("com.adincube", "Lcom/ogury/ed/internal/el;->a(Lcom/ogury/ed/internal/el;)V");
            el.a(target);
            stats.stopMeasure("Lcom/ogury/ed/internal/el;->a(Lcom/ogury/ed/internal/el;)V");
        }

        public static el.a_2 getCompanion() {
            Logger.d("AdinCube|SafeDK: SField> Lcom/ogury/ed/internal/el;->a:Lcom/ogury/ed/internal/el$a;");
            if (!DexBridge.isSDKEnabled("com.adincube")) {
                return null;
            }
            StartTimeStats stats = StartTimeStats.getInstance();
            stats.startMeasure("com.adincube", "Lcom/ogury/ed/internal/el;->a:Lcom/ogury/ed/internal/el$a;");
            el.a_2 companion = el.a;
            stats.stopMeasure("Lcom/ogury/ed/internal/el;->a:Lcom/ogury/ed/internal/el$a;");
            return companion;
        }

        /**
         * Same logged, gated call to mq.a as the outer class's checkNotNullValue, with identical
         * label strings.
         */
        public static void checkNotNullValue(Object value, String expression) {
            Logger.d("AdinCube|SafeDK: Call> Lcom/ogury/ed/internal/mq;->a(Ljava/lang/Object;Ljava/lang/String;)V");
            if (!DexBridge.isSDKEnabled("com.adincube")) {
                return;
            }
            StartTimeStats stats = StartTimeStats.getInstance();
            stats.startMeasure("com.adincube",
                    "Lcom/ogury/ed/internal/mq;->a(Ljava/lang/Object;Ljava/lang/String;)V");
            mq.a(value, expression);
            stats.stopMeasure("Lcom/ogury/ed/internal/mq;->a(Ljava/lang/Object;Ljava/lang/String;)V");
        }
    }

    /**
     * Assigned only in initStatics; stays null if the io.presage key was off at class load.
     */
    public static ProfigSyncScheduler scheduler = null;

    // The scheduler is only created when SafeDK has the SDK enabled.
    static {
        Logger.d("Ogury|SafeDK: Execution> Lio/presage/common/profig/schedule/ProfigSyncIntentService;-><clinit>()V");
        if (DexBridge.isSDKEnabled("io.presage")) {
            StartTimeStats stats = StartTimeStats.getInstance();
            stats.startMeasure("io.presage",
                    "Lio/presage/common/profig/schedule/ProfigSyncIntentService;-><clinit>()V");
            initStatics();
            stats.stopMeasure("Lio/presage/common/profig/schedule/ProfigSyncIntentService;-><clinit>()V");
        }
    }

    static void initStatics() {
        scheduler = new ProfigSyncScheduler((byte) 0);
    }

    @Override
    protected final void onHandleIntent(Intent intent){
        Logger.d("Ogury|SafeDK: Execution> Lio/presage/common/profig/schedule/ProfigSyncIntentService;->onHandleIntent(Landroid/content/Intent;)V");
        // With the io.presage key off, stopSelf() is called and the intent is dropped without
        // measuring or syncing.
        if (!DexBridge.isSDKEnabled("io.presage")) {
            stopSelf();
            return;
        }
        StartTimeStats stats = StartTimeStats.getInstance();
        stats.startMeasure("io.presage",
                "Lio/presage/common/profig/schedule/ProfigSyncIntentService;->onHandleIntent(Landroid/content/Intent;)V");
        handleIntent(intent);
        stats.stopMeasure("Lio/presage/common/profig/schedule/ProfigSyncIntentService;->onHandleIntent(Landroid/content/Intent;)V");
    }

    /**
     * Uses the service's own application context; the intent argument is not read.
     */
    protected void handleIntent(Intent intent) {
        Context applicationContext = getApplicationContext();
        checkNotNullValue(applicationContext, "applicationContext");
        ProfigSyncScheduler.performSync(applicationContext);
    }

    public static void checkNotNullValue(Object value, String expression) {
        Logger.d("AdinCube|SafeDK: Call> Lcom/ogury/ed/internal/mq;->a(Ljava/lang/Object;Ljava/lang/String;)V");
        if (!DexBridge.isSDKEnabled("com.adincube")) {
            return;
        }
        StartTimeStats stats = StartTimeStats.getInstance();
        stats.startMeasure("com.adincube", "Lcom/ogury/ed/internal/mq;->a(Ljava/lang/Object;Ljava/lang/String;)V");
        mq.a(value, expression);
        stats.stopMeasure("Lcom/ogury/ed/internal/mq;->a(Ljava/lang/Object;Ljava/lang/String;)V");
    }

    public ProfigSyncIntentService() {
        // Java allows no statement before this(...) or super(...), so logging and the measure
        // start run inside the argument expression, before IntentService's constructor; the
        // measure stops only after the whole chain returns.
        this(beginConstructorMeasure());
        StartTimeStats.getInstance().stopMeasure("Lio/presage/common/profig/schedule/ProfigSyncIntentService;-><init>()V");
    }

    /**
     * The stats parameter only carries the call order; "ProfigService" is the name IntentService
     * gives its worker thread.
     */
    private ProfigSyncIntentService(StartTimeStats stats) {
        super("ProfigService");
    }

    // Logs and starts measuring before the superclass constructor runs.
    private static StartTimeStats beginConstructorMeasure() {
        Logger.d("Ogury|SafeDK: Execution> Lio/presage/common/profig/schedule/ProfigSyncIntentService;-><init>()V");
        // Key and label travel in one string joined by '|', unlike the two-argument startMeasure
        // used elsewhere.
        DexBridge.startMeasureIfSDKEnabled("io.presage|Lio/presage/common/profig/schedule/ProfigSyncIntentService;-><init>()V");
        return StartTimeStats.getInstance();
    }
}
