/*
 * A row of seven day toggles plus an every-day toggle. Each day's icon id keys a WeekdayItem in
 * mWeekdayMap that holds its weekday, icon and selected flag. A selected icon shows
 * weekday_select, and an unselected one has no bitmap. Clicking a day's icon or label flips that
 * day. Clicking every-day selects all days, or clears them all if every day was already selected.
 * After any click, the listener receives the current selection; setWeekday loads a list without
 * notifying it.
 */
package com.SeldaTix.Tracker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.SeldaTix.Tracker.R;
import com.SeldaTix.Tracker.module.Timer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WeekdaySelectView extends FrameLayout implements View.OnClickListener {

    /**
     * Keyed only by the btn_ ids. The text_ labels reach the same entries through onClick.
     */
    private HashMap<Integer, WeekdayItem> mWeekdayMap;
    private View mRootView;
    /**
     * May stay null. It is notified only from onClick, never from setWeekday.
     */
    private SelectChangeListener mListener;

    public void setSelectChangeListener(SelectChangeListener listener) {
        mListener = listener;
    }

    public WeekdaySelectView(Context context) {
        this(context, null);
    }

    public WeekdaySelectView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WeekdaySelectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // initView must run first, because every lookup below goes through mRootView.
        initView();

        mRootView.findViewById(R.id.btn_everyday).setOnClickListener(this);
        mWeekdayMap = new HashMap<>();

        ImageView mon_view = mRootView.findViewById(R.id.btn_mon);
        // The constructor does not store its third argument; isSelect starts as the boolean
        // default, false, so every day begins unselected.
        WeekdayItem mon_item = new WeekdayItem(Timer.Weekday.MON, mon_view, false);
        mon_view.setOnClickListener(this);
        mRootView.findViewById(R.id.text_mon).setOnClickListener(this);
        // The label views are not put in the map; onClick routes their ids to the matching btn_
        // key.
        mWeekdayMap.put(R.id.btn_mon, mon_item);

        ImageView tue_view = mRootView.findViewById(R.id.btn_tue);
        tue_view.setOnClickListener(this);
        WeekdayItem tue_item = new WeekdayItem(Timer.Weekday.TUE, tue_view, false);
        mRootView.findViewById(R.id.text_tue).setOnClickListener(this);
        mWeekdayMap.put(R.id.btn_tue, tue_item);

        ImageView wed_view = mRootView.findViewById(R.id.btn_wed);
        wed_view.setOnClickListener(this);
        WeekdayItem wed_item = new WeekdayItem(Timer.Weekday.WED, wed_view, false);
        mRootView.findViewById(R.id.text_wed).setOnClickListener(this);
        mWeekdayMap.put(R.id.btn_wed, wed_item);

        ImageView thu_view = mRootView.findViewById(R.id.btn_thu);
        thu_view.setOnClickListener(this);
        WeekdayItem thu_item = new WeekdayItem(Timer.Weekday.THU, thu_view, false);
        mRootView.findViewById(R.id.text_thu).setOnClickListener(this);
        mWeekdayMap.put(R.id.btn_thu, thu_item);

        ImageView fri_view = mRootView.findViewById(R.id.btn_fri);
        fri_view.setOnClickListener(this);
        WeekdayItem fri_item = new WeekdayItem(Timer.Weekday.FRI, fri_view, false);
        mRootView.findViewById(R.id.text_fri).setOnClickListener(this);
        mWeekdayMap.put(R.id.btn_fri, fri_item);

        ImageView sat_view = mRootView.findViewById(R.id.btn_sat);
        sat_view.setOnClickListener(this);
        WeekdayItem sat_item = new WeekdayItem(Timer.Weekday.SAT, sat_view, false);
        mRootView.findViewById(R.id.text_sat).setOnClickListener(this);
        mWeekdayMap.put(R.id.btn_sat, sat_item);

        ImageView sun_view = mRootView.findViewById(R.id.btn_sun);
        sun_view.setOnClickListener(this);
        WeekdayItem sun_item = new WeekdayItem(Timer.Weekday.SUN, sun_view, false);
        mRootView.findViewById(R.id.text_sun).setOnClickListener(this);
        mWeekdayMap.put(R.id.btn_sun, sun_item);
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        mRootView = inflater.inflate(R.layout.weekday_select, null);
        this.addView(mRootView);
    }

    @Override
    public void onClick(View v) {
        WeekdayItem item = null;
        switch (v.getId()) {
            case R.id.btn_everyday:
                ImageView everydayView = (ImageView) v;
                // checkSelectAll also redraws everydayView from the old state, and the branch then
                // sets it again. For example, with 3 of 7 days selected a click selects all 7;
                // with all 7 selected it clears them.
                if (checkSelectAll()) {
                    everydayView.setImageBitmap(null);
                    setWeekdayAll(false);
                } else {
                    everydayView.setImageResource(R.drawable.weekday_select);
                    setWeekdayAll(true);
                }
                break;
            // An icon and its label share one case, so either flips the same item.
            case R.id.btn_mon:
            case R.id.text_mon:
                item = mWeekdayMap.get(R.id.btn_mon);
                break;
            case R.id.btn_tue:
            case R.id.text_tue:
                item = mWeekdayMap.get(R.id.btn_tue);
                break;
            case R.id.btn_wed:
            case R.id.text_wed:
                item = mWeekdayMap.get(R.id.btn_wed);
                break;
            case R.id.btn_thu:
            case R.id.text_thu:
                item = mWeekdayMap.get(R.id.btn_thu);
                break;
            case R.id.btn_fri:
            case R.id.text_fri:
                item = mWeekdayMap.get(R.id.btn_fri);
                break;
            case R.id.btn_sat:
            case R.id.text_sat:
                item = mWeekdayMap.get(R.id.btn_sat);
                break;
            case R.id.btn_sun:
            case R.id.text_sun:
                item = mWeekdayMap.get(R.id.btn_sun);
                break;
            default:
                break;
        }

        // item stays null for the every-day click, whose days setWeekdayAll has already updated.
        if (item != null) {
            if (item.isSelect) {
                item.isSelect = false;
                item.view.setImageBitmap(null);
            } else {
                item.isSelect = true;
                item.view.setImageResource(R.drawable.weekday_select);

            }
            // The return value is ignored; the call keeps the every-day icon in step. For example,
            // selecting the seventh day lights it, and clearing any day blanks it.
            checkSelectAll();
        }

        // Fires after every click, including every-day, and always with a freshly built list.
        if (mListener != null) {
            mListener.onSelectChanged(getSelectList());
        }
    }

    private boolean checkSelectAll() {
        ImageView view = mRootView.findViewById(R.id.btn_everyday);
        boolean select_all = true;

        // The loop breaks at the first unselected day, so select_all ends true only when all
        // entries are selected.
        for (WeekdayItem item : mWeekdayMap.values()) {
            if (!select_all || !item.isSelect) {
                select_all = false;
                break;
            }
        }

        if (select_all) {
            view.setImageResource(R.drawable.weekday_select);
        } else {
            view.setImageBitmap(null);
        }
        return select_all;
    }

    /**
     * Neither redraws the every-day icon nor notifies the listener; callers handle both.
     */
    private void setWeekdayAll(boolean isSelect) {
        for (WeekdayItem item : mWeekdayMap.values()) {
            item.isSelect = isSelect;
            if (isSelect) {
                item.view.setImageResource(R.drawable.weekday_select);
            } else {
                item.view.setImageBitmap(null);
            }
        }
    }

    public void setWeekday(List<Timer.Weekday> list) {
        // Clearing first leaves days missing from the list unselected, so the view matches the
        // list exactly.
        setWeekdayAll(false);
        // Each listed weekday is matched against all seven items, so a duplicate in the list just
        // selects the same item again. For example, [MON, FRI] selects two days.
        for (Timer.Weekday weekday : list) {
            for (WeekdayItem item : mWeekdayMap.values()) {
                if (item.weekday == weekday) {
                    item.isSelect = true;
                    item.view.setImageResource(R.drawable.weekday_select);
                }
            }
        }
        // The all-days icon follows the loaded days.
        checkSelectAll();
    }

    /**
     * A new list on each call. Its order follows the HashMap iteration of the int keys, not
     * weekday order.
     */
    public List<Timer.Weekday> getSelectList() {
        List<Timer.Weekday> selectList = new ArrayList<>();
        for (WeekdayItem item : mWeekdayMap.values()) {
            if (item.isSelect) {
                selectList.add(item.weekday);
            }
        }
        return selectList;
    }

    /**
     * Per-day state. The outer class reads and writes its private fields directly, which Java
     * allows for a nested class.
     */
    class WeekdayItem {

        WeekdayItem(Timer.Weekday weekday, ImageView view, boolean isSelect) {
            this.weekday = weekday;
            this.view = view;
        }

        private boolean isSelect;
        private ImageView view;
        private Timer.Weekday weekday;
    }

    public interface SelectChangeListener {
        /**
         * Receives the whole current selection, not the day that changed.
         */
        void onSelectChanged(List<Timer.Weekday> array);
    }
}
