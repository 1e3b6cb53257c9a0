/*
 * Wraps an Open Measurement video ad session around a VAST video view and turns the player's
 * VideoEvent values into MediaEvents calls. The static factory builds the session with the VIDEO
 * creative type and the NATIVE owner and then creates its AdEvents. The private constructor
 * derives MediaEvents from that same session, so the session, AdEvents and MediaEvents all belong
 * to one ad. After startTracking() sets the video-started state, videoPrepared() reports start()
 * with the duration, trackVideo() forwards later player events, and both drop calls while
 * isTracking() is false. Each library access goes through a static wrapper that logs, checks
 * whether the measurement SDK is enabled and times the real call with StartTimeStats; when the SDK
 * is disabled, a wrapper returns null, a generated empty object, or nothing.
 */
package com.mopub.common;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.iab.omid.library.mopub.adsession.AdEvents;
import com.iab.omid.library.mopub.adsession.AdSession;
import com.iab.omid.library.mopub.adsession.CreativeType;
import com.iab.omid.library.mopub.adsession.Owner;
import com.iab.omid.library.mopub.adsession.media.InteractionType;
import com.iab.omid.library.mopub.adsession.media.MediaEvents;
import com.iab.omid.library.mopub.adsession.media.PlayerState;
import com.safedk.android.analytics.StartTimeStats;
import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

import java.util.Set;

/**
 * Tracks video viewability and forwards video events to the Open Measurement MediaEvents.
 *
 * Forwarded video events:
 *      start
 *      firstQuartile
 *      midpoint
 *      thirdQuartile
 *      complete
 *      pause
 *      resume
 *      bufferStart
 *      bufferFinish
 *      skipped
 *      volumeChange
 *      playerStateChange
 *      adUserInteraction
 *
 * Every Open Measurement call goes through a SafeDK wrapper that skips the call
 * while the "com.iab.omid.library" SDK is disabled.
 */
class ViewabilityTrackerVideo extends ViewabilityTracker {

    /**
     * Created from the same AdSession the base class receives. It is null when the measurement SDK
     * was disabled at construction, and the wrappers dereference it only after their enabled check
     * passes.
     */
    private MediaEvents mediaEvents;

    /**
     * Entry point for VAST video. The session is built first because both AdEvents and, inside the
     * private constructor, MediaEvents are created from it. An IllegalArgumentException from
     * session creation propagates to the caller. On the path shown the result is always a new
     * tracker, never null. The AdEvents may be null when the SDK is disabled, and the constructor
     * accepts that.
     */
    @Nullable
    static ViewabilityTracker createVastVideoTracker(
            @NonNull final View videoView, @NonNull final Set<ViewabilityVendor> vendors)
            throws IllegalArgumentException {
        // The video session is created with Owner.NATIVE
        final AdSession adSession = createAdSession(
                safedk_getSField_CreativeType_VIDEO_5d2b365ba99141ef5b92a36a50f09d8b(), vendors,
                safedk_getSField_Owner_NATIVE_1833ab5561e2c229973f35784f0c704e());

        // Must run before the constructor so the base class receives an events object tied to this
        // exact session rather than to a separate one.
        final AdEvents adEvents = safedk_AdEvents_createAdEvents_5d9a360c28e05ddd1b7f774160853843(adSession);

        // The vendors set is used only for session creation. The view becomes the view tracked by
        // the base class.
        return new ViewabilityTrackerVideo(adSession, adEvents, videoView);
    }

    /**
     * Creates MediaEvents inline in the this(...) argument list, which Java evaluates before any
     * superclass constructor runs, so the factory never has to handle MediaEvents itself.
     */
    private ViewabilityTrackerVideo(@NonNull final AdSession adSession, @Nullable final AdEvents adEvents, @NonNull final View adView)
            throws IllegalArgumentException, IllegalStateException {
        this(adSession, adEvents, adView,
                safedk_MediaEvents_createMediaEvents_d5bce19e76161c6b562b520781f76e08(adSession));
    }

