/*
 * Shows the live status of one shared Device on three swipeable pages (overview, input and output)
 * and keeps it refreshed while the screen is visible. The device comes in through the static
 * setDevice before the activity starts. The pages are built once Bluetooth is on, either directly
 * on resume or after the system enable request returns RESULT_OK. While the screen is resumed, a
 * handler polls the device every three seconds, and each data-change broadcast hands the device to
 * whichever page is showing. The back and edit buttons go to the search screen or the timer
 * editor.
 */
package com.SeldaTix.Tracker.SolarMppt;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.SeldaTix.Tracker.R;
import com.SeldaTix.Tracker.SearchActivity;
import com.SeldaTix.Tracker.module.Device;
import com.SeldaTix.Tracker.receiver.DataChangeReceiver;
import com.SeldaTix.Tracker.view.DataFragment;
import com.SeldaTix.Tracker.view.SampleModeFragment;
import com.SeldaTix.Tracker.view.SolarInputFragment;
import com.SeldaTix.Tracker.view.SolarOutputFragment;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class SolarControlActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Request code that onActivityResult checks to pick out the enable-Bluetooth result; any other
     * code is passed to the superclass.
     */
    private static final int REQUEST_ENABLE_BT = 5;

    private Handler mHandler;
    private View mProgressView;
    private BluetoothAdapter mBtAdapter;

    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * True only between onResume and onPause; updateRunnable checks it, so a callback that runs
     * after pausing does not reschedule itself.
     */
    private boolean isForeGround;
    /**
     * Static so the caller can set it before startActivity; the same device is given to the pages,
     * the receiver and the poll loop.
     */
    private static Device mSelectedDevice;

    public static void setDevice(Device device) {
        mSelectedDevice = device;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK builds the pages; if the user declines, nothing is built and the next
        // resume asks again.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == RESULT_OK) {
                onBluetoothEnabled();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_solar_control);

        mProgressView = findViewById(R.id.progress);

        isForeGround = false;
        mHandler = new Handler();

        BluetoothManager btMgr = (BluetoothManager)
                getSystemService(Context.BLUETOOTH_SERVICE);
        // A device without Bluetooth gives a null adapter, which isBluetoothDisabled treats as
        // disabled.
        mBtAdapter = btMgr.getAdapter();

        viewPager = findViewById(R.id.view_pager);
        tabLayout = findViewById(R.id.tabs);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This runs on every resume; the pages are built on the first one with Bluetooth on.
        checkEnableBt();
        isForeGround = true;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.digisine.hybridinverter.receiver.datachange");
        intentFilter.addAction("firmware_update");

        // Not exported, so only broadcasts from within this app are delivered; onPause unregisters
        // it to pair with this call.
        registerReceiver(mBroadcast, intentFilter, Context.RECEIVER_NOT_EXPORTED);

        // The first poll runs three seconds after resume, and the runnable then reschedules
        // itself.
        mHandler.postDelayed(updateRunnable, 3000);
    }

    @Override
    protected void onPause() {
        super.onPause();

        isForeGround = false;
        unregisterReceiver(mBroadcast);
        // Drops the pending poll; isForeGround covers a run that has already started.
        mHandler.removeCallbacks(updateRunnable);
    }

    /**
     * Runs after setupWithViewPager has created one tab per page; indexes 0 to 2 follow the order
     * in which createViewPager adds the pages.
     */
    private void createTabIcons() {
        tabLayout.getTabAt(0).setIcon(R.drawable.image_overview);
        tabLayout.getTabAt(0).setText(getText(R.string.Overview));
        tabLayout.getTabAt(1).setIcon(R.drawable.image_input);
        tabLayout.getTabAt(1).setText(getText(R.string.Input));
        tabLayout.getTabAt(2).setIcon(R.drawable.image_output);
        tabLayout.getTabAt(2).setText(getText(R.string.Output));
    }

    private void createViewPager(ViewPager viewPager) {
        // Every page gets the same shared device; the order in which they are added fixes the tab
        // indexes used for icons and the index the receiver reads from the pager.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());

        DataFragment modeFragment = new SampleModeFragment();
        modeFragment.setDevice(mSelectedDevice);
        adapter.addFrag(modeFragment, getString(R.string.Overview));

        DataFragment inputFragment = new SolarInputFragment();
        inputFragment.setDevice(mSelectedDevice);
        adapter.addFrag(inputFragment, getString(R.string.Input));

        DataFragment outputFragment = new SolarOutputFragment();
        outputFragment.setDevice(mSelectedDevice);
        adapter.addFrag(outputFragment, getString(R.string.Output));


        viewPager.setAdapter(adapter);
    }

    // check bluetooth status; true when the adapter is missing or disabled
    private boolean isBluetoothDisabled() {
        return mBtAdapter == null || !mBtAdapter.isEnabled();
    }

    private void checkEnableBt() {
        if (isBluetoothDisabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Without BLUETOOTH_CONNECT the enable request is silently skipped, so no pages are
            // built on this resume.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else {
            onBluetoothEnabled();
        }
    }

    private void onBluetoothEnabled() {
        // The fragment manager keeps the pages it already shows, so new fragments would never be
        // attached and the receiver would update detached ones.
        if (viewPager.getAdapter() != null) {
            return;
        }
        createViewPager(viewPager);
        // Tabs are created from the adapter's pages and titles here, so icons can only be set
        // after this call.
        tabLayout.setupWithViewPager(viewPager);
        createTabIcons();
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        switch (id) {
            case R.id.back:
                if (null != mSelectedDevice) {
                    // Closes the link to the device before returning to the search screen.
                    mSelectedDevice.disconnect();
                }
                startActivity(new Intent(this, SearchActivity.class));
                break;
            case R.id.edit_btn:
                // Passes the device to the timer editor through its static setter before starting
                // it.
                SolarTimerActivity.setDevice(mSelectedDevice);
                startActivity(new Intent(this, SolarTimerActivity.class));
                break;
            default:
                break;
        }
    }

    // receiver
    DataChangeReceiver mBroadcast = new DataChangeReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.digisine.hybridinverter.receiver.datachange".equals(intent.getAction())) {
                // Pages are updated only while the device is connected; the progress view is
                // hidden on the first such update.
                if (mSelectedDevice.isConnected()) {
                    FragmentPagerAdapter adapter = (FragmentPagerAdapter) viewPager.getAdapter();
                    int current_index = viewPager.getCurrentItem();
                    // Only the page currently shown is told; the other pages get data from a later
                    // broadcast once they become current.
                    DataFragment currentFragment = (DataFragment) adapter.getItem(current_index);
                    mProgressView.setVisibility(View.GONE);
                    currentFragment.onDeviceUpdate(mSelectedDevice);
                }
            }
        }
    };

    // runnable to update the device every 3s
    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            if (isForeGround) {
                // Asks the device to refresh its status, then schedules the next run three seconds
                // later; the pages change only when a data-change broadcast arrives.
                mSelectedDevice.updateStatus();
                mHandler.postDelayed(updateRunnable, 3000);
            }
        }
    };

    /**
     * Holds pages and titles in two parallel lists filled by addFrag, so index i of one matches
     * index i of the other; getCount uses the page list.
     */
    static class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        /**
         * Pages must be added before the adapter is set on the ViewPager, since this does not
         * notify the pager.
         */
        public void addFrag(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
}
