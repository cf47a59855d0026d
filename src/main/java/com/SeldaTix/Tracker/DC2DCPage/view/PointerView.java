/*
 * Draws a needle gauge: a small filled hub at the centre and a tapered needle reaching half the
 * radius, rotated around the centre by the percentage. onMeasure sets the centred square area and
 * the radius that onDraw relies on. setPercentage stores the value and asks for a new layout and
 * redraw. The colour comes from the pointerColor attribute and defaults to white.
 */
package com.SeldaTix.Tracker.DC2DCPage.view;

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

    private RectF mArcRect;
    private float mArcRadius;

    private Paint mArcPaint;
    private Paint mPointer;

    private float mPercentage = 0.0f;

    private int mPointerColor;

    private RadialGradient mGradient;

    private float arcDiameter;

    public PointerView(Context context) {
        this(context, null);
    }

    public PointerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PointerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mArcRect = new RectF();
        mArcRadius = 0.0f;

        mArcPaint = new Paint();
        mPointer = new Paint();

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PointerView, defStyleAttr, defStyleAttr);
        mPointerColor = typedArray.getColor(R.styleable.PointerView_pointerColor, Color.WHITE);
        typedArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mArcPaint.setColor(mPointerColor);
        mArcPaint.setAntiAlias(true);
        mArcPaint.setStyle(Paint.Style.FILL);
        // The hub radius is a twentieth of the radius and equals the needle's half-width at the
        // centre, so the needle base merges into the hub. Radius 100 gives a hub of 5.
        canvas.drawCircle(mArcRect.centerX(), mArcRect.centerY(), mArcRadius/20.0f, mArcPaint);

        // For radius 100, the needle tip is 50 left of centre with a half-width of about 1.67, and
        // it widens to 5 at the centre.
        float pointHeight = mArcRadius / 20.0f / 3.0f;
        float pointWidth = mArcRadius / 20.0f;
        float pointLength = mArcRadius / 2.0f;
        Path path = new Path();
        path.moveTo(mArcRect.centerX() - pointLength, mArcRect.centerY() + pointHeight);
        path.lineTo(mArcRect.centerX() - pointLength, mArcRect.centerY() - pointHeight);
        path.lineTo(mArcRect.centerX(), mArcRect.centerY() - pointWidth);
        path.lineTo(mArcRect.centerX(), mArcRect.centerY() + pointWidth);
        path.close();
        mPointer = new Paint();
        mPointer.setColor(mPointerColor);
        mPointer.setStyle(Paint.Style.FILL);
        // 0..100 % maps to a half-circle sweep
        canvas.rotate(mPercentage * 180f / 100f, mArcRect.centerX(), mArcRect.centerY());
        canvas.drawPath(path, mPointer);
    }

    /**
     * Stores the value, requests layout and a redraw; onDraw reads mPercentage when it runs.
     */
    protected void setPercentage(float percentage) {
        mPercentage = percentage;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // Only the left padding is taken off the smaller side. For example, 200 by 300 with a left
        // padding of 20 gives diameter 180 and radius 90.
        float diameter = Math.min(width, height) - getPaddingLeft();
        arcDiameter = diameter;
        mArcRadius = diameter / 2.0f;
        float top = (height / 2 - diameter / 2.0f);
        float left = (width / 2 - diameter / 2.0f);
        mArcRect.set(left, top, left + diameter, diameter + top);

        // super.onMeasure records the measured size using the same default sizes computed above.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
