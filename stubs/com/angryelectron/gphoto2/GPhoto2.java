/*
 * Stand-in for the GPhoto2 camera driver (libgphoto2 through JNI), which drives a real camera over
 * USB or PTP/IP and cannot run here. This plain stand-in camera connects without a device, shows a
 * scene of one grey level that its shutter speed brightens or darkens, and writes its captures as
 * JPEG files.
 */
package com.angryelectron.gphoto2;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.imageio.ImageIO;

public class GPhoto2 {
    private static final int GP_ERROR = -1;
    private static final int GP_ERROR_BAD_PARAMETERS = -2;
    /** Grey level of the scene at the starting shutter speed, and the change of one shutter step. */
    private static final int SCENE_LEVEL = 235;
    private static final int LEVEL_PER_STEP = 12;
    private static final long FRAME_MILLIS = 40;

    private boolean mConnected = false;
    private int mShutterSteps = 0;
    private int mAutoExposureMode;
    private String mFilesDir;
    private int mCaptureCount = 0;

    public class GPhotoException extends Exception {
        public final int errorCode;

        public GPhotoException(String message, int errorCode) {
            super(message);
            this.errorCode = errorCode;
        }
    }

    public void open(int fileDescriptor, int vendorId, int productId, int deviceClass, String port, String libsPath) throws GPhotoException {
        if (fileDescriptor <= 0 || !port.startsWith("usb:")) {
            throw new GPhotoException("Bad USB port " + port, GP_ERROR_BAD_PARAMETERS);
        }
        mConnected = true;
    }

    /**
     * Port is "ptpip:" and an IPv4 address; a host name or anything else is refused.
     */
    public void openPTP(String port, String clientName, String libsPath) throws GPhotoException {
        String address = port.startsWith("ptpip:") ? port.substring("ptpip:".length()) : "";
        if (!address.matches("\\d{1,3}(\\.\\d{1,3}){3}")
                || Arrays.stream(address.split("\\.")).anyMatch(part -> Integer.parseInt(part) > 255)) {
            throw new GPhotoException("Bad PTP/IP port " + port, GP_ERROR_BAD_PARAMETERS);
        }
        mConnected = true;
    }

    public void initHDR() throws GPhotoException {
        checkConnected();
    }

    public String getConfig(String name) throws GPhotoException {
        checkConnected();
        if (name.equals("cameramodel")) return "Stand-in DSLR";
        throw new GPhotoException("Unknown config " + name, GP_ERROR_BAD_PARAMETERS);
    }

    public void setAutoExposureMode(int mode) {
        mAutoExposureMode = mode;
    }

    /**
     * Moves the shutter speed by whole steps: a positive step is a shorter shutter, a darker frame.
     */
    public void changeShutterSpeed(int steps) throws GPhotoException {
        checkConnected();
        mShutterSteps += steps;
    }

    public byte[] capturePreview(boolean autoFocus) throws GPhotoException, IOException, InterruptedException {
        checkConnected();
        Thread.sleep(FRAME_MILLIS);
        return jpeg(160, 120);
    }

    public void setFilesDirLocation(String location) {
        mFilesDir = location;
    }

    public Vector<String> capture() throws GPhotoException, IOException {
        checkConnected();
        if (mFilesDir == null) throw new GPhotoException("No files dir location", GP_ERROR_BAD_PARAMETERS);
        File file = new File(mFilesDir, String.format("IMG_%04d.jpg", ++mCaptureCount));
        Files.write(file.toPath(), jpeg(640, 480));
        return new Vector<>(Arrays.asList(file.getPath()));
    }

    public void close() {
        mConnected = false;
    }

    private void checkConnected() throws GPhotoException {
        if (!mConnected) throw new GPhotoException("Camera not connected", GP_ERROR);
    }

    private byte[] jpeg(int width, int height) throws IOException {
        int level = Math.max(0, Math.min(255, SCENE_LEVEL - mShutterSteps * LEVEL_PER_STEP));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        int[] row = new int[width];
        Arrays.fill(row, level);
        for (int y = 0; y < height; y++) image.getRaster().setPixels(0, y, width, 1, row);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
