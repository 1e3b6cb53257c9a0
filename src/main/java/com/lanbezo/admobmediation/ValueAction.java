package com.lanbezo.admobmediation;

/**
 * Simple callback interface that receives a single value and returns nothing.
 *
 * @param <T> the type of value delivered to the callback.
 */
public interface ValueAction<T> {
    /**
     * The only abstract method, so lambdas can implement it even without the annotation.
     */
    void invoke(T value);
}
