/*
 * Stand-in for ArcSoft's FaceInfo (see FaceEngine): a face that detectFaces found.
 */
package com.arcsoft.face;

public class FaceInfo {
}
