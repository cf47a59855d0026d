/*
 * Hosts a PointerView inside an inflated layout and forwards setPower values to it as the needle
 * percentage. init must run before setPower because it looks up the pointer view. No starting
 * value is pushed, so the needle starts at PointerView's default of 0.
 */
package com.SeldaTix.Tracker.DC2DCPage.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.SeldaTix.Tracker.R;

public class PowerView2 extends RelativeLayout {

    private PointerView mPointView;


    public PowerView2(Context context) {
        this(context, null);
    }

    public PowerView2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PowerView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.power_view2, null);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(view, layoutParams);
        mPointView = view.findViewById(R.id.power_pointer);
    }

    public void setPower(float percentage) {
        // The value is passed unchanged as a percentage, so 50 turns the needle a quarter turn to
        // point up on PointerView's 180 degree sweep.
        mPointView.setPercentage(percentage);
    }

}
