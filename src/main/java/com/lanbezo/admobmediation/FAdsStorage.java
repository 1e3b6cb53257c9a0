/*
 * Declares a key-value store with typed get and put methods for int, long, String and boolean,
 * plus containsKey and clear. Missing-key behavior is left to implementations.
 */
package com.lanbezo.admobmediation;

import org.jetbrains.annotations.NotNull;

/**
 * Key-value storage.
 */
public interface FAdsStorage {
    /**
     * Implementations must return a non-null String even when the key is absent.
     */
    @NotNull
    String getString(@NotNull String key);

    void clear();

    int getInt(@NotNull String key);

    void putInt(@NotNull String key, int value);

    void putLong(@NotNull String key, long value);

    void putString(@NotNull String key, @NotNull String value);

    void putBoolean(@NotNull String key, boolean value);

    boolean getBoolean(@NotNull String key);

    boolean containsKey(@NotNull String key);

    long getLong(@NotNull String key);


}
