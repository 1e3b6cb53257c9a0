/*
 * Declares a key-value store with long, String and boolean setters and getters, plus clear to
 * remove everything.
 */
package com.lanbezo.applovinmax;

public interface KeyValueStore {

    void setLong(final String key, final long value);

    void setString(final String key, final String value);

    void setBoolean(final String key, final boolean value);

    boolean getBoolean(final String key);

    long getLong(final String key);

    String getString(final String key);

    void clear();
}
