// Stand-in for Pangle's ad request slot: the placement (code id) and the sizes asked for.
package com.bytedance.sdk.openadsdk;

public class AdSlot {
    private String codeId;
    private String bid;
    private String userId;
    int width;
    int height;

    public String getCodeId() {
        return codeId;
    }

    public static class Builder {
        private final AdSlot slot = new AdSlot();

        public Builder setCodeId(String codeId) {
            slot.codeId = codeId;
            return this;
        }

        public Builder withBid(String bid) {
            slot.bid = bid;
            return this;
        }

        public Builder setUserID(String userId) {
            slot.userId = userId;
            return this;
        }

        public Builder setImageAcceptedSize(int width, int height) {
            slot.width = width;
            slot.height = height;
            return this;
        }

        /**
         * This truncates to int and reuses the image size fields, unlike Pangle's AdSlot, which
         * keeps the express view size apart from the image size.
         */
        public Builder setExpressViewAcceptedSize(float width, float height) {
            return setImageAcceptedSize((int) width, (int) height);
        }

        public AdSlot build() {
            return slot;
        }
    }
}
