/*
 * Stand-in for ArcSoft's face engine (a vendor SDK with native libraries, served by no registry):
 * the members that the app calls. A face is "detected" in an image that is not flat; its feature is
 * the image's grey levels over a 16x16 grid, normalised; two features compare by their correlation,
 * so the same face scores near 1 and an unrelated picture near 0. activeOnline stands for ArcSoft's
 * licence server, which cannot be reached: it always refuses.
 */
package com.arcsoft.face;

import android.content.Context;

import com.arcsoft.face.enums.DetectFaceOrientPriority;
import com.arcsoft.face.enums.DetectMode;

import java.util.List;

public class FaceEngine {
    public static final int ASF_FACE_DETECT = 0x1;
    public static final int ASF_FACE_RECOGNITION = 0x4;
    public static final int ASF_AGE = 0x8;
    public static final int ASF_GENDER = 0x10;
    public static final int ASF_FACE3DANGLE = 0x20;
    public static final int CP_PAF_BGR24 = 0x201;
    static final int GRID = 16;
    private static final double FLAT = 8;
    private boolean initialised;

    public static int activeOnline(Context context, String appId, String sdkKey) {
        return ErrorInfo.MERR_ASF_ACTIVATION_FAIL;
    }

    public int init(Context context, DetectMode mode, DetectFaceOrientPriority orient, int scale, int maxFaces, int mask) {
        initialised = true;
        return ErrorInfo.MOK;
    }

    public int unInit() {
        initialised = false;
        return ErrorInfo.MOK;
    }

    private static double grey(byte[] bgr, int width, int x, int y) {
        int i = (y * width + x) * 3;
        return 0.114 * (bgr[i] & 0xff) + 0.587 * (bgr[i + 1] & 0xff) + 0.299 * (bgr[i + 2] & 0xff);
    }

    /** mean grey of each cell of a GRID x GRID division of the image */
    private static double[] cells(byte[] bgr, int width, int height) {
        double[] cells = new double[GRID * GRID];
        int[] counts = new int[GRID * GRID];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = (y * GRID / height) * GRID + x * GRID / width;
                cells[c] += grey(bgr, width, x, y);
                counts[c]++;
            }
        }
        for (int c = 0; c < cells.length; c++) cells[c] /= Math.max(1, counts[c]);
        return cells;
    }

    public int detectFaces(byte[] data, int width, int height, int format, List<FaceInfo> faces) {
        if (!initialised) return ErrorInfo.MERR_BAD_STATE;
        if (format != CP_PAF_BGR24 || data.length < width * height * 3) return ErrorInfo.MERR_INVALID_PARAM;
        faces.clear();
        double[] cells = cells(data, width, height);
        double mean = 0, var = 0;
        for (double v : cells) mean += v / cells.length;
        for (double v : cells) var += (v - mean) * (v - mean) / cells.length;
        if (Math.sqrt(var) >= FLAT) faces.add(new FaceInfo(width, height));
        return ErrorInfo.MOK;
    }

    public int process(byte[] data, int width, int height, int format, List<FaceInfo> faces, int mask) {
        return initialised ? ErrorInfo.MOK : ErrorInfo.MERR_BAD_STATE;
    }

    public int extractFaceFeature(byte[] data, int width, int height, int format, FaceInfo face, FaceFeature feature) {
        if (!initialised) return ErrorInfo.MERR_BAD_STATE;
        double[] cells = cells(data, width, height);
        double mean = 0, norm = 0;
        for (double v : cells) mean += v / cells.length;
        for (int i = 0; i < cells.length; i++) {
            cells[i] -= mean;
            norm += cells[i] * cells[i];
        }
        norm = Math.sqrt(norm);
        if (norm == 0) return ErrorInfo.MERR_FSDK_FACEFEATURE_EXTRACT_FAILED;
        float[] values = new float[cells.length];
        for (int i = 0; i < cells.length; i++) values[i] = (float) (cells[i] / norm);
        feature.setValues(values);
        return ErrorInfo.MOK;
    }

    public int compareFaceFeature(FaceFeature first, FaceFeature second, FaceSimilar similar) {
        if (!initialised) return ErrorInfo.MERR_BAD_STATE;
        float[] a = first.getValues(), b = second.getValues();
        if (a == null || b == null || a.length != b.length) return ErrorInfo.MERR_INVALID_PARAM;
        double dot = 0;
        for (int i = 0; i < a.length; i++) dot += a[i] * b[i];
        similar.setScore((float) Math.max(0, Math.min(1, dot)));
        return ErrorInfo.MOK;
    }
}
