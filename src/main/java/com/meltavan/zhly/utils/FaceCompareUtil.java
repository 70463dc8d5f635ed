/*
 * Compares the faces in two bitmaps using an ArcSoft FaceEngine held by a shared instance.
 * getFaceFeature converts a bitmap to BGR24 bytes, detects faces and extracts a feature from the
 * first face found. compareFace then scores two features and returns the score as a string, or an
 * empty string on failure. The engine is created lazily by whichever of those methods runs first
 * and lives until unInitEngine; after that, the next call creates it again. The context from the
 * first getInstance call is kept for engine initialisation.
 */
package com.meltavan.zhly.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.arcsoft.face.ErrorInfo;
import com.arcsoft.face.FaceEngine;
import com.arcsoft.face.FaceFeature;
import com.arcsoft.face.FaceInfo;
import com.arcsoft.face.FaceSimilar;
import com.arcsoft.face.enums.DetectFaceOrientPriority;
import com.arcsoft.face.enums.DetectMode;
import com.arcsoft.imageutil.ArcSoftImageFormat;
import com.arcsoft.imageutil.ArcSoftImageUtil;

import java.util.ArrayList;
import java.util.List;

public class FaceCompareUtil {

    private Context context;
    /**
     * Later getInstance calls ignore their context argument and return this instance unchanged.
     */
    private static FaceCompareUtil INSTANCE;
    /**
     * Shared by getFaceFeature and compareFace; null until first use and again after unInitEngine.
     */
    FaceEngine faceEngine;
    /**
     * Result of the last init or unInit call; only read by the log line in getFaceFeature.
     */
    private int faceEngineCode = -1;

    private FaceCompareUtil(Context context) {
        this.context = context;
    }

    public static FaceCompareUtil getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new FaceCompareUtil(context);
        }
        return INSTANCE;
    }

    /**
     * Returns the similarity score text, or "" when either image yields no feature or the
     * comparison fails.
     */
    public String compareFace(Bitmap bit1, Bitmap bit2) {
        FaceFeature faceFeature1 = getFaceFeature(bit1);
        FaceFeature faceFeature2 = getFaceFeature(bit2);
        if (faceFeature1 != null && faceFeature2 != null) {
            return compareFace(faceFeature1, faceFeature2);
        }
        return "";
    }

    public FaceFeature getFaceFeature(Bitmap bit) {
        if (faceEngine == null) {
            faceEngine = new FaceEngine();
            // Image detection mode with 0-degree orientation only; the same setup is repeated in
            // compareFace so either method can run first.
            faceEngineCode = faceEngine.init(context, DetectMode.ASF_DETECT_MODE_IMAGE, DetectFaceOrientPriority.ASF_OP_0_ONLY,
                    16, 6, FaceEngine.ASF_FACE_RECOGNITION | FaceEngine.ASF_FACE_DETECT
                            | FaceEngine.ASF_AGE | FaceEngine.ASF_GENDER | FaceEngine.ASF_FACE3DANGLE);
        }
        Log.e("faceEngine", faceEngineCode + "");
        FaceFeature faceFeature = new FaceFeature();
        int width = bit.getWidth();
        int height = bit.getHeight();
        // Buffer sized for width×height BGR24 pixels and filled from the bitmap next; the same
        // width and height go to every engine call.
        byte[] imageData = ArcSoftImageUtil.createImageData(bit.getWidth(), bit.getHeight(), ArcSoftImageFormat.BGR24);
        ArcSoftImageUtil.bitmapToImageData(bit, imageData, ArcSoftImageFormat.BGR24);
        if (imageData.length != 0) {
            List<FaceInfo> faceInfoList1 = new ArrayList<>();
            faceEngine.detectFaces(imageData, width, height, FaceEngine.CP_PAF_BGR24, faceInfoList1);
            faceEngine.process(imageData, width, height, FaceEngine.CP_PAF_BGR24,
                    faceInfoList1, FaceEngine.ASF_AGE | FaceEngine.ASF_FACE3DANGLE | FaceEngine.ASF_GENDER);
            // Starts as a non-MOK value, so when no face is found the check below also leaves the
            // result null.
            int code = -1;
            if (faceInfoList1.size() > 0) {
                // Only the first detected face is used, even if the image holds several.
                code = faceEngine.extractFaceFeature(imageData, width, height, FaceEngine.CP_PAF_BGR24,
                        faceInfoList1.get(0), faceFeature);
            } else {
                Log.e("faceEngine", "未检出人脸");
                faceFeature = null;
            }
            if (code != ErrorInfo.MOK) {
                Log.e("faceEngine", "初始化图片的特征失败");
                faceFeature = null;
            }
        }
        return faceFeature;
    }

    public String compareFace(FaceFeature feature1, FaceFeature feature2) {
        if (faceEngine == null) {
            faceEngine = new FaceEngine();
            faceEngineCode = faceEngine.init(context, DetectMode.ASF_DETECT_MODE_IMAGE, DetectFaceOrientPriority.ASF_OP_0_ONLY,
                    16, 6, FaceEngine.ASF_FACE_RECOGNITION | FaceEngine.ASF_FACE_DETECT
                            | FaceEngine.ASF_AGE | FaceEngine.ASF_GENDER | FaceEngine.ASF_FACE3DANGLE);
        }
        FaceSimilar faceSimilar = new FaceSimilar();
        // The score is read from faceSimilar only when the call returns MOK; any other code yields
        // "".
        int compareResult = faceEngine.compareFaceFeature(feature1, feature2, faceSimilar);
        if (compareResult == ErrorInfo.MOK) {
            return faceSimilar.getScore() + "";
        } else {
            return "";
        }
    }

    /**
     * Releases the engine; the next getFaceFeature or compareFace call initialises a new one.
     */
    public void unInitEngine() {
        if (faceEngine != null) {
            faceEngineCode = faceEngine.unInit();
            faceEngine = null;
        }
    }
}
