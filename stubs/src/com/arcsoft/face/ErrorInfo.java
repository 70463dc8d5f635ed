/*
 * Stand-in for ArcSoft's result codes (see FaceEngine).
 */
package com.arcsoft.face;

public class ErrorInfo {
    public static final int MOK = 0;
    public static final int MERR_INVALID_PARAM = 1;
    public static final int MERR_BAD_STATE = 2;
    public static final int MERR_FSDK_FACEFEATURE_EXTRACT_FAILED = 3;
    public static final int MERR_ASF_ACTIVATION_FAIL = 4;
}
