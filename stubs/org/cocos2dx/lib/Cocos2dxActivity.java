// Stand-in for the Cocos2d-x engine's activity: it loads no native library and drives no GL.
package org.cocos2dx.lib;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

public class Cocos2dxActivity extends Activity {

    protected GLSurfaceView mGLSurfaceView;
    // Stands in for the engine's GL thread.
    private final HandlerThread glThread = new HandlerThread("GLThread");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        glThread.start();
        mGLSurfaceView = new GLSurfaceView(this);
        setContentView(mGLSurfaceView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        glThread.quitSafely();
    }

    public void runOnGLThread(Runnable runnable) {
        // Posts to a plain HandlerThread; the engine queues it on its GL renderer.
        new Handler(glThread.getLooper()).post(runnable);
    }
}
