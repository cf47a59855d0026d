/*
 * Lays out device tiles in a table, two per row, each tile a square half the screen width, and
 * reports a tap on a tile to one listener. addDevice inflates a DeviceView per device, picking an
 * image by module type, which the device's own icon replaces when present. The size of mDeviceList
 * decides when a new row starts, so removeAll clears both the list and the views.
 */
package com.SeldaTix.Tracker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.SeldaTix.Tracker.R;
import com.SeldaTix.Tracker.module.Device;

import java.util.ArrayList;
import java.util.List;

public class DeviceTableLayout extends TableLayout {
    /**
     * Its size parity decides whether addDevice opens a new row.
     */
    private List<DeviceView> mDeviceList = new ArrayList<>();
    /**
     * The row being filled; a device at an odd index joins the row opened for the one before it.
     */
    private TableRow tableRow;
    /**
     * Null until set; tile clicks call it without a check, so it must be set before the user can
     * tap.
     */
    private OnDeviceSelectListener onDeviceSelectListener = null;

    /**
     * Pairs one inflated device_item view with its Device and reports clicks on that view.
     */
    class DeviceView implements View.OnClickListener {
        private View view;
        private Device device;

        DeviceView(Device device) {
            this.device = device;
            this.view = LayoutInflater.from(getContext()).inflate(R.layout.device_item, null);
            this.view.setOnClickListener(this);
            TextView nameView = view.findViewById(R.id.device_name);
            ImageView imageView = view.findViewById(R.id.device_image);

            Log.d("test", "mModule = "+device.getDeviceModule());
            // Modules not listed leave the image the layout defines.
            switch (device.getDeviceModule()){
                case DC2DC:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.dc2dc_item));
                    break;
                case streetLamp:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.lamp_item));
                    break;
                case Solar:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.solar_item));
                    break;
                case wind:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.wind_item));
                    break;
                case Hybrid:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.hybrid_item));
                    break;
            }

            nameView.setText(device.getName());
            // A device icon, when present, replaces the module image set above.
            if (device.getIcon() != null) {
                imageView.setImageBitmap(device.getIcon());
            }
        }

        public View getView() {
            return view;
        }

        public Device getDevice() {
            return device;
        }

        @Override
        public void onClick(View v) {
            onDeviceSelectListener.onDeviceSelected(device);
        }
    }

    public DeviceTableLayout(Context context) {
        super(context);
    }

    public DeviceTableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addDevice(Device device) {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        DeviceView deviceView = new DeviceView(device);
        // Example: with 0 devices a row is opened, with 1 the same row is filled, with 2 a new row
        // opens; three devices give two rows, the second holding one centred tile.
        if (mDeviceList.size() % 2 == 0) {
            tableRow = new TableRow(getContext());
            tableRow.setGravity(Gravity.CENTER_HORIZONTAL);
            // Rows and tiles are screenWidth / 2 pixels; on a 1080-pixel-wide screen each tile is
            // 540 × 540.
            addView(tableRow, LayoutParams.MATCH_PARENT, screenWidth / 2);
        }
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(screenWidth / 2, screenWidth / 2);
        tableRow.addView(deviceView.getView(), layoutParams);
        mDeviceList.add(deviceView);
    }

    public void removeAll() {
        // Clearing the list resets parity, so the next addDevice starts a fresh row.
        mDeviceList.clear();
        removeAllViewsInLayout();
    }

    public void setOnDeviceSelectListener(OnDeviceSelectListener onDeviceSelectListener) {
        this.onDeviceSelectListener = onDeviceSelectListener;
    }

    public interface OnDeviceSelectListener {
        void onDeviceSelected(Device device);
    }

}
