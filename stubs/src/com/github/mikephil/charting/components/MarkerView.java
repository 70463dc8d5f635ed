/*
 * Stand-in for MPAndroidChart's MarkerView: the given layout, measured once, whose first TextView
 * shows the highlighted point as "label: value".
 */
package com.github.mikephil.charting.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;

public class MarkerView extends FrameLayout {
    private LineChart chartView;

    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this, true);
    }

    public LineChart getChartView() {
        return chartView;
    }

    public void setChartView(LineChart chartView) {
        this.chartView = chartView;
    }

    /**
     * The data set's label comes in, and the first TextView is filled here, unlike MPAndroidChart,
     * which passes a Highlight and leaves filling the views to the subclass's override.
     */
    public void refreshContent(Entry entry, String label) {
        TextView text = firstText(this);
        if (text != null) text.setText(label + ": " + Math.round(entry.getY()));
        measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    private static TextView firstText(View view) {
        if (view instanceof TextView) return (TextView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = firstText(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