    /**
     * Lets tests inject a MediaEvents instance directly, including a mock or null, and skip
     * createMediaEvents. The declared exceptions can only come from the base constructor, since
     * this body does nothing else that throws.
     */
    @VisibleForTesting
    ViewabilityTrackerVideo(@NonNull final AdSession adSession, @Nullable final AdEvents adEvents,
                            @NonNull final View adView, @Nullable final MediaEvents mediaEvents)
            throws IllegalArgumentException, IllegalStateException {
        // Java requires super() first. The inherited sessionID logged below is read only after the
        // base constructor returns.
        super(adSession, adEvents, adView);
        this.mediaEvents = mediaEvents;
        log("ViewabilityTrackerVideo() sesseionId:" + sessionID);
    }

    /**
     * Only moves the tracker to STARTED_VIDEO. No Open Measurement call is made here, so start()
     * reaches the library later, through videoPrepared().
     */
    @Override
    public void startTracking() {
        log("ViewabilityTrackerVideo.startTracking() sesseionId: " + sessionID);
        changeState(STATE.STARTED_VIDEO);
    }

    /**
     * Reports the start of the video with the given duration and full player volume.
     * Does nothing while the tracker is not tracking.
     */
    @Override
    public void videoPrepared(float autoPlay) {
        // autoPlay carries the duration handed to start(), as the log label shows. For example,
        // videoPrepared(30.0f) after startTracking() ends in start(30.0, 1.0).
        log("videoPrepared() duration= " + autoPlay);

        // Calls made before tracking begins are dropped, not queued, so a video prepared before
        // startTracking() never reports start().
        if (!isTracking()) {
            log("videoPrepared() not tracking yet: " + sessionID);
            return;
        }

        // Player volume is always reported as 1
        safedk_MediaEvents_start_4cc1906d791eece606ede77ee3695435(mediaEvents, autoPlay, 1.0F);
    }

    /**
     * Maps one player event to at most one call. Events with no case fall to default and are
     * ignored, so adding a VideoEvent value needs a new case here before it is reported.
     */
    @Override
    public void trackVideo(VideoEvent event) {
        // Events that arrive before tracking starts are dropped. The log names each dropped event
        // so the gap can be traced.
        if(!isTracking()) {
            log("trackVideo() skip event: " + event.name());
            return;
        }

        log("trackVideo() event: " + event.name() + " " + sessionID);

        // loaded() is never called; start() is reported from videoPrepared()
        switch (event) {
            // The impression is handled by the inherited trackImpression(), not by a MediaEvents
            // call.
            case AD_IMPRESSED:
                trackImpression();
                break;
            case AD_RESUMED:         // resume()
                safedk_MediaEvents_resume_e1df2e75538ff78cbd879b270e0cf039(mediaEvents);
                break;
            case AD_PAUSED:          // pause()
                safedk_MediaEvents_pause_83a5a6a4d1b5c1bec10079bc244db93d(mediaEvents);
                break;
            case AD_SKIPPED:         // skipped()
                safedk_MediaEvents_skipped_c1b9b07eeb4e297cd13b63c3db502f95(mediaEvents);
                break;
            case AD_CLICK_THRU:      // adUserInteraction(CLICK)
                safedk_MediaEvents_adUserInteraction_7eb596c495008046ad8958e6b032c913(mediaEvents,
                        safedk_getSField_InteractionType_CLICK_6a1f08a83dbd93b393f3343f874f9a76());
                break;
            // An ad error is forwarded through the same skipped() wrapper used for AD_SKIPPED.
            case RECORD_AD_ERROR:
                safedk_MediaEvents_skipped_c1b9b07eeb4e297cd13b63c3db502f95(mediaEvents);
                break;
            case AD_BUFFER_START:        // bufferStart()
                safedk_MediaEvents_bufferStart_6106e61d299c3fbd4d081e21dcf13d6f(mediaEvents);
                break;
            case AD_BUFFER_END:          // bufferFinish()
                safedk_MediaEvents_bufferFinish_f9ed6b9d6a4ac001f1b0c554ce5d9f68(mediaEvents);
                break;
            case AD_VIDEO_FIRST_QUARTILE:   // firstQuartile()
                safedk_MediaEvents_firstQuartile_80932cd8647ac1038bfb0e4f455cf1d3(mediaEvents);
                break;
            case AD_VIDEO_MIDPOINT:         // midpoint()
                safedk_MediaEvents_midpoint_cedef1273e7855f401fbdd2be7b598ac(mediaEvents);
                break;
            case AD_VIDEO_THIRD_QUARTILE:   // thirdQuartile()
                safedk_MediaEvents_thirdQuartile_021033d32617ab67dba22660daac7c33(mediaEvents);
                break;
            case AD_COMPLETE:                 // complete()
                safedk_MediaEvents_complete_daf37318878213e10018361657d2d632(mediaEvents);
                break;
            // Fullscreen and normal both go through playerStateChange, each with its PlayerState
            // constant fetched by its own field wrapper.
            case AD_FULLSCREEN:
                safedk_MediaEvents_playerStateChange_372dec7b608eeded4e5db1489f6dc431(mediaEvents,
                        safedk_getSField_PlayerState_FULLSCREEN_de1072919f611738107a9ce6dc7446b6());
                break;
            case AD_NORMAL:
                safedk_MediaEvents_playerStateChange_372dec7b608eeded4e5db1489f6dc431(mediaEvents,
                        safedk_getSField_PlayerState_NORMAL_2e528c3df9b7f28e8a1047e92d0ad0fb());
                break;
            // The new level is not passed into trackVideo, so volumeChange always reports 1.0,
            // matching the fixed volume given to start().
            case AD_VOLUME_CHANGE:
                safedk_MediaEvents_volumeChange_58637ea35406b29ea31aca61684cf48e(mediaEvents, 1.0F);
                break;
            // Covers every other VideoEvent. No call is made, and nothing is logged beyond the
            // event line above.
            default: // no-op
                break;
        }
    }

