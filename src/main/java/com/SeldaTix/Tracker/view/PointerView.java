/*
 * Draws a gauge needle: a small hub disc plus a tapered needle that starts pointing left and is
 * turned about the hub by 180 × percentage / 100 degrees. At 0 it points left, at 50 straight up
 * and at 100 right. onMeasure fixes the square drawing area and radius that onDraw scales
 * everything from. setPercentage only stores the value and asks for a redraw.
 */
package com.SeldaTix.Tracker.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.SeldaTix.Tracker.R;

public class PointerView extends View {

    private RadialGradient mGradient;
    private RectF mArcRect;
    private float arcDiameter;
    private float mArcRadius;
    /**
     * Not clamped, so a value above 100 or below 0 swings the needle past the right or left end.
     */
    private float mPercentage;
    private Paint mArcPaint;
    private Paint mPointer;
    private int mPointerColor;

    public PointerView(Context context) {
        this(context, null);
    }

    public PointerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PointerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mArcRect = new RectF();
        mArcRadius = 0f;
        mPercentage = 0f;
        mArcPaint = new Paint();
        mPointer = new Paint();

        // 获取自定义属性的操作
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PointerView, defStyle, defStyle);
        // The pointer colour defaults to opaque white.
        mPointerColor = typedArray.getColor(R.styleable.PointerView_pointerColor, Color.WHITE);
        // 释放资源
        typedArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mArcPaint.setColor(mPointerColor);
        mArcPaint.setAntiAlias(true);
        mArcPaint.setStyle(Paint.Style.FILL);
        // The hub radius is one twentieth of the arc radius, for example 7 px for a 140 px radius.
        canvas.drawCircle(mArcRect.centerX(), mArcRect.centerY(),
                mArcRadius / 20, mArcPaint);

        // The needle runs from a tip 0.8 radius left of centre to the hub. Its half-height is
        // radius / 60 at the tip and widens to radius / 20 at the hub. With radius 140, that is a
        // length of 112, about 2.3 px at the tip and 7 px at the hub.
        float pointHeight = mArcRadius / 20 / 3;
        float pointWidth = mArcRadius / 20;
        float pointLength = mArcRadius * 0.8f;
        Path path = new Path();
        path.moveTo(
                mArcRect.centerX() - pointLength,
                mArcRect.centerY() + pointHeight);
        path.lineTo(
                mArcRect.centerX() - pointLength,
                mArcRect.centerY() - pointHeight);
        path.lineTo(
                mArcRect.centerX(),
                mArcRect.centerY() - pointWidth);
        path.lineTo(
                mArcRect.centerX(),
                mArcRect.centerY() + pointWidth);
        path.close();
        mPointer = new Paint();
        mPointer.setColor(mPointerColor);
        mPointer.setStyle(Paint.Style.FILL);
        // Positive angles turn clockwise about the hub, and the rotation affects only the path
        // drawn after it.
        canvas.rotate(180.f * mPercentage / 100.f, mArcRect.centerX(), mArcRect.centerY());
        canvas.drawPath(path, mPointer);
    }

    public void setPercentage(float percentage) {
        mPercentage = percentage;
        // invalidate makes onDraw run again at the new angle.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int h = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int w = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);

        // The square's side is the smaller dimension less the left padding, centred in the view.
        // With w 400, h 300 and padding 20, the diameter is 280, radius 140, left 60 and top 10. h
        // / 2 and w / 2 are integer divisions, so an odd size rounds the centre down.
        arcDiameter = Math.min(w, h) - getPaddingLeft();
        mArcRadius = arcDiameter / 2;
        float top = h / 2 - (arcDiameter / 2);
        float left = w / 2 - (arcDiameter / 2);
        mArcRect.set(left, top, left + arcDiameter, top + arcDiameter);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
