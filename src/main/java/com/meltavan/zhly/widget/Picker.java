/*
 * Wheel-style View that draws data as rows, five per view height, with current in the middle. A
 * drag moves the rows by offset while the finger moves. On release, a short move counts as a tap
 * on a row, and a longer one as a drag of whole rows. select clamps the index, calls onSelect only
 * when it changes, and snaps offset back to 0. setData resets to the first item without a
 * callback. setSelected fires defSelect instead.
 */
package com.meltavan.zhly.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择器：上下拖动或点击上下的项，居中的一项为当前选择，改变时回调 onSelect；setSelected 设定默认项并回调 defSelect。
 */
public class Picker extends View {

    public static class GetConfigReq {
        public String id;
        public String msg;

        public GetConfigReq(String id, String msg) {
            this.id = id;
            this.msg = msg;
        }
    }

    public interface onSelectListener {
        void onSelect(GetConfigReq pickers);

        void defSelect(GetConfigReq pickers);
    }

    /**
     * Holds a copy of the list, so later changes to the caller's list are not shown.
     */
    private final List<GetConfigReq> data = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private onSelectListener listener;
    private int current;
    private float downY;
    /**
     * Vertical drag distance in pixels, added to every row while the finger moves.
     */
    private float offset;

    public Picker(Context context) {
        this(context, null);
    }

    public Picker(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setData(List<GetConfigReq> list) {
        data.clear();
        data.addAll(list);
        // Resets the selection without calling the listener.
        current = 0;
        invalidate();
    }

    public void setOnSelectListener(onSelectListener listener) {
        this.listener = listener;
    }

    public void setSelected(int index) {
        // Out-of-range indexes are ignored, which includes every index when data is empty.
        if (index < 0 || index >= data.size()) return;
        current = index;
        if (listener != null) listener.defSelect(data.get(index));
        invalidate();
    }

    private float itemHeight() {
        // Five rows fill the height. The floor of 1 avoids dividing by zero before layout, when
        // the height is 0. For example, a height of 500 gives rows of 100.
        return Math.max(1, getHeight() / 5f);
    }

    private void select(int index) {
        // With empty data, the min gives -1 and the max turns it into 0. The isEmpty check then
        // stops data.get from running.
        index = Math.max(0, Math.min(data.size() - 1, index));
        if (index != current && !data.isEmpty()) {
            current = index;
            if (listener != null) listener.onSelect(data.get(index));
        }
        // Runs even when the index is unchanged, so the wheel snaps back after a drag that ends
        // too short.
        offset = 0;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                offset = event.getY() - downY;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                float moved = event.getY() - downY;
                // A move under a quarter row counts as a tap. With 100px rows, a tap at y=420 on a
                // 500px view gives (420-250)/100=1.7, which rounds to 2, so current+2 is chosen.
                if (Math.abs(moved) < itemHeight() / 4) {
                    // 点击：选中被点的项
                    select(current + Math.round((event.getY() - getHeight() / 2f) / itemHeight()));
                } else {
                    // Dragging up moves to later items. A move of -230px with 100px rows rounds to
                    // -2, so current+2 is chosen.
                    select(current - Math.round(moved / itemHeight()));
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float h = itemHeight();
        float center = getHeight() / 2f + offset;
        for (int i = 0; i < data.size(); i++) {
            float y = center + (i - current) * h;
            // Skips rows more than one row outside the view.
            if (y < -h || y > getHeight() + h) continue;
            boolean selected = i == current;
            paint.setColor(selected ? Color.parseColor("#1E6FD9") : Color.GRAY);
            paint.setTextSize(selected ? h * 0.5f : h * 0.4f);
            // Places the baseline a third of the text size below the row center, which roughly
            // centers the text vertically. String.valueOf draws a null msg as "null".
            canvas.drawText(String.valueOf(data.get(i).msg), getWidth() / 2f, y + paint.getTextSize() / 3, paint);
        }
    }
}