    /**
     * Returns null without creating anything when the SDK is disabled. Otherwise it times
     * createAdEvents and returns its result. An exception from the library propagates before
     * stopMeasure runs.
     */
    public static AdEvents safedk_AdEvents_createAdEvents_5d9a360c28e05ddd1b7f774160853843(final AdSession adSession) {
        Logger.d("OpenMeasurement|SafeDK: Call> Lcom/iab/omid/library/mopub/adsession/AdEvents;->createAdEvents(Lcom/iab/omid/library/mopub/adsession/AdSession;)Lcom/iab/omid/library/mopub/adsession/AdEvents;");
        // The same SDK key string gates every wrapper in this class, so enabling or disabling that
        // key switches all Open Measurement traffic from this tracker at once.
        if (!DexBridge.isSDKEnabled("com.iab.omid.library")) {
            return null;
        }
        // startMeasure takes the SDK key plus a signature string, and stopMeasure takes only the
        // signature. Both strings are identical in each wrapper and must be edited together.
        final StartTimeStats stats = StartTimeStats.getInstance();
        stats.startMeasure("com.iab.omid.library",
                "Lcom/iab/omid/library/mopub/adsession/AdEvents;->createAdEvents(Lcom/iab/omid/library/mopub/adsession/AdSession;)Lcom/iab/omid/library/mopub/adsession/AdEvents;");
        final AdEvents adEvents = AdEvents.createAdEvents(adSession);
        stats.stopMeasure("Lcom/iab/omid/library/mopub/adsession/AdEvents;->createAdEvents(Lcom/iab/omid/library/mopub/adsession/AdSession;)Lcom/iab/omid/library/mopub/adsession/AdEvents;");
        return adEvents;
    }

