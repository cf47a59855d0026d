/*
 * Wraps a platform CheckBox and a text label, inflated from a layout, in a FrameLayout so that a
 * tap anywhere in the frame toggles the box. Frame clicks go to the inner CheckBox through
 * performClick. The inner box's change callback is relayed to the optional listener with this
 * wrapper as the source. The Checkable methods delegate straight to the inner box, so it holds the
 * only checked state.
 */
package com.SeldaTix.Tracker.DC2DCPage.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.SeldaTix.Tracker.R;

public class Checkbox extends FrameLayout implements View.OnClickListener, Checkable, CompoundButton.OnCheckedChangeListener {

    private CheckBox mCheckBox;
    private String mText;
    private OnCheckedChangeListener mOnCheckedChangeListener;

    /**
     * The callback receives the wrapper rather than the inner CompoundButton, so a listener shared
     * by several boxes can tell which labelled box changed.
     */
    public interface OnCheckedChangeListener {

        void onCheckedChanged(Checkbox checkbox, boolean isChecked);
    }

    public Checkbox(Context context) {
        this(context, null);
    }

    public Checkbox(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Checkbox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.Checkbox, defStyleAttr, 0);
        // The label text is null when the attribute is not set in XML.
        mText = typedArray.getString(R.styleable.Checkbox_label);
        typedArray.recycle();
        // initView copies mText into the label, so the attribute must be read before it runs.
        initView();
        setOnClickListener(this);
    }

    private void initView() {
        // The layout is inflated without a parent, so its root layout parameters are not applied,
        // and addView then gives it the frame's default parameters.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.checkbox, null);
        TextView tv = view.findViewById(R.id.checkbox_text);
        tv.setText(mText);
        mCheckBox = view.findViewById(R.id.checkbox_check);
        // Because the listener is on the inner box, programmatic setChecked and toggle also reach
        // mOnCheckedChangeListener, not only taps.
        mCheckBox.setOnCheckedChangeListener(this);
        addView(view);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    @Override
    public void onClick(View v) {
        // performClick toggles the inner box, which fires onCheckedChanged below, so a tap on the
        // frame acts like a tap on the box itself.
        mCheckBox.performClick();
    }

    @Override
    public void setChecked(boolean checked) {
        mCheckBox.setChecked(checked);
    }

    @Override
    public boolean isChecked() {
        return mCheckBox.isChecked();
    }

    @Override
    public void toggle() {
        mCheckBox.toggle();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The listener is optional; when none is set, changes are dropped.
        if (mOnCheckedChangeListener != null)
            mOnCheckedChangeListener.onCheckedChanged(this, isChecked);
    }

}
