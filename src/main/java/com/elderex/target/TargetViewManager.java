/*
 * Lets React Native create Target views and forwards their step prop to the shared sensor as its
 * target number.
 */
package com.elderex.target;

import android.util.Log;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;

public class TargetViewManager extends ViewGroupManager<TargetView> {
  private static final String REACT_CLASS = "Target";

  @Override
  public TargetView createViewInstance(ThemedReactContext context) {
    return new TargetView(context);
  }

  // TODO: rename step into targetNumber
  @ReactProp(name = "step", defaultInt = 0)
  public void setTargetNumber(TargetView view, int step) {
    Log.v("TargetView", "Step no: " + step);
    // getInstance is non-null here because building a TargetView creates the sensor; the view
    // argument is unused, so every Target view feeds the same sensor.
    TargetSensor.getInstance().setTargetNumber(step);
  }

  @Override
  public String getName() {
    return REACT_CLASS;
  }
}
