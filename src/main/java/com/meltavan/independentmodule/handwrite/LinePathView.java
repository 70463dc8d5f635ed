package com.meltavan.independentmodule.handwrite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * 手写签名板：手指书写黑色笔迹，可清除、取出笔迹图(透明底或白底)、放回已写的图、改变大小。
 */
public class LinePathView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private Bitmap bitmap;
    private Canvas canvas;
    private boolean touched;

    public LinePathView(Context context) {
        this(context, null);
    }

    public LinePathView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(12);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    private Canvas canvas() {
        int w = Math.max(1, getWidth()), h = Math.max(1, getHeight());
        if (bitmap == null || bitmap.getWidth() != w || bitmap.getHeight() != h) {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
        }
        return canvas;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                path.reset();
                path.moveTo(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                path.lineTo(event.getX(), event.getY());
                canvas().drawPath(path, paint);
                touched = true;
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        if (bitmap != null) c.drawBitmap(bitmap, 0, 0, null);
    }

    /** 自上次清除后是否写过 */
    public boolean getTouched() {
        return touched;
    }

    /** 笔迹(透明底) */
    public Bitmap getBitMap() {
        canvas();
        return bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    /** 笔迹(白底) */
    public Bitmap getBitMapWhite() {
        canvas();
        Bitmap white = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(white);
        c.drawColor(Color.WHITE);
        c.drawBitmap(bitmap, 0, 0, null);
        return white;
    }

    public void clear() {
        canvas().drawColor(Color.TRANSPARENT, android.graphics.PorterDuff.Mode.CLEAR);
        path.reset();
        touched = false;
        invalidate();
    }

    /** 放回已写的图 */
    public void setBitMap(Bitmap saved) {
        if (saved == null) return;
        canvas().drawBitmap(saved, 0, 0, null);
        touched = true;
        invalidate();
    }

    public void setViewSize(int width, int height) {
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = width;
        params.height = height;
        setLayoutParams(params);
    }
}
