/*
 * Saves a bitmap as a JPEG at quality 100 in the shared public Pictures folder and returns the
 * file's URI as a string. save asks getOutputMediaFile for a path. That method picks the folder
 * from the media type, and getOutputFile creates the folder if it is missing and builds a
 * timestamped file name. A null from either step becomes an IOException in save.
 */
package com.elderex.camera2;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageSaver {

    private static final String TAG = "ImageSaver";

    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    public String save(Bitmap bitmap) throws IOException {
        File imageFile = getOutputMediaFile(MEDIA_TYPE_IMAGE);
        if (imageFile == null) {
            throw new IOException("Failed to create image");
        }
        // try-with-resources closes the stream even when compress throws.
        try (FileOutputStream outputStream = new FileOutputStream(imageFile)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        }
        return Uri.fromFile(imageFile).toString();
    }

    private File getOutputMediaFile(int type) {
        String storageDir;
        switch (type) {
            case MEDIA_TYPE_IMAGE:
                storageDir = Environment.DIRECTORY_PICTURES;
                break;
            case MEDIA_TYPE_VIDEO:
                storageDir = Environment.DIRECTORY_MOVIES;
                break;
            default:
                Log.e(TAG, "Unsupported media type:" + type);
                return null;
        }
        // Video paths can be built here, but save only asks for images.
        return getOutputFile(type, Environment.getExternalStoragePublicDirectory(storageDir));
    }

    private File getOutputFile(int type, File dir) {
        // A folder that neither exists nor can be created gives null, which save turns into an
        // IOException.
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "failed to create directory:" + dir.getAbsolutePath());
            return null;
        }
        // Names are unique only down to the millisecond; a second save in the same millisecond
        // gets the same name, and the FileOutputStream overwrites that file.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date());
        String mediaFileName;
        switch (type) {
            case MEDIA_TYPE_IMAGE:
                mediaFileName = String.format("IMG_%s.jpg", timeStamp);
                break;
            case MEDIA_TYPE_VIDEO:
                mediaFileName = String.format("VID_%s.mp4", timeStamp);
                break;
            default:
                Log.e(TAG, "Unsupported media type:" + type);
                return null;
        }
        return new File(String.format("%s%s%s", dir.getPath(), File.separator, mediaFileName));
    }
}
