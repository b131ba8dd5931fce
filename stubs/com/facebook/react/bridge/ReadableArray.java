// Stand-in for React Native's ReadableArray.
package com.facebook.react.bridge;

public interface ReadableArray {
    int getInt(int index);

    String getString(int index);
}
