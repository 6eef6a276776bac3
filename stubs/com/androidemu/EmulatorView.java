// Stand-in for the emulator core's view: a SurfaceView that keeps its scaling mode and frame size.
package com.androidemu;

import android.content.Context;
import android.view.SurfaceView;

public class EmulatorView extends SurfaceView {

    private int scalingMode;
    private int actualWidth;
    private int actualHeight;

    public EmulatorView(Context context) {
        super(context);
    }

    public void setScalingMode(int mode) {
        scalingMode = mode;
        requestLayout();
    }

    public void setActualSize(int width, int height) {
        actualWidth = width;
        actualHeight = height;
        requestLayout();
    }
}
