/*
 * Shows a value as up to four digit images with one decimal place under a coloured title, hiding
 * leading zeros in the two highest places. Construction inflates the layout through init, then
 * sets the title colour and text. setValue splits the value into tenths, units, tens and hundreds
 * by scaling by ten and dividing back down. getNumResource maps each digit to a drawable.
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

public class FourFloatNumberView extends RelativeLayout {

    private TextView mTitle;

    private ImageView mNum1;
    private ImageView mNum2;
    private ImageView mNum3;
    private ImageView mNum4;
    private ImageView mPoint;

    private float mValue = 0.0f;

    public FourFloatNumberView(Context context) {
        this(context, null);
    }

    public FourFloatNumberView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * init() must run first because it creates mTitle. Colour and title come from the same
     * attributes that FloatNumberView reads.
     */
    public FourFloatNumberView(Context context, AttributeSet attrs, int defStyleAttr) {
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
        View view = LayoutInflater.from(getContext()).inflate(R.layout.four_float_number_view, null);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(view, layoutParams);

        mTitle = view.findViewById(R.id.num_title);

        mNum1 = view.findViewById(R.id.num_1);
        mNum2 = view.findViewById(R.id.num_2);
        mNum3 = view.findViewById(R.id.num_3);
        mNum4 = view.findViewById(R.id.num_4);
        mPoint = view.findViewById(R.id.float_point);
    }

    /**
     * Example: 104.5 gives 1045.0, so tenths is 5. Then 104.5 gives units 4, and 10.45 gives tens
     * 0. That zero stays visible because 1.045 truncates to 1, which also becomes the hundreds
     * digit.
     */
    public void setValue(float value) {
        mValue = value;
        mPoint.setVisibility(VISIBLE);


        // The int cast truncates, so 7.89 becomes 78.9, then 78, and shows 7.8 rather than 7.9.
        float shifted = (mValue*10f);
        int digit = ((int)shifted)%10;
        mNum4.setImageResource(getNumResource(digit));
        mNum4.setVisibility(VISIBLE);

        shifted = shifted /10f;
        digit = ((int)shifted)%10;
        mNum3.setImageResource(getNumResource(digit));
        mNum3.setVisibility(VISIBLE);

        shifted = shifted/10f;
        digit = (((int)shifted)%10);
        // A zero tens digit shows when a higher digit is non-zero, so 104.0 keeps its inner zero.
        if (digit > 0 || (int)(shifted/10f) > 0) {
            mNum2.setImageResource(getNumResource(digit));
            mNum2.setVisibility(VISIBLE);
        } else {
            // Example: for 5.0, the tens digit is 0 and 0.5 / 10 truncates to 0, so this slot is
            // hidden and only units and tenths remain.
            mNum2.setVisibility(INVISIBLE);
            mNum1.setVisibility(INVISIBLE);
        }

        // shifted already holds value/10, so one more division gives hundreds. This block always
        // sets num1's final visibility, whatever the tens branch above did.
        digit = ((int)(shifted/10f))%10;
        // Four places fit values below 1000. For 1234.5 the hundreds step computes 123.45 / 10 =
        // 12.345, then 12 % 10 = 2, so 234.5 is shown.
        if (digit > 0) {
            mNum1.setImageResource(getNumResource(digit));
            mNum1.setVisibility(VISIBLE);
        } else {
            mNum1.setVisibility(INVISIBLE);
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
