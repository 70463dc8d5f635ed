/*
 * Stand-in for ArcSoft's FaceInfo (see FaceEngine): the face's box.
 */
package com.arcsoft.face;

import android.graphics.Rect;

public class FaceInfo {
    private final Rect rect;

    public FaceInfo(int width, int height) {
        rect = new Rect(0, 0, width, height);
    }

    public Rect getRect() {
        return rect;
    }
}
