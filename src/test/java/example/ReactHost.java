package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.elderex.camera2.Camera2Capture;
import com.elderex.target.TargetSensor;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * The host's part, as a React Native app plays it: one context on the application, the modules
 * and view managers that each package gives, JS calls by name with a promise, and the JS events.
 */
public class ReactHost {
    public final Application application = RuntimeEnvironment.getApplication();
    public final ReactApplicationContext context = new ReactApplicationContext(application);
    /**
     * All three share this application; themedContext hands lifecycle listeners to context, so
     * context.onHostResume() reaches modules and views alike.
     */
    public final ThemedReactContext themedContext = new ThemedReactContext(context, application);
    private final Map<String, NativeModule> modules = new HashMap<>();
    private final Map<String, ViewManager> viewManagers = new HashMap<>();

    public ReactHost(ReactPackage... packages) {
        for (ReactPackage reactPackage : packages) {
            // Keyed by getName(): a later package giving the same name replaces the earlier module
            // or manager.
            for (NativeModule module : reactPackage.createNativeModules(context)) modules.put(module.getName(), module);
            for (ViewManager manager : reactPackage.createViewManagers(context)) viewManagers.put(manager.getName(), manager);
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends ViewManager> T viewManager(String name) {
        // Null for an unknown name; a wrong T fails only where the caller uses the result.
        return (T) viewManagers.get(name);
    }

    /** Calls a @ReactMethod of a module as JS does; a Promise, when the method takes one, goes last. */
    public JsPromise call(String module, String method, Object... args) throws Exception {
        JsPromise promise = new JsPromise(module + "." + method);
        // The module must come from one of the packages. Overloads are not told apart: the first
        // public @ReactMethod of that name that getMethods lists is called.
        for (Method candidate : modules.get(module).getClass().getMethods()) {
            if (!candidate.getName().equals(method) || !candidate.isAnnotationPresent(ReactMethod.class)) continue;
            List<Object> values = new ArrayList<>(Arrays.asList(args));
            // The promise is added only when the method has more parameters than args, e.g.
            // m(String, Promise) called with one arg; otherwise it never settles.
            if (candidate.getParameterCount() > args.length) values.add(promise);
            candidate.invoke(modules.get(module), values.toArray());
            return promise;
        }
        throw new NoSuchMethodException(module + "." + method);
    }

    /** Clears the library's singletons, as a new app process starts without them. */
    public static void newProcess() throws ReflectiveOperationException {
        for (Class<?> singleton : new Class<?>[]{Camera2Capture.class, TargetSensor.class}) {
            // Each singleton must keep its instance in a static field named ourInstance.
            Field instance = singleton.getDeclaredField("ourInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // A future completed by an earlier test would stay completed, so each process gets a fresh
        // one.
        TargetSensor.readyFuture = new CompletableFuture<>();
    }

    /** What reached JS through the event emitter so far. */
    public static List<String> events() {
        List<String> events = new ArrayList<>();
        // getJSModule logs each call's arguments under JS_TAG, so emit(name, data) appears as
        // "name data".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ReactContext.JS_TAG)) events.add(item.msg);
        return events;
    }

    /** Runs the main looper until the condition holds, as the UI thread would. */
    public static void runUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // A 20 second wall-clock limit; a condition already true returns before the looper runs.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Runs what was posted to the main thread; the sleep gives background threads time to
            // act.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** A JS promise that prints what it gets. */
    public static class JsPromise implements Promise {
        private final String label;
        /**
         * Volatile: resolve and reject may come from background threads while the test thread
         * polls.
         */
        private volatile boolean settled;
        private volatile Object value;
        public volatile String rejection;

        JsPromise(String label) {
            this.label = label;
        }

        public boolean isSettled() {
            return settled;
        }

        /** The resolved value once settled; a rejection fails. */
        public Object await() throws InterruptedException {
            runUntil(this::isSettled);
            if (rejection != null) throw new AssertionError(label + " rejected: " + rejection);
            return value;
        }

        @Override
        public void resolve(Object value) {
            this.value = value;
            settle(label + " resolved: " + value);
        }

        @Override
        public void reject(String code, String message) {
            rejection = code + ": " + message;
            settle(label + " rejected: " + rejection);
        }

        @Override
        public void reject(String code, Throwable throwable) {
            reject(code, String.valueOf(throwable));
        }

        @Override
        public void reject(Throwable throwable) {
            reject("EUNSPECIFIED", String.valueOf(throwable));
        }

        private void settle(String line) {
            System.out.println(line);
            // Written last, so a reader that sees settled also sees value or rejection.
            settled = true;
        }
    }
}
