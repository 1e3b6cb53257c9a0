// Stand-in for Chartboost's cache error: its code.
package com.chartboost.sdk.events;

public class CacheError {
    public enum Code {
        /**
         * There is only one code here; Chartboost's enum has more.
         */
        SESSION_NOT_STARTED(7);

        private final int errorCode;

        Code(int errorCode) {
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    private final Code code;

    public CacheError(Code code) {
        this.code = code;
    }

    public Code getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "CacheError: " + code;
    }
}
