/*
 * Base fragment that holds the device shown on a page; subclasses redraw in onDeviceUpdate, while
 * setDevice only stores the device.
 */
package com.SeldaTix.Tracker.view;

import androidx.fragment.app.Fragment;

import com.SeldaTix.Tracker.module.Device;

public abstract class DataFragment extends Fragment {
    Device mSelectedDevice;

    public abstract void onDeviceUpdate(Device device);

    public void setDevice(Device device) {
        this.mSelectedDevice = device;
    }

    public Device getSelectedDevice() {
        return mSelectedDevice;
    }
}
