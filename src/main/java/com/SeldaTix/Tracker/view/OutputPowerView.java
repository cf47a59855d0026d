/*
 * Compound gauge view that inflates output_power_view into itself and drives its needle, power
 * text, percentage text and status badge. setPower scales a reading against max to get one
 * percentage, which goes to both the PointerView and the label. setStatus swaps the badge image by
 * level and sets the text. The scale comes from the powerMax attribute, defaulting to 1500, and
 * setMax can replace it later.
 */
package com.SeldaTix.Tracker.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.SeldaTix.Tracker.R;

public class OutputPowerView extends RelativeLayout {

    private TextView mChargingPower;
    private TextView mChargingPercentage;
    private PointerView mPointView;
    private ImageView mStatusImage;
    private TextView mStatusText;
    /**
     * Every constructor reaches the three-argument one, so this initial value is always replaced
     * from the attribute.
     */
    private int max = 1500;

    public OutputPowerView(Context context) {
        this(context, null);
    }

    public OutputPowerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OutputPowerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 获取自定义属性的操作
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PowerView, defStyleAttr, defStyleAttr);
        // The same powerMax attribute that PowerView reads. The value is 1500 when the layout
        // sets none.
        max = typedArray.getInt(R.styleable.PowerView_powerMax, 1500);
        // 释放资源
        typedArray.recycle();

        init();
    }

    private void init() {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.output_power_view, null);
        // Inflating with a null parent drops the layout's own root params, so match-parent params
        // are given here to fill this view.
        addView(root, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mPointView = root.findViewById(R.id.power_pointer);
        mChargingPower = root.findViewById(R.id.charging_power);
        mChargingPercentage = root.findViewById(R.id.charging_percentage);
        mStatusImage = root.findViewById(R.id.status_level);
        mStatusText = root.findViewById(R.id.status_text);
    }

    public void setMax(int max) {
        this.max = max;
    }

    /**
     * Percent is 100 × power / max, with no clamping. 750 W at max 1500 gives 50, shown as "50"
     * with the needle turned 90 degrees, and 1800 W gives 120. A max of zero makes the float
     * division give Infinity or NaN.
     */
    public void  setPower(float power) {
        mPointView.setPercentage(100.0f * power / max);
        mChargingPower.setText(String.format("%.1f", power));
        mChargingPercentage.setText(String.format("%.0f", 100.0f * power / max));
    }

    /**
     * NORMAL, WARRING and ERROR select status_g, status_o and status_r, and the text is set
     * whatever the level.
     */
    public void setStatus(StatusLevel level, String text) {
        switch (level) {
            case NORMAL:
                mStatusImage.setImageResource(R.drawable.status_g);
                break;
            case WARRING:
                mStatusImage.setImageResource(R.drawable.status_o);
                break;
            case ERROR:
                mStatusImage.setImageResource(R.drawable.status_r);
                break;
        }

        mStatusText.setText(text);
    }

    /**
     * Only this class's setStatus takes these values; OverviewFragment has its own separate enum
     * with the same names.
     */
    public enum StatusLevel {
        NORMAL, WARRING, ERROR
    }
}