    /**
     * Passes the interaction type through unchanged. trackVideo supplies only CLICK, fetched by
     * its field wrapper before this call runs.
     */
    public static void safedk_MediaEvents_adUserInteraction_7eb596c495008046ad8958e6b032c913(final MediaEvents mediaEvents,
            final InteractionType interactionType) {
        Logger.d("OpenMeasurement|SafeDK: Call> Lcom/iab/omid/library/mopub/adsession/media/MediaEvents;->adUserInteraction(Lcom/iab/omid/library/mopub/adsession/media/InteractionType;)V");
        if (!DexBridge.isSDKEnabled("com.iab.omid.library")) {
            return;
        }
        final StartTimeStats stats = StartTimeStats.getInstance();
        stats.startMeasure("com.iab.omid.library",
                "Lcom/iab/omid/library/mopub/adsession/media/MediaEvents;->adUserInteraction(Lcom/iab/omid/library/mopub/adsession/media/InteractionType;)V");
        mediaEvents.adUserInteraction(interactionType);
        stats.stopMeasure("Lcom/iab/omid/library/mopub/adsession/media/MediaEvents;->adUserInteraction(Lcom/iab/omid/library/mopub/adsession/media/InteractionType;)V");
    }

    /**
     * Reached only from AD_BUFFER_END. Buffer start and finish are forwarded independently, with
     * no check here that they alternate.
     */
    public static void safedk_MediaEvents_bufferFinish_f9ed6b9d6a4ac001f1b0c554ce5d9f68(final MediaEvents mediaEvents) {
        Logger.d("OpenMeasurement|SafeDK: Call> Lcom/iab/omid/library/mopub/adsession/media/MediaEvents;->bufferFinish()V");
        if (!DexBridge.isSDKEnabled("com.iab.omid.library")) {
            return;
        }
        final StartTimeStats stats = StartTimeStats.getInstance();
        stats.startMeasure("com.iab.omid.library",
                "Lcom/iab/omid/library/mopub/adsession/media/MediaEvents;->bufferFinish()V");
        mediaEvents.bufferFinish();
        stats.stopMeasure("Lcom/iab/omid/library/mopub/adsession/media/MediaEvents;->bufferFinish()V");
    }

    /**
     * Reached only from AD_BUFFER_START. When the SDK is disabled, it returns before touching
     * mediaEvents, so a null instance is not dereferenced in that case.
     */
    public static void safedk_MediaEvents_bufferStart_6106e61d299c3fbd4d081e21dcf13d6f(final MediaEvents mediaEvents) {
        Logger.d("OpenMeasurement|SafeDK: Call> Lcom/iab/omid/library/mopub/adsession/media/MediaEvents;->bufferStart()V");
        if (!DexBridge.isSDKEnabled("com.iab.omid.library")) {
            return;
        }
        final StartTimeStats stats = StartTimeStats.getInstance();
        stats.startMeasure("com.iab.omid.library",
                "Lcom/iab/omid/library/mopub/adsession/media/MediaEvents;->bufferStart()V");
        mediaEvents.bufferStart();
        stats.stopMeasure("Lcom/iab/omid/library/mopub/adsession/media/MediaEvents;->bufferStart()V");
    }

    /**
     * Reached only from AD_COMPLETE. Nothing checks that the quartile events were sent first.
     */
    public static void safedk_MediaEvents_complete_daf37318878213e10018361657d2d632(final MediaEvents mediaEvents) {
        Logger.d("OpenMeasurement|SafeDK: Call> Lcom/iab/omid/library/mopub/adsession/media/MediaEvents;->complete()V");
        if (!DexBridge.isSDKEnabled("com.iab.omid.library")) {
            return;
        }
        final StartTimeStats stats = StartTimeStats.getInstance();
        stats.startMeasure("com.iab.omid.library",
                "Lcom/iab/omid/library/mopub/adsession/media/MediaEvents;->complete()V");
        mediaEvents.complete();
        stats.stopMeasure("Lcom/iab/omid/library/mopub/adsession/media/MediaEvents;->complete()V");
    }

