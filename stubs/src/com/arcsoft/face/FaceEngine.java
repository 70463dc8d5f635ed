/*
 * Stand-in for ArcSoft's face engine (a vendor SDK with native libraries, served by no registry):
 * the members that the app calls. A face is "detected" in an image that is not flat; its feature is
 * the image's grey levels over a 16x16 grid, normalised; two features compare by their correlation,
 * so the same face scores near 1 and an unrelated picture near 0. activeOnline stands for ArcSoft's
 * licence server, which cannot be reached: it always refuses. The grid feature is FaceGrid's.
 */
package com.arcsoft.face;

import android.content.Context;

import com.arcsoft.face.enums.DetectFaceOrientPriority;
import com.arcsoft.face.enums.DetectMode;
import com.meltavan.stubs.face.FaceGrid;

import java.util.List;

public class FaceEngine {
    public static final int ASF_FACE_DETECT = 1 << 8;
    public static final int ASF_FACE_RECOGNITION = 1 << 9;
    public static final int ASF_AGE = 1 << 10;
    public static final int ASF_GENDER = 1 << 11;
    public static final int ASF_FACE3DANGLE = 1 << 12;
    public static final int CP_PAF_BGR24 = 3;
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

    private static double[] grey(byte[] bgr, int width, int height) {
        double[] grey = new double[width * height];
        for (int i = 0; i < grey.length; i++) {
            grey[i] = 0.114 * (bgr[i * 3] & 0xff) + 0.587 * (bgr[i * 3 + 1] & 0xff) + 0.299 * (bgr[i * 3 + 2] & 0xff);
        }
        return grey;
    }

    public int detectFaces(byte[] data, int width, int height, int format, List<FaceInfo> faces) {
        if (!initialised) return ErrorInfo.MERR_BAD_STATE;
        if (format != CP_PAF_BGR24 || data.length < width * height * 3) return ErrorInfo.MERR_INVALID_PARAM;
        faces.clear();
        if (FaceGrid.feature(grey(data, width, height), width, height) != null) faces.add(new FaceInfo());
        return ErrorInfo.MOK;
    }

    public int process(byte[] data, int width, int height, int format, List<FaceInfo> faces, int mask) {
        return initialised ? ErrorInfo.MOK : ErrorInfo.MERR_BAD_STATE;
    }

    public int extractFaceFeature(byte[] data, int width, int height, int format, FaceInfo face, FaceFeature feature) {
        if (!initialised) return ErrorInfo.MERR_BAD_STATE;
        float[] values = FaceGrid.feature(grey(data, width, height), width, height);
        if (values == null) return ErrorInfo.MERR_FSDK_FACEFEATURE_EXTRACT_FAILED;
        feature.setValues(values);
        return ErrorInfo.MOK;
    }

    public int compareFaceFeature(FaceFeature first, FaceFeature second, FaceSimilar similar) {
        if (!initialised) return ErrorInfo.MERR_BAD_STATE;
        float[] a = first.getValues(), b = second.getValues();
        if (a == null || b == null || a.length != b.length) return ErrorInfo.MERR_INVALID_PARAM;
        similar.setScore(FaceGrid.similarity(a, b));
        return ErrorInfo.MOK;
    }
}
