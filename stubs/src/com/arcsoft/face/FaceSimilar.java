/*
 * Stand-in for ArcSoft's FaceSimilar (see FaceEngine): a score from 0 to 1.
 */
package com.arcsoft.face;

public class FaceSimilar {
    private float score;

    public float getScore() {
        return score;
    }

    void setScore(float score) {
        this.score = score;
    }
}
