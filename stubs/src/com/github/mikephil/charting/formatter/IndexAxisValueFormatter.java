/*
 * Stand-in for MPAndroidChart's IndexAxisValueFormatter: the label at the value's index.
 */
package com.github.mikephil.charting.formatter;

import java.util.List;

public class IndexAxisValueFormatter extends ValueFormatter {
    private final List<String> labels;

    public IndexAxisValueFormatter(List<String> labels) {
        this.labels = labels;
    }

    @Override
    public String getFormattedValue(float value) {
        int i = Math.round(value);
        return i >= 0 && i < labels.size() ? labels.get(i) : "";
    }
}
