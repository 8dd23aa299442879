/*
 * Moves an on-screen indicator so it points toward a fixed direction in space as the device turns,
 * and reports when the device is aimed at it. After a warm-up, the first accepted game rotation
 * vector reading becomes the reference from which a target direction is derived. Each later
 * reading re-expresses that direction in the current device frame, maps it to pixels, pulls it
 * onto the screen, moves and rotates the view, and emits changeInTheZone to JavaScript when the
 * aim-and-level test flips. The view and context must be set before events arrive, since both are
 * dereferenced on each event.
 */
package com.elderex.target;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;

public class TargetSensorEventListener implements SensorEventListener {
  private static final String TAG = "TargetSensor";
  /**
   * At the requested 16666 µs period, skipping 45 events is roughly three quarters of a second of
   * readings.
   */
  private static final int NB_DATA_TO_IGNORE = 45;
  private View mView;
  private ReactContext mContext;

  private int mTargetNumber = 0;
  private int nbDataIgnored = 0;
  private double[] mTargetPosition;
  /**
   * Reference orientation as a row-major 3x3 array; null means the next accepted event becomes the
   * reference.
   */
  private float[] mInitialRotationMatrix;
  private boolean mInTheZone = false;
  private Point mDisplaySize = new Point();

  public void setTargetNumber(int targetNumber) {
    this.mTargetNumber = targetNumber;
    if (mInitialRotationMatrix != null) {
      // Recompute targetPosition if init matrix already exists
      mTargetPosition = getTargetPosition();
    }
  }

  public void setView(View view) {
    this.mView = view;
  }

  public void setContext(ReactContext context) {
    this.mContext = context;
  }

  public void setDisplaySize(Point displaySize) {
    this.mDisplaySize = displaySize;
  }

  protected int getRotation() {
    WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
    return windowManager.getDefaultDisplay().getRotation();
  }

  protected boolean isPortrait() {
    int rotation = getRotation();
    return (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180);
  }

  protected float getTilt(float[] currentMatrix, float[] initialMatrix) {
    float[] anglesMat = new float[3];
    SensorManager.getAngleChange(anglesMat, currentMatrix, initialMatrix);
    // Keeps only the first angle that getAngleChange reports, the rotation about the z axis
    // between the two matrices, converted from radians to degrees.
    return anglesMat[0] * 180 / (float) Math.PI;
  }

  protected void setInitialPosition(float[] rotationMatrix) {
    mInitialRotationMatrix = rotationMatrix;
    mTargetPosition = getTargetPosition();
  }

  protected double[] getTargetPosition() {
    // Rows of this transpose are the reference matrix's columns, which are the device's x, y and z
    // axes expressed in world coordinates.
    RealMatrix initialPosition = transposeMatrix(mInitialRotationMatrix);
    double verticalRatio = 0;
    double horizontalRatio = 0.45;
    // Offsets go along the device x axis in portrait and along the y axis in landscape, 0.45 units
    // either way.
    if (!isPortrait()) {
      verticalRatio = horizontalRatio;
      horizontalRatio = 0;
    }
    RealMatrix xCoordinates = initialPosition.getRowMatrix(0);
    RealMatrix yCoordinates = initialPosition.getRowMatrix(1);
    RealMatrix worldCoordinates = initialPosition.getRowMatrix(2);
    RealMatrix absoluteCoordinates = worldCoordinates;
    // In portrait, target 1 is z + 0.45x and target 2 is z − 0.45x; in landscape they are z −
    // 0.45y and z + 0.45y. Any other number, including 0, points straight along the reference z
    // axis.
    switch (mTargetNumber) {
      case 1:
        // target from left to right
        absoluteCoordinates = worldCoordinates.add(yCoordinates.scalarMultiply(-verticalRatio)).add(xCoordinates.scalarMultiply(horizontalRatio));
        break;
      case 2:
        // target from right to left
        absoluteCoordinates = worldCoordinates.add(yCoordinates.scalarMultiply(verticalRatio)).add(xCoordinates.scalarMultiply(-horizontalRatio));
        break;
    }
    return absoluteCoordinates.getRow(0);
  }

