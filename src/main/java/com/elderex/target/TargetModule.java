/*
 * Bridges three JS calls to the shared TargetSensor singleton. Each call is queued on readyFuture,
 * which createInstance completes once a TargetView has built the sensor. Calls made before that
 * wait and run at that point, and later calls run at once.
 */
package com.elderex.target;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.HashMap;
import java.util.Map;

public class TargetModule extends ReactContextBaseJavaModule {
  public static final String REACT_CLASS = "Target";
  private static final String ERROR = "Could not get orientation";
  /**
   * Static, so the context handed to the sensor on start is that of the most recently constructed
   * module.
   */
  private static ReactApplicationContext reactContext;

  public TargetModule(ReactApplicationContext context) {
    super(context);
    reactContext = context;
  }

  @Override
  public Map<String, Object> getConstants() {
    final Map<String, Object> constants = new HashMap<>();
    return constants;
  }

  @ReactMethod
  public void stopSensor() {
    // Calls to the sensor wait until it has been created...
    TargetSensor.readyFuture.whenComplete((b, e) -> {
      TargetSensor.getInstance().stopSensor();
    });
  }

  @ReactMethod
  public void startSensor() {
    // ...so they only run once the sensor exists
    TargetSensor.readyFuture.whenComplete((b, e) -> {
      // The context is reapplied on every start, so the listener emits its events through this
      // module's context.
      TargetSensor.getInstance().setContext(reactContext);
      TargetSensor.getInstance().startSensor();
    });
  }

  @ReactMethod
  public void pauseSensor() {
    // Temporary stops of sensor pass by here...
    TargetSensor.readyFuture.whenComplete((b, e) -> {
      TargetSensor.getInstance().pauseSensor();
    });
  }


  @Override
  public String getName() {
    return REACT_CLASS;
  }


}
