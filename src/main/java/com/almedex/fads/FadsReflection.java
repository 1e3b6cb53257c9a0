/*
 * Resolves a zero-argument method by name once, at construction, then invokes it on the same
 * target. setAccessible must come before execute when the method is not public.
 */
package com.almedex.fads;

import java.lang.reflect.Method;

/**
 * Calls a method without arguments by name, also one that is not public.
 */
final class FadsReflection {

    static class MethodBuilder {
        private final Object target;
        private final Method method;

        MethodBuilder(Object target, String name) throws NoSuchMethodException {
            this.target = target;
            this.method = find(target.getClass(), name);
        }

        MethodBuilder setAccessible() {
            method.setAccessible(true);
            return this;
        }

        Object execute() throws Exception {
            return method.invoke(target);
        }

        private static Method find(Class<?> type, String name) throws NoSuchMethodException {
            // getDeclaredMethod sees only the methods one class declares itself, so the search
            // climbs the superclasses and the nearest declaration wins.
            for (Class<?> c = type; c != null; c = c.getSuperclass()) {
                try {
                    return c.getDeclaredMethod(name);
                } catch (NoSuchMethodException ignore) {
                }
            }
            throw new NoSuchMethodException(name);
        }
    }
}