    /**
     * Used only by the private constructor. When the SDK is disabled it returns null, and the
     * constructor stores that null in the field as is.
     */
    public static MediaEvents safedk_MediaEvents_createMediaEvents_d5bce19e76161c6b562b520781f76e08(final AdSession adSession) {
        Logger.d("OpenMeasurement|SafeDK: Call> Lcom/iab/omid/library/mopub/adsession/media/MediaEvents;->createMediaEvents(Lcom/iab/omid/library/mopub/adsession/AdSession;)Lcom/iab/omid/library/mopub/adsession/media/MediaEvents;");
        if (!DexBridge.isSDKEnabled("com.iab.omid.library")) {
            return null;
        }
        final StartTimeStats stats = StartTimeStats.getInstance();
        stats.startMeasure("com.iab.omid.library",
                "Lcom/iab/omid/library/mopub/adsession/media/MediaEvents;->createMediaEvents(Lcom/iab/omid/library/mopub/adsession/AdSession;)Lcom/iab/omid/library/mopub/adsession/media/MediaEvents;");
        final MediaEvents mediaEvents = MediaEvents.createMediaEvents(adSession);
        stats.stopMeasure("Lcom/iab/omid/library/mopub/adsession/media/MediaEvents;->createMediaEvents(Lcom/iab/omid/library/mopub/adsession/AdSession;)Lcom/iab/omid/library/mopub/adsession/media/MediaEvents;");
        return mediaEvents;
    }

    /**
     * Reached only from AD_VIDEO_FIRST_QUARTILE. The three quartile wrappers differ only in the
     * MediaEvents method and the signature string.
     */
    public static void safedk_MediaEvents_firstQuartile_80932cd8647ac1038bfb0e4f455cf1d3(final MediaEvents mediaEvents) {
        Logger.d("OpenMeasurement|SafeDK: Call> Lcom/iab/omid/library/mopub/adsession/media/MediaEvents;->firstQuartile()V");
        if (!DexBridge.isSDKEnabled("com.iab.omid.library")) {
            return;
        }
        final StartTimeStats stats = StartTimeStats.getInstance();
        stats.startMeasure("com.iab.omid.library",
                "Lcom/iab/omid/library/mopub/adsession/media/MediaEvents;->firstQuartile()V");
        mediaEvents.firstQuartile();
        stats.stopMeasure("Lcom/iab/omid/library/mopub/adsession/media/MediaEvents;->firstQuartile()V");
    }

    /**
     * Reached only from AD_VIDEO_MIDPOINT, with the same gate-and-time pattern as the other
     * no-argument wrappers.
     */
    public static void safedk_MediaEvents_midpoint_cedef1273e7855f401fbdd2be7b598ac(final MediaEvents mediaEvents) {
        Logger.d("OpenMeasurement|SafeDK: Call> Lcom/iab/omid/library/mopub/adsession/media/MediaEvents;->midpoint()V");
        if (!DexBridge.isSDKEnabled("com.iab.omid.library")) {
            return;
        }
        final StartTimeStats stats = StartTimeStats.getInstance();
        stats.startMeasure("com.iab.omid.library",
                "Lcom/iab/omid/library/mopub/adsession/media/MediaEvents;->midpoint()V");
        mediaEvents.midpoint();
        stats.stopMeasure("Lcom/iab/omid/library/mopub/adsession/media/MediaEvents;->midpoint()V");
    }

    /**
     * Reached only from AD_PAUSED. Pause and resume are forwarded without tracking whether the
     * player is already paused.
     */
    public static void safedk_MediaEvents_pause_83a5a6a4d1b5c1bec10079bc244db93d(final MediaEvents mediaEvents) {
        Logger.d("OpenMeasurement|SafeDK: Call> Lcom/iab/omid/library/mopub/adsession/media/MediaEvents;->pause()V");
        if (!DexBridge.isSDKEnabled("com.iab.omid.library")) {
            return;
        }
        final StartTimeStats stats = StartTimeStats.getInstance();
        stats.startMeasure("com.iab.omid.library",
                "Lcom/iab/omid/library/mopub/adsession/media/MediaEvents;->pause()V");
        mediaEvents.pause();
        stats.stopMeasure("Lcom/iab/omid/library/mopub/adsession/media/MediaEvents;->pause()V");
    }

