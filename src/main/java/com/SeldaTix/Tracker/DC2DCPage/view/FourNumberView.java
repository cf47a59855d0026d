/*
 * Shows an integer as four digit images, from ones to thousands, under a coloured title, with
 * leading zeros hidden. init inflates the layout and finds the title and the four digit views. The
 * constructor then colours and names the title. setPower splits the stored integer with integer
 * division and remainder, and getNumResource picks each digit's drawable.
 */
package com.SeldaTix.Tracker.DC2DCPage.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.SeldaTix.Tracker.R;

public class FourNumberView extends RelativeLayout {

    private TextView mTitle;

    private ImageView mNumTh;
    private ImageView mNumHu;
    private ImageView mNumOne;
    private ImageView mNumTen;

    /**
     * Holds the last value given to setPower; every call redraws all four places from it.
     */
    private int mPower = 0;

    public FourNumberView(Context context) {
        this(context, null);
    }

    public FourNumberView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * init() must run first because it creates mTitle. Colour comes from the PointerView
     * pointerTextColor and the title from the Checkbox label.
     */
    public FourNumberView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PointerView, defStyleAttr, defStyleAttr);
        int textColor = typedArray.getColor(R.styleable.PointerView_pointerTextColor, Color.WHITE);
        mTitle.setTextColor(textColor);
        typedArray.recycle();

        TypedArray typedArray2 = context.obtainStyledAttributes(attrs, R.styleable.Checkbox, defStyleAttr, defStyleAttr);
        String title = typedArray2.getString(R.styleable.Checkbox_label);
        mTitle.setText(title);
        typedArray2.recycle();
    }

    private void init() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.four_number_view, null);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(view, layoutParams);

        mTitle = view.findViewById(R.id.num_title);

        mNumTh = view.findViewById(R.id.num_th);
        mNumHu = view.findViewById(R.id.num_hu);
        mNumTen = view.findViewById(R.id.num_ten);
        mNumOne = view.findViewById(R.id.num_one);
    }

    /**
     * Example: 1050 gives ones 0, tens 5 and thousands 1, and its hundreds 0 stays visible because
     * 1050 / 1000 is 1. A value of 7 shows only the ones place.
     */
    public void setPower(int power) {
        mPower = power;

        // Leading zeros are hidden; a digit shows if it or any higher digit is non-zero
        int num = mPower%10;
        // The ones place is never hidden, so 0 still shows a single zero.
        mNumOne.setImageResource(getNumResource(num));
        mNumOne.setVisibility(VISIBLE);
        num = (mPower/10)%10;
        if (num > 0 || (mPower/10)/10 > 0) {
            mNumTen.setImageResource(getNumResource(num));
            mNumTen.setVisibility(VISIBLE);
        } else {
            mNumTen.setVisibility(INVISIBLE);
        }

        num = ((mPower/10)/10)%10;
        if (num > 0 || (((mPower/10)/10)/10) > 0) {
            mNumHu.setImageResource(getNumResource(num));
            mNumHu.setVisibility(VISIBLE);
        } else {
            mNumHu.setVisibility(INVISIBLE);
        }

        num = (((mPower/10)/10)/10)%10;
        // Only four places exist. For 12345, the thousands digit is 12 % 10 = 2, so 2345 is shown.
        if (num > 0 || ((((mPower/10)/10)/10)/10) > 0) {
            mNumTh.setImageResource(getNumResource(num));
            mNumTh.setVisibility(VISIBLE);
        } else {
            // INVISIBLE keeps the slot's width, so the lower digits stay in their fixed positions.
            mNumTh.setVisibility(INVISIBLE);
        }

    }

    /**
     * Digits 0 to 9 map to their drawables; any other number, such as a negative remainder, falls
     * back to the zero image.
     */
    private int getNumResource(int num) {
        switch (num) {
            case 0:
                return R.drawable.g_0;
            case 1:
                return R.drawable.g_1;
            case 2:
                return R.drawable.g_2;
            case 3:
                return R.drawable.g_3;
            case 4:
                return R.drawable.g_4;
            case 5:
                return R.drawable.g_5;
            case 6:
                return R.drawable.g_6;
            case 7:
                return R.drawable.g_7;
            case 8:
                return R.drawable.g_8;
            case 9:
                return R.drawable.g_9;
            default:return R.drawable.g_0;
        }
    }

}
