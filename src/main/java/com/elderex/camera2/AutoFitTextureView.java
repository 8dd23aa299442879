package com.elderex.camera2;

import android.content.Context;
import android.view.TextureView;

/**
 * The TextureView that shows the camera preview; Camera2View lays it out to the preview's ratio.
 */
public class AutoFitTextureView extends TextureView {
    /**
     * Only the Context constructor exists, so this view cannot be inflated from XML.
     */
    public AutoFitTextureView(Context context) {
        super(context);
    }
}
