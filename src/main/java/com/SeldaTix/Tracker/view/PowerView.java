/*
 * The same compound gauge as OutputPowerView, inflated from power_view, but with a powerMax
 * default of 4000. setPower turns a reading into a percentage of max for both the needle and the
 * percentage label. setStatus sets the badge image and text.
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

public class PowerView extends RelativeLayout {

    private TextView mChargingPower;
    private TextView mChargingPercentage;
    private PointerView mPointView;
    private ImageView mStatusImage;
    private TextView mStatusText;
    /**
     * Every constructor reaches the three-argument one, so this 20 is always replaced there.
     */
    private int max = 20;

    public PowerView(Context context) {
        this(context, null);
    }

    public PowerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PowerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 获取自定义属性的操作
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PowerView, defStyleAttr, defStyleAttr);
        // The powerMax attribute, which OutputPowerView also reads.
        max = typedArray.getInt(R.styleable.PowerView_powerMax, 4000);
        // 释放资源
        typedArray.recycle();

        init();
    }

    private void init() {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.power_view, null);
        // Explicit match-parent params are given because the layout was inflated without a parent.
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
     * Percent is 100 × power / max, with no clamping. 1000 at the default 4000 gives 25, shown as
     * "25" with the needle turned 45 degrees. Power keeps one decimal and the percentage none,
     * both rounded by String.format.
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
     * A separate type from OutputPowerView.StatusLevel despite the same constants, so callers of
     * this view must use this one.
     */
    public enum StatusLevel {
        NORMAL, WARRING, ERROR
    }
}
