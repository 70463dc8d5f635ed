/*
 * Stand-in for ArcSoft's image formats (see com.arcsoft.face.FaceEngine).
 */
package com.arcsoft.imageutil;

public enum ArcSoftImageFormat {
    BGR24
}
