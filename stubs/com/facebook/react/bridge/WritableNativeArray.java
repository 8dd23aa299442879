/* Stand-in for React Native's WritableNativeArray (host API): a plain list. */
package com.facebook.react.bridge;

import java.util.ArrayList;

public class WritableNativeArray extends ArrayList<Object> implements WritableArray {
    @Override
    public ReadableMap getMap(int index) {
        return (ReadableMap) get(index);
    }

    @Override
    public void pushMap(ReadableMap map) {
        add(map);
    }

    @Override
    public void pushString(String value) {
        add(value);
    }
}
