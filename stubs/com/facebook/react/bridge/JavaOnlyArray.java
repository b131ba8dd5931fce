// Stand-in for React Native's JavaOnlyArray: a list as JavaScript sends it.
package com.facebook.react.bridge;

import java.util.Arrays;
import java.util.List;

/**
 * Read-only, unlike React Native's JavaOnlyArray, which also takes pushes.
 */
public class JavaOnlyArray implements ReadableArray {
    private final List<Object> mBackingList;

    private JavaOnlyArray(Object... values) {
        mBackingList = Arrays.asList(values);
    }

    public static JavaOnlyArray of(Object... values) {
        return new JavaOnlyArray(values);
    }

    @Override
    public int getInt(int index) {
        return ((Number) mBackingList.get(index)).intValue();
    }

    @Override
    public String getString(int index) {
        return (String) mBackingList.get(index);
    }
}