    /**
     * Shared by AD_FULLSCREEN and AD_NORMAL. Java evaluates the field-wrapper argument first, so
     * that wrapper's log, gate and timing finish before this one starts.
     */
    public static void safedk_MediaEvents_playerStateChange_372dec7b608eeded4e5db1489f6dc431(final MediaEvents mediaEvents,
            final PlayerState playerState) {
        Logger.d("OpenMeasurement|SafeDK: Call> Lcom/iab/omid/library/mopub/adsession/media/MediaEvents;->playerStateChange(Lcom/iab/omid/library/mopub/adsession/media/PlayerState;)V");
        if (!DexBridge.isSDKEnabled("com.iab.omid.library")) {
            return;
        }
        final StartTimeStats stats = StartTimeStats.getInstance();
        stats.startMeasure("com.iab.omid.library",
                "Lcom/iab/omid/library/mopub/adsession/media/MediaEvents;->playerStateChange(Lcom/iab/omid/library/mopub/adsession/media/PlayerState;)V");
        mediaEvents.playerStateChange(playerState);
        stats.stopMeasure("Lcom/iab/omid/library/mopub/adsession/media/MediaEvents;->playerStateChange(Lcom/iab/omid/library/mopub/adsession/media/PlayerState;)V");
    }

    /**
     * Reached only from AD_RESUMED, mirroring the pause wrapper above.
     */
    public static void safedk_MediaEvents_resume_e1df2e75538ff78cbd879b270e0cf039(final MediaEvents mediaEvents) {
        Logger.d("OpenMeasurement|SafeDK: Call> Lcom/iab/omid/library/mopub/adsession/media/MediaEvents;->resume()V");
        if (!DexBridge.isSDKEnabled("com.iab.omid.library")) {
            return;
        }
        final StartTimeStats stats = StartTimeStats.getInstance();
        stats.startMeasure("com.iab.omid.library",
                "Lcom/iab/omid/library/mopub/adsession/media/MediaEvents;->resume()V");
        mediaEvents.resume();
        stats.stopMeasure("Lcom/iab/omid/library/mopub/adsession/media/MediaEvents;->resume()V");
    }

    /**
     * Called from two cases, AD_SKIPPED and RECORD_AD_ERROR, so either event ends in the same
     * skipped() report.
     */
    public static void safedk_MediaEvents_skipped_c1b9b07eeb4e297cd13b63c3db502f95(final MediaEvents mediaEvents) {
        Logger.d("OpenMeasurement|SafeDK: Call> Lcom/iab/omid/library/mopub/adsession/media/MediaEvents;->skipped()V");
        if (!DexBridge.isSDKEnabled("com.iab.omid.library")) {
            return;
        }
        final StartTimeStats stats = StartTimeStats.getInstance();
        stats.startMeasure("com.iab.omid.library",
                "Lcom/iab/omid/library/mopub/adsession/media/MediaEvents;->skipped()V");
        mediaEvents.skipped();
        stats.stopMeasure("Lcom/iab/omid/library/mopub/adsession/media/MediaEvents;->skipped()V");
    }

    /**
     * The only two-argument call wrapper. The order is duration, then volume. videoPrepared is its
     * only caller, always with a volume of 1.0.
     */
    public static void safedk_MediaEvents_start_4cc1906d791eece606ede77ee3695435(final MediaEvents mediaEvents,
            final float duration, final float volume) {
        Logger.d("OpenMeasurement|SafeDK: Call> Lcom/iab/omid/library/mopub/adsession/media/MediaEvents;->start(FF)V");
        if (!DexBridge.isSDKEnabled("com.iab.omid.library")) {
            return;
        }
        final StartTimeStats stats = StartTimeStats.getInstance();
        stats.startMeasure("com.iab.omid.library",
                "Lcom/iab/omid/library/mopub/adsession/media/MediaEvents;->start(FF)V");
        mediaEvents.start(duration, volume);
        stats.stopMeasure("Lcom/iab/omid/library/mopub/adsession/media/MediaEvents;->start(FF)V");
    }

