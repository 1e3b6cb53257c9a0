/*
 * Supplies two durations, each computed by FAdsMath.scale from a seconds value and a factor of
 * 1000. Each result is cached in a Kotlin Lazy, so the getters reuse the stored value.
 */
package b;

import com.lanbezo.admobmediation.FAdsMath;

import kotlin.Lazy;
import kotlin.LazyKt;

public abstract class FAdsDurations {

    /**
     * The default Kotlin lazy is synchronized, so concurrent first reads share one computation.
     */
    public static final Lazy<Long> fiveSeconds = LazyKt.lazy(FAdsDurations::fiveSecondsInMillis);

    public static final Lazy<Long> sixtySeconds = LazyKt.lazy(FAdsDurations::sixtySecondsInMillis);

    /**
     * Recomputes on every call, while getSixtySeconds reads the cached value.
     */
    public static final long sixtySecondsInMillis() {
        return FAdsMath.scale(60.0, 1000);
    }

    public static final long fiveSecondsInMillis() {
        return FAdsMath.scale(5.0, 1000);
    }

    public static final long getSixtySeconds() {
        return sixtySeconds.getValue();
    }

    public static final long getFiveSeconds() {
        return fiveSeconds.getValue();
    }
}
