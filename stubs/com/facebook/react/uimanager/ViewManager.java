/* Stand-in for React Native's ViewManager (host API): builds views and sets their @ReactProp props. */
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.Method;

public abstract class ViewManager<T extends View> {
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    public T createView(ThemedReactContext reactContext) {
        return createViewInstance(reactContext);
    }

    /**
     * Calls the setter whose @ReactProp carries this name, as the host does when JS sets a prop.
     */
    public void updateProperty(T view, String name, Object value) throws ReflectiveOperationException {
        for (Method method : getClass().getMethods()) {
            ReactProp prop = method.getAnnotation(ReactProp.class);
            if (prop == null || !prop.name().equals(name)) continue;
            Class<?> type = method.getParameterTypes()[1];
            // A null value throws here; React Native applies the prop's default.
            if (type == int.class) value = ((Number) value).intValue();
            if (type == float.class) value = ((Number) value).floatValue();
            method.invoke(this, view, value);
            return;
        }
        throw new IllegalArgumentException("No prop " + name + " on " + getName());
    }
}