    /**
     * Reached only from AD_VIDEO_THIRD_QUARTILE.
     */
    public static void safedk_MediaEvents_thirdQuartile_021033d32617ab67dba22660daac7c33(final MediaEvents mediaEvents) {
        Logger.d("OpenMeasurement|SafeDK: Call> Lcom/iab/omid/library/mopub/adsession/media/MediaEvents;->thirdQuartile()V");
        if (!DexBridge.isSDKEnabled("com.iab.omid.library")) {
            return;
        }
        final StartTimeStats stats = StartTimeStats.getInstance();
        stats.startMeasure("com.iab.omid.library",
                "Lcom/iab/omid/library/mopub/adsession/media/MediaEvents;->thirdQuartile()V");
        mediaEvents.thirdQuartile();
        stats.stopMeasure("Lcom/iab/omid/library/mopub/adsession/media/MediaEvents;->thirdQuartile()V");
    }

    /**
     * Passes the volume through unchanged. The only caller passes 1.0.
     */
    public static void safedk_MediaEvents_volumeChange_58637ea35406b29ea31aca61684cf48e(final MediaEvents mediaEvents,
            final float volume) {
        Logger.d("OpenMeasurement|SafeDK: Call> Lcom/iab/omid/library/mopub/adsession/media/MediaEvents;->volumeChange(F)V");
        if (!DexBridge.isSDKEnabled("com.iab.omid.library")) {
            return;
        }
        final StartTimeStats stats = StartTimeStats.getInstance();
        stats.startMeasure("com.iab.omid.library",
                "Lcom/iab/omid/library/mopub/adsession/media/MediaEvents;->volumeChange(F)V");
        mediaEvents.volumeChange(volume);
        stats.stopMeasure("Lcom/iab/omid/library/mopub/adsession/media/MediaEvents;->volumeChange(F)V");
    }

    /**
     * Unlike the call wrappers, the field wrappers return DexBridge.generateEmptyObject cast to
     * the field type when the SDK is disabled, not null. The factory passes this value to
     * createAdSession.
     */
    public static CreativeType safedk_getSField_CreativeType_VIDEO_5d2b365ba99141ef5b92a36a50f09d8b() {
        Logger.d("OpenMeasurement|SafeDK: SField> Lcom/iab/omid/library/mopub/adsession/CreativeType;->VIDEO:Lcom/iab/omid/library/mopub/adsession/CreativeType;");
        if (!DexBridge.isSDKEnabled("com.iab.omid.library")) {
            return (CreativeType) DexBridge.generateEmptyObject("Lcom/iab/omid/library/mopub/adsession/CreativeType;");
        }
        final StartTimeStats stats = StartTimeStats.getInstance();
        stats.startMeasure("com.iab.omid.library",
                "Lcom/iab/omid/library/mopub/adsession/CreativeType;->VIDEO:Lcom/iab/omid/library/mopub/adsession/CreativeType;");
        // Even a plain enum constant read is placed inside the measured window, so each field
        // access is logged and timed like a method call.
        final CreativeType creativeType = CreativeType.VIDEO;
        stats.stopMeasure("Lcom/iab/omid/library/mopub/adsession/CreativeType;->VIDEO:Lcom/iab/omid/library/mopub/adsession/CreativeType;");
        return creativeType;
    }

    /**
     * CLICK is the only InteractionType this class fetches. It feeds the AD_CLICK_THRU case.
     */
    public static InteractionType safedk_getSField_InteractionType_CLICK_6a1f08a83dbd93b393f3343f874f9a76() {
        Logger.d("OpenMeasurement|SafeDK: SField> Lcom/iab/omid/library/mopub/adsession/media/InteractionType;->CLICK:Lcom/iab/omid/library/mopub/adsession/media/InteractionType;");
        if (!DexBridge.isSDKEnabled("com.iab.omid.library")) {
            return (InteractionType) DexBridge.generateEmptyObject("Lcom/iab/omid/library/mopub/adsession/media/InteractionType;");
        }
        final StartTimeStats stats = StartTimeStats.getInstance();
        stats.startMeasure("com.iab.omid.library",
                "Lcom/iab/omid/library/mopub/adsession/media/InteractionType;->CLICK:Lcom/iab/omid/library/mopub/adsession/media/InteractionType;");
        final InteractionType interactionType = InteractionType.CLICK;
        stats.stopMeasure("Lcom/iab/omid/library/mopub/adsession/media/InteractionType;->CLICK:Lcom/iab/omid/library/mopub/adsession/media/InteractionType;");
        return interactionType;
    }

