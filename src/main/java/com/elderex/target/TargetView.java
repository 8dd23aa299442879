package com.elderex.target;

import android.graphics.Point;
import android.util.Log;
import android.view.ViewGroup;

import com.elderex.camera2.Camera2View;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.uimanager.ThemedReactContext;

/**
 * Creating the view creates the sensor singleton and attaches this view as the moving feedback
 * target.
 */
public class TargetView extends ViewGroup
  implements LifecycleEventListener {
  private static final String TAG = "TargetView";
  private final ThemedReactContext mContext;
  private Point mDisplaySize = new Point();

  public TargetView(ThemedReactContext context) {
    super(context);
    mContext = context;
    context.addLifecycleEventListener(this);
    TargetSensor.createInstance(context);
    TargetSensor.getInstance().setView(this); // Set the current view when building it
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // Constrain the feedback target to the screen size

    // Set the displaySize in both TargetView and TargetSensor
    mDisplaySize = Camera2View.getInstance().getDisplaySize();
    Log.v(TAG, "cameraview size: " + mDisplaySize.toString());
    TargetSensor.getInstance().setDisplaySize(mDisplaySize);

    postInvalidate(l, t, r, b);
    // set position of visual feedback at the screen center
    this.setTop(0);
    this.setLeft(0);
    // Centers the view on screen before the first sensor update moves it.
    this.setTranslationY(mDisplaySize.y / 2 - this.getHeight() / 2);
    this.setTranslationX(mDisplaySize.x / 2 - this.getWidth() / 2);
    this.invalidate();
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // A view that the screen drops is no longer kept by the context
    mContext.removeLifecycleEventListener(this);
  }

  @Override
  public void onHostResume() {
  }

  @Override
  public void onHostPause() {
  }

  @Override
  public void onHostDestroy() {

  }
}
