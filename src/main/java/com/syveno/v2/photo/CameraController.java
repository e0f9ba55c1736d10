package com.syveno.v2.photo;

import android.app.Activity;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.syveno.v2.photo.interfaces.IPhotoTakenListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Runs the preview of the camera facing one way on a SurfaceView, and takes a JPEG into a file in
 * the app's storage.
 */
public class CameraController implements SurfaceHolder.Callback {
    private final Activity activity;
    private final SurfaceView surfaceView;
    private final int facing;
    private Camera camera = null;

    public CameraController(Activity activity, SurfaceView surfaceView, int facing) {
        this.activity = activity;
        this.surfaceView = surfaceView;
        this.facing = facing;
    }

    /**
     * Opens the camera facing CameraInfo.CAMERA_FACING_BACK or _FRONT, as given; its preview
     * starts once the SurfaceView's surface exists. Null when there is no such camera.
     */
    public Camera getCameraInstance() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The loop stops at the first camera facing that way. A camera already open skips the loop
        // and is returned as it is.
        for (int i = 0; i < Camera.getNumberOfCameras() && camera == null; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                camera = Camera.open(i);
            }
        }
        if (camera != null) {
            // The callback is added only when a camera opened, because surfaceCreated uses the
            // camera without a null check.
            surfaceView.getHolder().addCallback(this);
        }
        return camera;
    }

    /** Takes a JPEG into a new file and hands it to the listener; nothing without a camera. */
    public void takePicture(final IPhotoTakenListener listener) {
        if (camera == null) return;
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // The millisecond time in the name gives each shot its own file, so photos are
                // never overwritten.
                File file = new File(activity.getFilesDir(), "photo_" + System.currentTimeMillis() + ".jpg");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(data);
                } catch (IOException e) {
                    Log.e("CameraController", "The photo could not be saved", e);
                    // When the write fails, the listener is never called.
                    return;
                }
                listener.onPhotoTaken(file);
            }
        });
    }

    public void releaseCamera() {
        if (camera != null) {
            // The callback goes first, so a surface created later cannot reach a released camera.
            // Nulling the camera makes takePicture and a second release do nothing.
            surfaceView.getHolder().removeCallback(this);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // The preview can start only once the surface exists, which is why this runs from the
            // callback and not from getCameraInstance.
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Log.e("CameraController", "The preview could not start", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
