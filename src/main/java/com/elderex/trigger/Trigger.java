/*
 * Drives a camera through GPhoto2 by way of a shared state machine. Public methods such as open,
 * openPTP, capture, triggerFocus and close only set mState. One TriggerThread polls that state in
 * a loop and connects, fetches preview frames for the MjpegView, adjusts shutter speed from the
 * view's luminance events, focuses, or captures, and then moves the state back toward preview.
 * State changes and errors go to listeners as "state" and "error" property changes. capture()
 * blocks on the Trigger monitor until the thread notifies it. When the thread ends for any reason,
 * it sets STOPPED and calls reset so a new connection can be opened.
 */
package com.elderex.trigger;

import android.bluetooth.BluetoothAdapter;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import com.angryelectron.gphoto2.GPhoto2;
import com.stealthcopter.networktools.ARPInfo;
import com.stealthcopter.networktools.SubnetDevices;
import com.stealthcopter.networktools.subnet.Device;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

public class Trigger {
    /**
     * A process-wide instance, made by createInstance. getInstance returns null until
     * createInstance has run.
     */
    private static Trigger ourInstance = null;
    private static final String TAG = "gp_Trigger";

    public enum TriggerState {STOPPED, CONNECTING_PTP, CONNECTING_USB, CONNECTED, PREVIEW_STARTING, PREVIEW_RUNNING, TRIGGER_FOCUS, TRIGGER_AUTOEXPOSURE, CAPTURING}
    /**
     * volatile because the trigger thread polls this without a lock. Writes go through the
     * synchronized setState.
     */
    private volatile TriggerState mState = TriggerState.STOPPED;
    private String mName;

    private MjpegView mLiveView;

    private String savePath;
    private int mUSBFileDescriptor = -1;
    private UsbDevice mUSBDevice;

    /**
     * mPreviewExposure is passed to setAutoExposureMode. mPreviewLuminance starts at mid-grey 128,
     * which yields no shutter adjustment.
     */
    private int mPreviewExposure = 6;
    private int mPreviewLuminance = 128;

    /**
     * Replaced on each capture: capture() installs an empty list, and the trigger thread assigns
     * the captured file list.
     */
    private Vector<String> mCaptureSources = new Vector<>();

