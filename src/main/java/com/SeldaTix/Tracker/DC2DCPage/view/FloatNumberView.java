/*
 * Shows a value as up to three digit images with one decimal place under a coloured title. The
 * constructor inflates the layout through init and then sets the title. setValue splits the value
 * into tenths, units and tens by scaling by ten and dividing back down. getNumResource maps each
 * digit to its drawable. setValue needs init to have found the image views first.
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

public class FloatNumberView extends RelativeLayout {

    private TextView mTitle;

    private ImageView mNum1;
    private ImageView mNum2;
    private ImageView mNum3;
    private ImageView mPoint;

    private float mValue = 0.0f;

    public FloatNumberView(Context context) {
        this(context, null);
    }

    public FloatNumberView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatNumberView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        // init() must run first because it creates mTitle. The text colour is the PointerView
        // pointerTextColor and the title is the Checkbox label, so XML sets both attribute groups.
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
        View view = LayoutInflater.from(getContext()).inflate(R.layout.float_number_view, null);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(view, layoutParams);

        mTitle = view.findViewById(R.id.num_title);

        mNum1 = view.findViewById(R.id.num_1);
        mNum2 = view.findViewById(R.id.num_2);
        mNum3 = view.findViewById(R.id.num_3);
        mPoint = view.findViewById(R.id.float_point);
    }

    /**
     * Example: 23.7 gives the tenths digit 7, the units digit 3 and the tens digit 2, with the
     * decimal point always shown between the units and tenths images.
     */
    public void setValue(float value) {
        mValue = value;
        mPoint.setVisibility(VISIBLE);


        // Scaling by 10 moves the single decimal into the integer part, and the int cast truncates
        // rather than rounds, so 23.76 becomes 237.6, then 237, and shows 23.7.
        float shifted = (mValue*10f);
        int digit = ((int)shifted)%10;
        mNum3.setImageResource(getNumResource(digit));
        mNum3.setVisibility(VISIBLE);

        // Dividing the scaled value back by 10 restores the original, whose integer part ends in
        // the units digit: 237.0 / 10 = 23.7, cast to 23, and 23 % 10 = 3.
        shifted = shifted /10f;
        digit = ((int)shifted)%10;
        mNum2.setImageResource(getNumResource(digit));
        mNum2.setVisibility(VISIBLE);

        // 23.7 / 10 = 2.37 gives tens digit 2. Only this place can be hidden, because the units
        // digit is always shown, so 5.0 displays as 5.0. Three places fit values below 100; for
        // 123.4 the % 10 leaves 23.4.
        shifted = shifted/10f;
        digit = (((int)shifted)%10);
        if (digit > 0) {
            mNum1.setImageResource(getNumResource(digit));
            mNum1.setVisibility(VISIBLE);
        } else {
            // INVISIBLE keeps the slot's space in the layout, so the remaining digits do not
            // shift.
            mNum1.setVisibility(INVISIBLE);
        }

    }

    /**
     * Maps 0 to 9 to their drawables; any other number, such as the negative remainder from a
     * negative value, falls back to the zero image.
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
