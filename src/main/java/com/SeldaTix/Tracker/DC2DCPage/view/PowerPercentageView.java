/*
 * Hosts a PercentagePointerView inside an inflated layout and passes percentages to it, logging
 * each value at debug level. init must run before setPercentage because it looks up the pointer
 * view. The constructor then resets the gauge to zero.
 */
package com.SeldaTix.Tracker.DC2DCPage.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.SeldaTix.Tracker.R;

public class PowerPercentageView extends RelativeLayout {

    private PercentagePointerView mPointView;

    public PowerPercentageView(Context context) {
        this(context, null);
    }

    public PowerPercentageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PowerPercentageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        setPercentage(0.0f);
    }

    private void init() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.power_percentage_view, null);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(view, layoutParams);
        mPointView = view.findViewById(R.id.power_pointer);
    }

    public void setPercentage(float percentage) {
        Log.d("pok", "percentage % clear = " + percentage);
        // PercentagePointerView.setPercentage is protected, and this class is in the same package,
        // so callers elsewhere reach the gauge through this method.
        mPointView.setPercentage(percentage);
    }

}
