// Stand-in for React Native's JavaOnlyMap: a map as JavaScript sends and receives it.
package com.facebook.react.bridge;

import java.util.HashMap;

public class JavaOnlyMap implements WritableMap {
    private final HashMap<String, Object> mBackingMap = new HashMap<>();

    public static JavaOnlyMap of(Object... keysAndValues) {
        JavaOnlyMap map = new JavaOnlyMap();
        // An odd trailing key is dropped; React Native throws IllegalArgumentException on an odd
        // count.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.mBackingMap.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @Override
    public String getString(String name) {
        return (String) mBackingMap.get(name);
    }

    @Override
    public int getInt(String name) {
        Object value = mBackingMap.get(name);
        if (value == null) throw new NoSuchKeyException(name);
        return ((Number) value).intValue();
    }

    @Override
    public void putString(String key, String value) {
        mBackingMap.put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        mBackingMap.put(key, value);
    }

    @Override
    public HashMap<String, Object> toHashMap() {
        return new HashMap<>(mBackingMap);
    }

    @Override
    public String toString() {
        return mBackingMap.toString();
    }

    public static class NoSuchKeyException extends RuntimeException {
        NoSuchKeyException(String key) {
            super(key);
        }
    }
}
