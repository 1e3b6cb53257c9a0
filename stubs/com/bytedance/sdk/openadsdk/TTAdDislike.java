// Stand-in for Pangle's dislike dialog callback.
package com.bytedance.sdk.openadsdk;

public interface TTAdDislike {
    interface DislikeInteractionCallback {
        void onSelected(int index, String option);

        void onCancel();

        void onRefuse();
    }
}