    /**
     * Replaced with a fresh instance by reset after each session, so callers should not keep a
     * reference across sessions.
     */
    private GPhoto2 mGPhotoInstance = new GPhoto2();
    private TriggerThread mTriggerThread;
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    public void addPropertyChangeListener(String name, PropertyChangeListener listener){
        pcs.addPropertyChangeListener(name, listener);
    }
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }

    public int calculateShutterAdjustment()
    {
        // Cubic curve of the distance from mid-grey
        double adjustment = Math.round(Math.pow(((double)mPreviewLuminance-128)/50, 3));

        Log.v(TAG, "calculateShutterAdjustment for " + mPreviewLuminance + " --> " + adjustment);

        return (int)adjustment;
    }

    private final PropertyChangeListener mLuminanceListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Each luminance event during preview schedules one auto-exposure step on the trigger
            // thread. A capture, focus or stop that is pending is left as it is.
            mPreviewLuminance = (Integer)evt.getNewValue();
            changeState(TriggerState.PREVIEW_RUNNING, TriggerState.TRIGGER_AUTOEXPOSURE);
        }
    };

    public static Trigger createInstance() {
        // Returns the existing instance when there is one, so repeated calls share the same state
        // and thread.
        if (ourInstance == null)
            ourInstance = new Trigger();
        return ourInstance;
    }

    public static Trigger getInstance() {
        return ourInstance;
    }

    public GPhoto2 getGphotoInstance() {
        return mGPhotoInstance;
    }

    protected synchronized void setState(TriggerState newState)
    {
        // The event fires before the field is written, so listeners see the old value as mState.
        // PropertyChangeSupport sends nothing when the old and new states are equal.
        Log.v(TAG, "changing state " + mState + " -> " + newState);
        pcs.firePropertyChange("state", mState, newState);
        mState = newState;
    }

    // Moves on from a state that was handled, unless a caller has changed the state meanwhile
    protected synchronized void changeState(TriggerState handled, TriggerState newState)
    {
        // For example, if capture() sets CAPTURING while the thread is finishing an auto-exposure
        // step, the thread's move from TRIGGER_AUTOEXPOSURE to PREVIEW_RUNNING is skipped and the
        // capture is not lost.
        if(mState == handled)
            setState(newState);
    }

    protected void handleError(GPhoto2.GPhotoException e)
    {
        // The old value is null, so PropertyChangeSupport always delivers this event whatever the
        // message is.
        pcs.firePropertyChange("error", null, e.getMessage());
    }


    public void setSavePath(String location){
        Log.v(TAG, "setFilesDirLocation setSavePath --> "+location);
        savePath = location;
    }

    public String getSavePath(){
        return this.savePath;
    }

    public TriggerState getState()
    {
        return mState;
    }

    public boolean isConnected() {
        // Any state other than STOPPED counts, including the two connecting states.
        if(mState == TriggerState.STOPPED)
            return false;
        else
            return true;
    }

    public void open(int fileDescriptor, UsbDevice device, String libsPath) throws Exception
    {
        // A second open while a thread exists does nothing. reset clears mTriggerThread when the
        // thread ends.
        if(mTriggerThread != null)
            return;
        mUSBFileDescriptor = fileDescriptor;
        mUSBDevice = device;

        // The fields are written before this check, so a rejected call still leaves them changed.
        if(mUSBFileDescriptor <= 0 || mUSBDevice == null)
            throw new IOException("Device not ready");

        // Turns a device path such as /dev/bus/usb/001/002 into the port string usb:001,002.
        String port = "usb:"+device.getDeviceName().replace("/dev/bus/usb/","").replace("/",",");

        // The state is set before the thread starts, so its first iteration takes the USB connect
        // branch.
        setState(TriggerState.CONNECTING_USB);
        mTriggerThread = new TriggerThread(this);
        mTriggerThread.setOpenUSBParams(mUSBFileDescriptor, mUSBDevice.getVendorId(), mUSBDevice.getProductId(), mUSBDevice.getDeviceClass(), port, libsPath);
        mTriggerThread.start();
    }

    public void openPTP(String cameraIP, String libsPath) throws Exception
    {
        if(mTriggerThread != null) //already running
            return;
        Log.v(TAG, "Calling Trigger.openPTP()");

        // Clears the USB details, and the thread connects over the network using cameraIP, or
        // auto-detects an address when cameraIP is null or empty.
        mUSBFileDescriptor = -1;
        mUSBDevice = null;

        setState(TriggerState.CONNECTING_PTP);
        mTriggerThread = new TriggerThread(this);
        mTriggerThread.setOpenPTPParams(cameraIP, libsPath);
        mTriggerThread.start();
    }

    public void close()
    {
        Log.v(TAG, "Calling Trigger.close()");
        // Only changes the state. The thread notices STOPPED at the top of its next iteration,
        // after any camera call in progress returns, and then releases the camera in its finally
        // block.
        setState(TriggerState.STOPPED);
    }

    protected void reset() {
        // Closes the camera session and installs a new GPhoto2 object. Clearing mTriggerThread
        // lets open or openPTP start a new thread.
        mGPhotoInstance.close();
        mUSBFileDescriptor = -1;
        mUSBDevice = null;
        mGPhotoInstance = new GPhoto2();
        mTriggerThread = null;
    }

    public Vector<String> capture() throws Exception
    {
        // A fresh list. TriggerThread replaces this field with the captured files before it
        // notifies.
        mCaptureSources = new Vector<String>();

        setState(TriggerState.CAPTURING);

        // The trigger thread notifies once the capture has finished
        synchronized (this){
            // Returns on the thread's notify or after 80 seconds. If the capture failed or timed
            // out, the fresh empty list is returned.
            this.wait(80000);
        }

        return mCaptureSources;
    }

    public void setAutoExposureMode() throws IOException
    {
        // Uses the value last given to setPreviewExposure, 6 by default.
        mGPhotoInstance.setAutoExposureMode(mPreviewExposure);
    }
    public void setLiveView(MjpegView liveView)
    {
        mLiveView = liveView;
        // The listener turns each luminance event into an auto-exposure step. The trigger thread
        // feeds frames to this view from its preview branch.
        mLiveView.addPropertyChangeListener("luminance", mLuminanceListener);
    }
    public void capturePreview() throws Exception
    {
        // Only acts when the state is CONNECTED, and otherwise logs and returns.
        if(mState != TriggerState.CONNECTED) {
            Log.w(TAG, "Not yet connected");
            return;
        }

        setState(TriggerState.PREVIEW_STARTING);
    }

    public void setPreviewExposure(int exposure){
        mPreviewExposure = exposure;

    }

    public void triggerFocus()
    {
        // Set whatever the current state is. The thread then takes one preview frame with focus
        // and returns to PREVIEW_RUNNING.
        setState(TriggerState.TRIGGER_FOCUS);
    }

    private class TriggerThread extends Thread {
        /**
         * Compared with the first 8 characters of a device's upper-cased MAC, for example
         * aa:bb:cc:11:22:33 becomes AA:BB:CC.
         */
        String[] canonMacAddresses = new String[]{"00:00:85","00:1E:8F","00:BB:C1","18:0C:AC","2C:9E:FC","60:12:8B","74:38:B7","74:BF:C0","84:BA:3B","88:87:17","9C:32:CE","D8:49:2F","F4:81:39","F4:A9:97","F8:0D:60","12:98:C3"};

        Trigger mTrigger;
        String mAutoDetectedIP = null;
        TriggerThread(Trigger trigger){
            mTrigger = trigger;
        }

        int mUSBFileDescriptor;
        int mVendorId;
        int mProductId;
        int mDeviceClass;
        String mDevicePath;
        String mIP;
        String mNativeLibsPath;
        public void setOpenUSBParams(int fileDescriptor, int vendorId, int productId, int usbClass, String port, String libsPath)
        {
            mUSBFileDescriptor = fileDescriptor;
            mVendorId = vendorId;
            mProductId = productId;
            mDeviceClass = usbClass;
            mDevicePath = port;
            mNativeLibsPath = libsPath;
        }
        public void setOpenPTPParams(String cameraIP, String libsPath)
        {
            mIP = cameraIP;
            mNativeLibsPath = libsPath;
        }
        protected String autoDetectCameraIP() throws InterruptedException {
            // Blocks until the scan finds a matching device or finishes. It returns the matched
            // IP, or null if none matched.
            Object objSync = new Object();
            mAutoDetectedIP = null;

            // Scan the subnet and take the first device whose MAC prefix is in canonMacAddresses
            SubnetDevices.fromLocalAddress().findDevices(new SubnetDevices.OnSubnetDeviceFound() {
                private Boolean foundDevice = false;
                @Override
                public void onDeviceFound(Device device) {
                    Log.v(TAG, device.toString());
                    if(!foundDevice) {
                        // Devices reported without a MAC are looked up in the ARP table. If the
                        // lookup also yields null, the device is skipped.
                        if(device.mac == null)
                            device.mac = ARPInfo.getMACFromIPAddress(device.ip);
                        if(device.mac != null && Arrays.asList(canonMacAddresses).contains(device.mac.toUpperCase().substring(0,8))) {
                            foundDevice = true;
                            mAutoDetectedIP = device.ip;
                            synchronized (objSync)
                            {
                                objSync.notify();
                            }
                        }
                    }
                }

                @Override
                public void onFinished(ArrayList<Device> devicesFound) {
                    // Wakes the waiting caller with mAutoDetectedIP still null when no device
                    // matched.
                    if(!foundDevice) {

                            synchronized (objSync) {
                                objSync.notify();
                            }
                    }
                }
            });
            synchronized (objSync) {
                // Waits with no timeout, unless the scan found the camera before this wait begins.
                if(mAutoDetectedIP == null)
                    objSync.wait();
            }
            Log.v(TAG, "Using " + mAutoDetectedIP);
            return mAutoDetectedIP;
        }
        @Override
        public void run() {
            // The loop runs at background priority and polls mState. The branch it takes does one
            // step, and other threads steer it only by changing the state.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            Boolean triggerFocus = false;
            int consecutivePreviewErrors = 0;
            try {
                while (true)
                {
                    // The only normal way out of the loop. Errors leave through the catch blocks
                    // below.
                    if(mTrigger.getState() == TriggerState.STOPPED) {
                        return;
                    }

                    switch(mTrigger.getState()) {
                        case CONNECTING_USB: {
                            mTrigger.getGphotoInstance().open(mUSBFileDescriptor, mVendorId, mProductId, mDeviceClass, mDevicePath, mNativeLibsPath);
                            mTrigger.getGphotoInstance().initHDR();
                            // Waits 2 seconds before reading the model name. changeState then
                            // avoids overwriting a close that arrived during the connect.
                            sleep(2000);
                            mTrigger.mName = mTrigger.getGphotoInstance().getConfig("cameramodel");
                            mTrigger.changeState(TriggerState.CONNECTING_USB, TriggerState.PREVIEW_STARTING);
                            break;
                        }
                        case CONNECTING_PTP: {
                            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                            // The Bluetooth name, with whitespace removed, serves as the PTP/IP
                            // client name. getDefaultAdapter returns null on devices without
                            // Bluetooth, which use the device model.
                            String deviceName = (bluetoothAdapter != null ? bluetoothAdapter.getName() : android.os.Build.MODEL).replaceAll("\\s","");

                            Boolean openedManual = false;
                            // A manual IP that fails ends the thread with CameraNotFound and does
                            // not fall back to auto-detection.
                            if(mIP != null && !mIP.isEmpty())
                            {
                                Log.v(TAG, "OpenPTP with manual IP ptpip:" + mIP + " for " + deviceName);
                                try {
                                    mTrigger.getGphotoInstance().openPTP("ptpip:" + mIP, deviceName, mNativeLibsPath);
                                    openedManual = true;
                                } catch(Exception e)
                                {
                                    Log.v(TAG, "Manual IP failed");
                                    throw mTrigger.getGphotoInstance().new GPhotoException("CameraNotFound", -1234);
                                }
                            }
                            if(!openedManual) {
                                mIP = autoDetectCameraIP();
                                Log.v(TAG, "OpenPTP with autodetect IP ptpip:" + mIP + " for " + deviceName);
                                if (mIP == null)
                                {
                                    Log.v(TAG, "Autodetect IP failed");
                                    throw mTrigger.getGphotoInstance().new GPhotoException("CameraNotFound", -1234);
                                }
                                mTrigger.getGphotoInstance().openPTP("ptpip:" + mIP, deviceName, mNativeLibsPath);
                            }

                            mTrigger.getGphotoInstance().initHDR();
                            sleep(4000);
                            // Holding the Trigger monitor makes the STOPPED check and the move to
                            // PREVIEW_STARTING one step. Any other state set meanwhile is
                            // replaced.
                            synchronized (mTrigger) {
                                if(mTrigger.getState() != TriggerState.STOPPED) {
                                    mTrigger.mName = mTrigger.getGphotoInstance().getConfig("cameramodel");
                                    mTrigger.setState(TriggerState.PREVIEW_STARTING);
                                }
                            }
                            break;
                        }
                        case PREVIEW_STARTING: {
                            mTrigger.changeState(TriggerState.PREVIEW_STARTING, TriggerState.PREVIEW_RUNNING);
                            break;
                        }
                        case TRIGGER_AUTOEXPOSURE: {
                            // Uses the luminance last stored by the listener. An adjustment of 0
                            // skips the camera call.
                            int adj = mTrigger.calculateShutterAdjustment();
                            if(adj != 0)
                                mTrigger.getGphotoInstance().changeShutterSpeed(adj);
                            mTrigger.changeState(TriggerState.TRIGGER_AUTOEXPOSURE, TriggerState.PREVIEW_RUNNING);
                            break;
                        }
                        case TRIGGER_FOCUS: {
                            // Falls through into the preview branch, so one preview frame is taken
                            // with focus requested.
                            triggerFocus = true;
                        }
                        case PREVIEW_RUNNING: {
                            try {
                                byte[] preview = mTrigger.getGphotoInstance().capturePreview(triggerFocus);
                                if(mLiveView != null)
                                    mLiveView.setData(preview);
                                consecutivePreviewErrors = 0;
                            }
                            catch(GPhoto2.GPhotoException e)
                            {
                                // Camera errors on a preview frame are reported as "error" events
                                // while the loop keeps running.
                                synchronized (mTrigger) {
                                    mTrigger.handleError(e);
                                }
                            }
                            catch(Exception e)
                            {
                                // Other errors end the thread only after 10 in a row. One
                                // successful frame resets the count, so 9 failures followed by a
                                // success keep it running.
                                if(++consecutivePreviewErrors >= 10){
                                    throw e;
                                }
                            }
                            if(triggerFocus) {
                                mTrigger.changeState(TriggerState.TRIGGER_FOCUS, TriggerState.PREVIEW_RUNNING);
                                triggerFocus = false;
                            }
                            break;
                        }
                        case CAPTURING: {
                            try{
                                sleep(500);

                                mTrigger.getGphotoInstance().setFilesDirLocation(mTrigger.getSavePath());

                                // TriggerThread has no field of this name, so this writes the
                                // outer Trigger's list, which capture() returns.
                                mCaptureSources = mTrigger.getGphotoInstance().capture();

                            }
                            catch(GPhoto2.GPhotoException e)
                            {
                                synchronized (mTrigger) {
                                    mTrigger.handleError(e);
                                }
                            }
                            finally {
                                synchronized (mTrigger) {
                                    // Runs in finally so capture() is woken even when the capture
                                    // fails. The state then goes back to preview, unless closed.
                                    mTrigger.notify();
                                    mTrigger.changeState(TriggerState.CAPTURING, TriggerState.PREVIEW_STARTING);
                                }
                            }
                            break;
                        }
                        // CONNECTED and any other unhandled state idle for 100 ms per iteration.
                        default: { sleep(100); break;}
                    }
                }
            }
            catch(GPhoto2.GPhotoException e)
            {
                // mState here is the outer Trigger's field.
                Log.v(TAG, "["+mState+"] TriggerThread got GPhotoException with error name "+e.getMessage()+" -> "+(e.getCause() == null ? null : e.getCause().getMessage()));
                // Before the finally block stops and resets, listeners get the error message.
                mTrigger.handleError(e);
            }
            catch(Exception e)
            {
                Log.v(TAG, "["+mState+"] TriggerThread got Exception with error "+e.getMessage());
            }
            finally {
                // Always stop and release the camera when the thread ends
                if (mState != TriggerState.STOPPED)
                    setState(TriggerState.STOPPED);
                // Runs after every exit, so the camera is closed and open or openPTP can start
                // again.
                mTrigger.reset();
            }
        }
    }

    public String getName() {
        // The camera model read while connecting. It stays null until a connection succeeds.
        return mName;
    }
}
