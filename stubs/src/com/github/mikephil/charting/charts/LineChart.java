/*
 * Stand-in for MPAndroidChart's LineChart (not served by any registry here): the members that the
 * app calls. It draws the data set's points joined by a line, the area under it filled with the
 * data set's fill drawable, the x labels from the axis formatter, and on a tap the marker for the
 * nearest point.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;

public class LineChart extends View {
    private final XAxis xAxis = new XAxis();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;
    private MarkerView marker;
    private Entry highlighted;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public LineData getData() {
        return data;
    }

    public void setData(LineData data) {
        this.data = data;
        highlighted = null;
    }

    public MarkerView getMarker() {
        return marker;
    }

    public void setMarker(MarkerView marker) {
        this.marker = marker;
    }

    private float left() {
        return 40;
    }

    private float plotWidth() {
        return Math.max(1, getWidth() - 80);
    }

    private float plotHeight() {
        return Math.max(1, getHeight() - 60);
    }

    /**
     * The y scale here always runs from 0 up to the largest y, or 1 if that is larger, and no y
     * axis or labels are drawn, unlike MPAndroidChart, which fits its axes to the data's range and
     * draws them.
     */
    private float maxY(List<Entry> entries) {
        float max = 1;
        for (Entry e : entries) max = Math.max(max, e.getY());
        return max;
    }

    /**
     * Entries are spread over an x range of 0 to count − 1, so their x values are taken as
     * indexes, unlike MPAndroidChart, which scales x between the data's own smallest and largest
     * x.
     */
    private float px(Entry e, int count) {
        return left() + (count <= 1 ? plotWidth() / 2 : e.getX() * plotWidth() / (count - 1));
    }

    private float py(Entry e, float max) {
        return 20 + plotHeight() - e.getY() * plotHeight() / max;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getDataSet().getEntries().isEmpty()) return;
        LineDataSet set = data.getDataSet();
        List<Entry> entries = set.getEntries();
        float max = maxY(entries);
        int n = entries.size();
        Path line = new Path();
        for (int i = 0; i < n; i++) {
            Entry e = entries.get(i);
            if (i == 0) line.moveTo(px(e, n), py(e, max));
            else line.lineTo(px(e, n), py(e, max));
        }
        float bottom = 20 + plotHeight();
        if (set.isDrawFilledEnabled() && set.getFillDrawable() != null) {
            Path fill = new Path(line);
            fill.lineTo(px(entries.get(n - 1), n), bottom);
            fill.lineTo(px(entries.get(0), n), bottom);
            fill.close();
            canvas.save();
            canvas.clipPath(fill);
            set.getFillDrawable().setBounds(new Rect((int) left(), 20, (int) (left() + plotWidth()), (int) bottom));
            set.getFillDrawable().draw(canvas);
            canvas.restore();
        }
        paint.setColor(set.getColor());
        paint.setStrokeWidth(4);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(line, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(24);
        paint.setTextAlign(Paint.Align.CENTER);
        for (Entry e : entries) {
            canvas.drawCircle(px(e, n), py(e, max), 6, paint);
            if (xAxis.getValueFormatter() != null) {
                canvas.drawText(xAxis.getValueFormatter().getFormattedValue(e.getX()), px(e, n), bottom + 30, paint);
            }
        }
        if (highlighted != null && marker != null) {
            marker.refreshContent(highlighted, set.getLabel());
            canvas.save();
            canvas.translate(px(highlighted, n) - marker.getWidth() / 2f, py(highlighted, max) - marker.getHeight() - 10);
            marker.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Any release highlights the nearest point, even at the end of a drag, and there is no
     * dragging or zooming, unlike MPAndroidChart's default gestures.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP || data == null) return true;
        List<Entry> entries = data.getDataSet().getEntries();
        Entry nearest = null;
        for (Entry e : entries) {
            if (nearest == null || Math.abs(px(e, entries.size()) - event.getX()) < Math.abs(px(nearest, entries.size()) - event.getX())) {
                nearest = e;
            }
        }
        highlighted = nearest;
        invalidate();
        return true;
    }
}