  protected Point getInBoundPosition(Point projectionOnScreen) {
    // Mutates and returns the given point. Each edge test slides the point along its line toward
    // viewCenter until it meets that edge, using truncating integer math.
    Point maxBound = new Point(mDisplaySize.x, mDisplaySize.y);
    Point zero = new Point(0, 0);
    Point screenCenter = new Point(mDisplaySize.x / 2, mDisplaySize.y / 2);
    Point viewCenter = new Point(screenCenter.x - mView.getWidth() / 2, screenCenter.y - mView.getHeight() / 2);

    if (projectionOnScreen.y < zero.y) {
      // projection on top bound
      int coef = (projectionOnScreen.x - viewCenter.x) * (projectionOnScreen.y - zero.y) / (viewCenter.y - projectionOnScreen.y);
      projectionOnScreen.set(projectionOnScreen.x + coef, zero.y);
    }
    // For example, on a 1080x1920 screen with a 100x100 view, viewCenter is (490, 910), and (1290,
    // 1110) gets coef 200*210/(-800) = -52, ending at (1080, 1058).
    if (projectionOnScreen.x > maxBound.x) {
      // right projection
      int coef = (projectionOnScreen.y - viewCenter.y) * (projectionOnScreen.x - maxBound.x) / (viewCenter.x - projectionOnScreen.x);
      projectionOnScreen.set(maxBound.x, projectionOnScreen.y + coef);
    }
    if (projectionOnScreen.y > maxBound.y) {
      // projection on bottom bound
      int coef = (projectionOnScreen.x - viewCenter.x) * (projectionOnScreen.y - maxBound.y) / (viewCenter.y - projectionOnScreen.y);
      projectionOnScreen.set(projectionOnScreen.x + coef, maxBound.y);
    }
    if (projectionOnScreen.x < zero.x) {
      // left projection
      int coef = (projectionOnScreen.y - viewCenter.y) * (zero.x - projectionOnScreen.x) / (viewCenter.x - projectionOnScreen.x);
      projectionOnScreen.set(0, projectionOnScreen.y - coef);
    }
    // A slide along one edge can leave the other coordinate outside the screen, so both axes are
    // finally clamped to the range 0 to the screen size.
    if (projectionOnScreen.x < zero.x) {
      // left projection bound
      projectionOnScreen.set(0, projectionOnScreen.y);
    } else if (projectionOnScreen.x > maxBound.x) {
      // right projection bound
      projectionOnScreen.set(maxBound.x, projectionOnScreen.y);
    }
    if (projectionOnScreen.y < zero.y) {
      // top projection bound
      projectionOnScreen.set(projectionOnScreen.x, 0);
    } else if (projectionOnScreen.y > maxBound.y) {
      // bottom projection bound
      projectionOnScreen.set(projectionOnScreen.x, maxBound.y);
    }

    return projectionOnScreen;
  }

  protected Point getAbsolutePosition(float verticalRatio, float horizontalRatio) {
    float screenHeight = mDisplaySize.y;
    float screenWidth = mDisplaySize.x;
    // The display halves use integer division before the float offset is added; ratios are
    // fractions of the screen size, so a ratio of 0 means the center.
    float yAbsolutePosition = mDisplaySize.y / 2 + verticalRatio * screenHeight;
    float xAbsolutePosition = mDisplaySize.x / 2 + horizontalRatio * screenWidth;

    // At 90 and 270 degrees the two ratios swap axes, and at 90 the horizontal one is also
    // negated; 0, 180 and any other value keep the default mapping.
    switch (getRotation()) {
      case Surface.ROTATION_270:
        yAbsolutePosition = mDisplaySize.y / 2 + horizontalRatio * screenHeight;
        xAbsolutePosition = mDisplaySize.x / 2 + verticalRatio * screenWidth;
        break;
      case Surface.ROTATION_90:
        yAbsolutePosition = mDisplaySize.y / 2 - horizontalRatio * screenHeight;
        xAbsolutePosition = mDisplaySize.x / 2 + verticalRatio * screenWidth;
        break;
    }

    return new Point(Math.round(xAbsolutePosition), Math.round(yAbsolutePosition));
  }

  protected void updateViewPosition(Point viewPosition, float tilt) {
    mView.setTop(0);
    mView.setLeft(0);
    // Top and left are zeroed so that the translation alone places the view, centered on the
    // point, while the rotation counters the tilt.
    mView.setTranslationY(viewPosition.y - mView.getHeight() / 2);
    mView.setTranslationX(viewPosition.x - mView.getWidth() / 2);
    mView.setRotation(-tilt);
    mView.invalidate();
  }

