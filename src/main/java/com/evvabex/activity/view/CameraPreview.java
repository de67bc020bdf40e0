/*
 * Holds a camera and a previewing flag. When the surface is created, startPreview binds the camera
 * to this view's holder and starts it. The flag is set only if starting succeeds.
 */
package com.evvabex.activity.view;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * 相机预览：Surface 建好后把相机的预览画到上面。
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private Camera camera;
    private boolean start;// 是否在预览

    public CameraPreview(Context context, Camera camera) {
        super(context);
        this.camera = camera;
        getHolder().addCallback(this);
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    /**
     * Nothing in this class clears the flag, so callers reset it through setStart; isPreviewing
     * only reports it.
     */
    public void setStart(boolean start) {
        this.start = start;
    }

    public boolean isPreviewing() {
        return start;
    }

    public void startPreview() {
        try {
            // Any failure here, a null camera included, goes to the catch before the flag is set,
            // so isPreviewing stays false.
            camera.setPreviewDisplay(getHolder());
            // Rotates the preview image 90 degrees clockwise.
            camera.setDisplayOrientation(90);
            camera.startPreview();
            start = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