    /**
     * Supplies the NATIVE owner that the factory passes to createAdSession together with VIDEO.
     */
    public static Owner safedk_getSField_Owner_NATIVE_1833ab5561e2c229973f35784f0c704e() {
        Logger.d("OpenMeasurement|SafeDK: SField> Lcom/iab/omid/library/mopub/adsession/Owner;->NATIVE:Lcom/iab/omid/library/mopub/adsession/Owner;");
        if (!DexBridge.isSDKEnabled("com.iab.omid.library")) {
            return (Owner) DexBridge.generateEmptyObject("Lcom/iab/omid/library/mopub/adsession/Owner;");
        }
        final StartTimeStats stats = StartTimeStats.getInstance();
        stats.startMeasure("com.iab.omid.library",
                "Lcom/iab/omid/library/mopub/adsession/Owner;->NATIVE:Lcom/iab/omid/library/mopub/adsession/Owner;");
        final Owner owner = Owner.NATIVE;
        stats.stopMeasure("Lcom/iab/omid/library/mopub/adsession/Owner;->NATIVE:Lcom/iab/omid/library/mopub/adsession/Owner;");
        return owner;
    }

    /**
     * Used only by the AD_FULLSCREEN case. If the SDK is disabled, the generated empty object is
     * returned in place of the constant.
     */
    public static PlayerState safedk_getSField_PlayerState_FULLSCREEN_de1072919f611738107a9ce6dc7446b6() {
        Logger.d("OpenMeasurement|SafeDK: SField> Lcom/iab/omid/library/mopub/adsession/media/PlayerState;->FULLSCREEN:Lcom/iab/omid/library/mopub/adsession/media/PlayerState;");
        if (!DexBridge.isSDKEnabled("com.iab.omid.library")) {
            return (PlayerState) DexBridge.generateEmptyObject("Lcom/iab/omid/library/mopub/adsession/media/PlayerState;");
        }
        final StartTimeStats stats = StartTimeStats.getInstance();
        stats.startMeasure("com.iab.omid.library",
                "Lcom/iab/omid/library/mopub/adsession/media/PlayerState;->FULLSCREEN:Lcom/iab/omid/library/mopub/adsession/media/PlayerState;");
        final PlayerState playerState = PlayerState.FULLSCREEN;
        stats.stopMeasure("Lcom/iab/omid/library/mopub/adsession/media/PlayerState;->FULLSCREEN:Lcom/iab/omid/library/mopub/adsession/media/PlayerState;");
        return playerState;
    }

    /**
     * Used only by the AD_NORMAL case, which reports the player leaving fullscreen through the
     * same playerStateChange wrapper.
     */
    public static PlayerState safedk_getSField_PlayerState_NORMAL_2e528c3df9b7f28e8a1047e92d0ad0fb() {
        Logger.d("OpenMeasurement|SafeDK: SField> Lcom/iab/omid/library/mopub/adsession/media/PlayerState;->NORMAL:Lcom/iab/omid/library/mopub/adsession/media/PlayerState;");
        if (!DexBridge.isSDKEnabled("com.iab.omid.library")) {
            return (PlayerState) DexBridge.generateEmptyObject("Lcom/iab/omid/library/mopub/adsession/media/PlayerState;");
        }
        final StartTimeStats stats = StartTimeStats.getInstance();
        stats.startMeasure("com.iab.omid.library",
                "Lcom/iab/omid/library/mopub/adsession/media/PlayerState;->NORMAL:Lcom/iab/omid/library/mopub/adsession/media/PlayerState;");
        final PlayerState playerState = PlayerState.NORMAL;
        stats.stopMeasure("Lcom/iab/omid/library/mopub/adsession/media/PlayerState;->NORMAL:Lcom/iab/omid/library/mopub/adsession/media/PlayerState;");
        return playerState;
    }
}
