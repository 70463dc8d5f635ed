/*
 * Part of the stand-ins for the face services (ArcSoft's engine, the CHECK_PEOPLE compare API): a
 * picture's "face feature" is its grey levels over a 16x16 grid, centred and normalised; a flat
 * picture has none. Two features compare by their correlation, clipped to 0..1.
 */
package com.meltavan.stubs.face;

public final class FaceGrid {
    public static final int GRID = 16;
    private static final double FLAT = 8;

    private FaceGrid() {
    }

    /** grey (0..255) of each pixel, row by row, to the feature; null when the picture is flat */
    public static float[] feature(double[] grey, int width, int height) {
        double[] cells = new double[GRID * GRID];
        int[] counts = new int[GRID * GRID];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = (y * GRID / height) * GRID + x * GRID / width;
                cells[c] += grey[y * width + x];
                counts[c]++;
            }
        }
        double mean = 0;
        for (int c = 0; c < cells.length; c++) {
            cells[c] /= Math.max(1, counts[c]);
            mean += cells[c] / cells.length;
        }
        double norm = 0;
        for (int c = 0; c < cells.length; c++) {
            cells[c] -= mean;
            norm += cells[c] * cells[c];
        }
        if (Math.sqrt(norm / cells.length) < FLAT) return null;
        norm = Math.sqrt(norm);
        float[] feature = new float[cells.length];
        for (int c = 0; c < cells.length; c++) feature[c] = (float) (cells[c] / norm);
        return feature;
    }

    public static float similarity(float[] a, float[] b) {
        double dot = 0;
        for (int i = 0; i < a.length; i++) dot += a[i] * b[i];
        return (float) Math.max(0, Math.min(1, dot));
    }
}
