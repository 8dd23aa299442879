/*
 * Stand-in for React Native's ReactContext (host API). It keeps the lifecycle listeners and hands
 * the host's resume, pause and destroy on to them; what reaches JS is written to the log under
 * the tag ReactNativeJS.
 */
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Proxy;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class ReactContext extends ContextWrapper {
    public static final String JS_TAG = "ReactNativeJS";

    private final Set<LifecycleEventListener> mLifecycleEventListeners = new CopyOnWriteArraySet<>();
    private boolean mResumed = false;

    public ReactContext(Context base) {
        super(base);
    }

    public void addLifecycleEventListener(final LifecycleEventListener listener) {
        mLifecycleEventListeners.add(listener);
        // As in React Native, a listener added while the host is resumed is resumed on the UI thread.
        if (mResumed) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (mLifecycleEventListeners.contains(listener)) {
                    listener.onHostResume();
                }
            });
        }
    }

    public void removeLifecycleEventListener(LifecycleEventListener listener) {
        mLifecycleEventListeners.remove(listener);
    }

    public void onHostResume() {
        mResumed = true;
        for (LifecycleEventListener listener : mLifecycleEventListeners) {
            listener.onHostResume();
        }
    }

    public void onHostPause() {
        mResumed = false;
        for (LifecycleEventListener listener : mLifecycleEventListeners) {
            listener.onHostPause();
        }
    }

    public void onHostDestroy() {
        for (LifecycleEventListener listener : mLifecycleEventListeners) {
            listener.onHostDestroy();
        }
    }

    /**
     * Each call on the returned module, such as emit(name, data), is logged as its arguments.
     */
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        // Unlike React Native, whose JS modules call into JavaScript, this stub logs the arguments
        // under JS_TAG and returns null.
        return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[]{jsInterface},
                (proxy, method, args) -> {
                    StringBuilder line = new StringBuilder();
                    for (Object arg : args) {
                        line.append(line.length() == 0 ? "" : " ").append(arg);
                    }
                    Log.i(JS_TAG, line.toString());
                    return null;
                }));
    }
}
