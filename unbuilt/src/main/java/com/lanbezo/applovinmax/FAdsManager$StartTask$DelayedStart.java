package com.lanbezo.applovinmax;

import android.app.Activity;

import config.FAdsFeature;
import config.FAdsFeatureFlags;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

class FAdsManager$StartTask$DelayedStart implements Function0 {

    final FAdsManager$StartTask parent;

    public FAdsManager$StartTask$DelayedStart(FAdsManager$StartTask parent) {
        this.parent = parent;
    }

    /**
     * Only starting the banner tracker depends on the owner not being destroyed. Setting the SDK
     * user id and mute state, and the click flow, run regardless.
     */
    @Override
    public Unit invoke() {

        if (! FAdsManager.isDestroyed(
                parent.owner
        )) {
                    FAdsManager.
                            getBannerTracker(
                                    parent.owner,
                                    parent.activity
                            )
                            .start();
        }

        AppLovinSdkWrapper.Companion.setUserIdentifier2(
                parent.activity,
                FAdsManager.getParams(
                        parent.owner
                ).getUserIdentifier()
        );
        AppLovinSdkWrapper.Companion.setMuted2(
                parent.activity,
                FAdsManager.getParams(
                        parent.owner
                ).isMuted()
        );


        FAdsFeatureFlags clickConfig = FAdsManager.
                getClickConfig(
                        parent.owner,
                        FAdsManager.getParams(
                                parent.owner
                        )
                );

        // The activity is held in a local so the deferred click action uses the same instance this
        // task was built with.
        final Activity context = parent.activity;

        Function0 runAfterClick = () -> this.runAfterClick(context);

        // With click treatment on, the click action waits for a click or the configured timeout.
        // Otherwise the handler is told to skip first and the action runs at once on this call.
        if (clickConfig.isEnabled(
                FAdsFeature.IS_CLICK_TREATMENT_FOR_BANNER
        )) {
            FAdsManager.
                    getClickHandler(
                            parent.owner,
                            parent.activity
                    )
                    .awaitClick(
                            runAfterClick,
                            
                            FAdsManager.getClickTimeout(
                                    parent.owner
                            )
                    );
        } else {
            FAdsManager.
                    getClickHandler(
                            parent.owner,
                            parent.activity
                    )
                    .skipClick();

            runAfterClick.invoke();

        }

        return Unit.INSTANCE;
    }

    private Unit runAfterClick(Activity context) {
        FAdsManager.
                handleClickAction(
                        parent.owner,
                        context
                );
        return Unit.INSTANCE;
    }
}
