/*
 * Stand-in for ArcSoft's FaceFeature (see FaceEngine).
 */
package com.arcsoft.face;

public class FaceFeature {
    private float[] values;

    float[] getValues() {
        return values;
    }

    void setValues(float[] values) {
        this.values = values;
    }
}
