/*
 * Draws a round gauge: a gradient-shaded ring, the rounded percentage as centred text, and a
 * tapered needle rotated around the centre by the percentage. onMeasure derives the centred square
 * area, the radius and the radial gradient from the measured size, and onDraw uses all three.
 * setPercentage stores the value and asks for a new layout and redraw. Both colours come from the
 * PointerView attributes.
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
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.SeldaTix.Tracker.R;

public class PercentagePointerView extends View {

    /**
     * This is the square drawing area centred in the view, and its centre is the pivot for the
     * ring, the text and the needle.
     */
    private RectF mArcRect;
    private float mArcRadius;
    private float arcDiameter;

    private Paint mArcPaint;
    private Paint mPointer;
    private Paint mText;


    private float mPercentage = 0.0f;

    private int mPointerColor;
    private int mTextColor;

    /**
     * It is rebuilt in every onMeasure because it depends on the centre and the radius.
     */
    private RadialGradient mGradient;

    public PercentagePointerView(Context context) {
        this(context, null);
    }

    public PercentagePointerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PercentagePointerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mArcRect = new RectF();
        mArcRadius = 0.0f;

        mArcPaint = new Paint();
        mPointer = new Paint();
        mText = new Paint();

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PointerView, defStyleAttr, defStyleAttr);
        mPointerColor = typedArray.getColor(R.styleable.PointerView_pointerColor, Color.rgb(255, 203, 5));
        mTextColor = typedArray.getColor(R.styleable.PointerView_pointerTextColor, Color.WHITE);
        typedArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // d is 5/12 of the radius. For radius 120, d is 50, the ring stroke is 12.5 and the ring
        // radius is 37.5, so the ring spans 31.25 to 43.75 from the centre.
        float d = mArcRadius * 5.0f / 12.0f;
        mArcPaint.setColor(mPointerColor);
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeWidth(d / 4.0f);
        mArcPaint.setShader(mGradient);
        canvas.drawCircle(mArcRect.centerX(), mArcRect.centerY(), 0.75f*d, mArcPaint);

        // For radius 120, the needle tip is 90 left of centre with a half-width of about 0.83. Its
        // base is at 9/24 of the radius, 45, with a half-width of 2.5, just outside the ring.
        float pointWidth = d / 20.0f;
        float pointHeight = pointWidth / 3.0f;
        float pointLength = 0.75f*mArcRadius;
        mText.setTextSize(mArcRadius / 4.0f);
        mText.setTextAlign(Paint.Align.CENTER);
        mText.setColor(mTextColor);
        // The text size is a quarter of the radius, and the baseline sits an eighth of the radius
        // (half the text size) below centre, which roughly centres the digits vertically.
        // Math.round turns 49.5 into 50.
        canvas.drawText(String.valueOf(Math.round(mPercentage)), mArcRect.centerX(), mArcRect.centerY() + mArcRadius/8.0f, mText);

        Path path = new Path();
        path.moveTo(mArcRect.centerX() - pointLength, mArcRect.centerY() + pointHeight);
        path.lineTo(mArcRect.centerX() - pointLength, mArcRect.centerY() - pointHeight);
        path.lineTo(mArcRect.centerX() - mArcRadius * 9.0f /24.0f, mArcRect.centerY() - pointWidth);
        path.lineTo(mArcRect.centerX() - mArcRadius * 9.0f /24.0f, mArcRect.centerY() + pointWidth);
        path.close();

        mPointer.setColor(mPointerColor);
        mPointer.setStyle(Paint.Style.FILL);
        // 0..100 % maps to a 252 degree sweep starting 36 degrees below horizontal
        canvas.rotate(mPercentage * 252f / 100f - 36.0f, mArcRect.centerX(), mArcRect.centerY());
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
        int min = Math.min(width, height);
        // Only the left padding is taken off the smaller side. A result of zero or less becomes 1,
        // so RadialGradient, which rejects a non-positive radius, always gets a positive one.
        float diameter = min - getPaddingLeft() > 0 ? min - getPaddingLeft(): 1;
        arcDiameter = diameter;
        mArcRadius = diameter / 2.0f;
        // height / 2 is integer division done before the float subtraction, so for an odd height
        // such as 301 the centre uses 150.
        float top = (height / 2 - diameter / 2.0f);
        float left = (width / 2 - diameter / 2.0f);
        mArcRect.set(left, top, left + diameter, diameter + top);

        // Colour 0 is fully transparent at the centre and at 0.75 of the gradient radius, then
        // blends to the pointer colour at 9/24 of the radius. For radius 120, the ring therefore
        // fades in from 33.75 to 45, and CLAMP holds the full colour beyond that.
        mGradient = new RadialGradient(mArcRect.centerX(), mArcRect.centerY(), mArcRadius * 9.0f / 24.0f,
                new int[]{0, 0, mPointerColor},
                new float[]{0.0f, 0.75f, 1.0f},
                Shader.TileMode.CLAMP);

        // super.onMeasure records the measured size using the same default sizes computed above.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