  protected boolean isInTheZone(Point viewPosition, float tilt) {
    double distance;
    double MAX_DISTANCE_TO_BE_IN_THE_ZONE = 25;
    float MAX_TILT_TO_BE_IN_THE_ZONE = 5;
    boolean isTargetBounded;

    // Checks radius
    distance = Math.sqrt(
      Math.abs(
        (Math.pow(viewPosition.x - mDisplaySize.x / 2, 2) +
          Math.pow(viewPosition.y - mDisplaySize.y / 2, 2))));
    // Being in the zone needs the point within 25 pixels of the screen center and the tilt within
    // 5 degrees inclusive; for example, a 20 px offset with a 6 degree tilt fails.
    isTargetBounded = (distance < MAX_DISTANCE_TO_BE_IN_THE_ZONE);
    boolean isRotationCorrect = (Math.abs(tilt) <= MAX_TILT_TO_BE_IN_THE_ZONE);
    return (isTargetBounded && isRotationCorrect);
  }

  protected void checkTargetPositionForCapture(Point viewPosition, float tilt) {
    // Events fire only on transitions, so JavaScript gets one true per entry and one false per
    // exit; reset clears the flag without emitting.
    if (isInTheZone(viewPosition, tilt)) {
      // We enter zone
      if (!mInTheZone) {    // Prevents multiple calls
        Log.v(TAG, "IN THE ZONE");
        mInTheZone = true;
        // Trigger change in the zone in React-native
        mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("changeInTheZone", true);
      }
    } else {
      if (mInTheZone) {
        // We leave the zone
        Log.v(TAG, "OUT");
        mInTheZone = false;
        // Trigger change in the zone in React-native
        mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("changeInTheZone", false);
      }
    }
  }

  private RealMatrix transposeMatrix(float[] mat) {
    // Reads the 9-element array as a row-major 3x3 matrix and builds its transpose, which for a
    // rotation matrix is its inverse.
    return MatrixUtils.createRealMatrix(new double[][]{
      {mat[0], mat[3], mat[6]},
      {mat[1], mat[4], mat[7]},
      {mat[2], mat[5], mat[8]}
    });
  }

  @Override
  public void onSensorChanged(SensorEvent sensorEvent) {
    if (sensorEvent.sensor.getType() != getSensorType()) return;

    // Ignore the first frames
    if (nbDataIgnored < NB_DATA_TO_IGNORE) {
      Log.v(TAG, "Ignored");
      nbDataIgnored++;
      return;
    }
    float[] rotation = new float[9];
    SensorManager.getRotationMatrixFromVector(rotation, sensorEvent.values);
    if (mInitialRotationMatrix == null) setInitialPosition(rotation);

    float tilt = getTilt(rotation, mInitialRotationMatrix);
    RealMatrix absoluteToCameraCoordinates = transposeMatrix(rotation);
    // Applies the inverse of the current rotation to the world-space target, giving it in device
    // coordinates. For target 0 right after calibration this is (0, 0, 1), which maps to the
    // screen center.
    double[] cameraRelativeTargetPosition = absoluteToCameraCoordinates.operate(mTargetPosition);
    // fixes x/y symmetry on 270 degrees rotation
    if (getRotation() == Surface.ROTATION_270) cameraRelativeTargetPosition[1] *= -1;

    float y = (float) cameraRelativeTargetPosition[1];
    float x = -1 * (float) cameraRelativeTargetPosition[0];

    // Device y drives the vertical ratio and negated device x the horizontal one. For example,
    // portrait target 1 at calibration gives (0.45, 0, 1), so x = -0.45, and on a 1080-wide screen
    // the point lands at 540 - 486 = 54.
    Point absolutePosition = getAbsolutePosition(y, x);    // get absolute position
    absolutePosition = getInBoundPosition(absolutePosition);// keypoint is (0,0) top left of the screen
    updateViewPosition(absolutePosition, tilt);

    // target capture calculation
    checkTargetPositionForCapture(absolutePosition, tilt);

  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
    if (sensor.getType() != getSensorType()) return;

    Log.v(TAG, "Precision: " + accuracy);
  }


  /**
   * Clearing the reference makes the next accepted event recalibrate and recompute the target,
   * which by then uses target number 0 unless setTargetNumber is called again.
   */
  public void reset(){
    mInitialRotationMatrix = null;
    mTargetNumber = 0;
    nbDataIgnored = 0;
    mInTheZone = false;
  }

  public int getSensorType(){
    return Sensor.TYPE_GAME_ROTATION_VECTOR;
  }
}
