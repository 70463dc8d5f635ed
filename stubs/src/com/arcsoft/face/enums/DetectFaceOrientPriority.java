/*
 * Stand-in for ArcSoft's face orientation priority (see FaceEngine).
 */
package com.arcsoft.face.enums;

public enum DetectFaceOrientPriority {
    ASF_OP_0_ONLY
}
