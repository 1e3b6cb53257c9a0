// Stand-in for Smaato's null-safe helpers (the Smaato SDK can't be had here).
package com.smaato.sdk.core.util;

import java.util.function.Consumer;

public class Objects {
    public static <T> void onNotNull(T object, Consumer<T> action) {
        if (object != null) {
            action.accept(object);
        }
    }
}
