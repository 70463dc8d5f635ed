/*
 * Stand-in for ArcSoft's detect mode (see FaceEngine).
 */
package com.arcsoft.face.enums;

public enum DetectMode {
    ASF_DETECT_MODE_IMAGE
}
