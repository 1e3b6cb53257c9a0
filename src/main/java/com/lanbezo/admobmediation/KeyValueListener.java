package com.lanbezo.admobmediation;

import org.jetbrains.annotations.NotNull;

/**
 * Callback receiving a key and its value.
 */
@FunctionalInterface
public interface KeyValueListener {
    /**
     * @param key   the key.
     * @param value the value associated with the key.
     */
    void onEvent(@NotNull String key, @NotNull Object value);
}
