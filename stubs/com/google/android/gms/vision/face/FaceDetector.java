// Stand-in for Google Mobile Vision face detection (see README): detection is handed on to the
// platform's android.media.FaceDetector.
package com.google.android.gms.vision.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

/**
 * Finds faces with the platform detector, which needs an RGB_565 bitmap of even width, and gives
 * each a box around its eyes: two eye distances wide and high, centred on the eyes' midpoint.
 * Landmark, classification and tracking settings are taken and not used.
 */
public class FaceDetector {
    public static final int ALL_LANDMARKS = 1;
    public static final int ALL_CLASSIFICATIONS = 1;
    private static final int MAX_FACES = 8;

    /**
     * Always true here; Mobile Vision gives false until its detector is downloaded.
     */
    public boolean isOperational() {
        return true;
    }

    public SparseArray<Face> detect(Frame frame) {
        Bitmap source = frame.getBitmap();
        int width = source.getWidth() & ~1;
        Bitmap bitmap = Bitmap.createBitmap(width, source.getHeight(), Bitmap.Config.RGB_565);
        new android.graphics.Canvas(bitmap).drawBitmap(source, 0, 0, null);
        android.media.FaceDetector.Face[] found = new android.media.FaceDetector.Face[MAX_FACES];
        int count = new android.media.FaceDetector(width, bitmap.getHeight(), MAX_FACES)
                .findFaces(bitmap, found);
        SparseArray<Face> faces = new SparseArray<>();
        for (int i = 0; i < count; i++) {
            PointF mid = new PointF();
            found[i].getMidPoint(mid);
            float eyes = found[i].eyesDistance();
            // Keys are list indices, not Mobile Vision's face ids.
            faces.append(i, new Face(new PointF(mid.x - eyes, mid.y - eyes), 2 * eyes, 2 * eyes));
        }
        return faces;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder setTrackingEnabled(boolean tracking) {
            return this;
        }

        public Builder setLandmarkType(int landmarkType) {
            return this;
        }

        public Builder setClassificationType(int classificationType) {
            return this;
        }

        public FaceDetector build() {
            return new FaceDetector();
        }
    }
}
