/*
 * Shows one device's data in three tabbed pages (overview, input, output) and keeps them fed while
 * the screen is in front. onResume checks Bluetooth and builds the pager once Bluetooth is on. It
 * also registers a receiver for three broadcast actions and starts a three-second poll that asks
 * the device for its status; onPause undoes both. Each data-change broadcast goes to the fragment
 * on the visible page, but only while no power or AC/DC switch from the overview page is still
 * waiting for its confirming broadcast. The static device must be set through setDevice before the
 * activity resumes.
 */
package com.SeldaTix.Tracker;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.SeldaTix.Tracker.module.Device;
import com.SeldaTix.Tracker.receiver.DataChangeReceiver;
import com.SeldaTix.Tracker.utillity.DialogFactory;
import com.SeldaTix.Tracker.view.DataFragment;
import com.SeldaTix.Tracker.view.InputFragment;
import com.SeldaTix.Tracker.view.OutputFragment;
import com.SeldaTix.Tracker.view.OverviewFragment;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class DeviceInfoActivity extends AppCompatActivity implements View.OnClickListener, OverviewFragment.OnInverterClickListener {

    /**
     * Request code that routes the enable-Bluetooth result back into onActivityResult.
     */
    private static final int REQUEST_ENABLE_BT = 5;

    private ViewPager viewPager;
    private DataFragment mCurrentFragment;
    private DataFragment mInputFragment;
    private DataFragment mOutputFragment;
    private DataFragment mOverViewFragment;
    private TabLayout tabLayout;
    private Handler mHandler;
    /**
     * Static, so every instance shares it; onResume reads its name, so it must be set first.
     */
    private static Device mSelectedDevice;
    private BluetoothAdapter mBtAdapter;
    private View mProgressView;
    /**
     * True between onResume and onPause; the poll stops rescheduling once it is false.
     */
    private boolean isForeGround;
    /**
     * Each is set when a switch is sent to the device and cleared by its confirming broadcast;
     * while either is set, data updates are not passed to the fragments.
     */
    private boolean isChangePower = false ,isChangeStatus = false;


    public static void setDevice(Device d) {
        mSelectedDevice = d;
    }
    public void onPermissionsGranted() {
        onBluetoothEnabled();
    }


    @RequiresApi(api = Build.VERSION_CODES.S)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the enable prompt this runs before onResume, whose own Bluetooth check
        // then finds the pager already built and stops; if the user declines, nothing is built
        // here.
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                if (resultCode == RESULT_OK) {
                    // User has enabled Bluetooth
                    onBluetoothEnabled();
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.device_info_activity);
        mProgressView =  findViewById(R.id.progress);
        isForeGround = false;
        mHandler = new Handler();

        BluetoothManager btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // Null when the device has no Bluetooth; isBluetoothDisabled treats that as disabled.
        mBtAdapter = btManager.getAdapter();

        viewPager = findViewById(R.id.view_pager);
        tabLayout = findViewById(R.id.tabs);


    }

    private void createTabIcons() {
        // The three tabs exist only after setupWithViewPager, and positions 0 to 2 follow the
        // order in which createViewPager adds the fragments.
        tabLayout.getTabAt(0).setIcon(R.drawable.image_overview);
        tabLayout.getTabAt(0).setText(getResources().getText(R.string.Overview));
        tabLayout.getTabAt(1).setIcon(R.drawable.image_input);
        tabLayout.getTabAt(1).setText(getResources().getText(R.string.Input));
        tabLayout.getTabAt(2).setIcon(R.drawable.image_output);
        tabLayout.getTabAt(2).setText(getResources().getText(R.string.Output));
    }

    /**
     * Each call makes a new adapter and new fragments; onBluetoothEnabled calls it only while the
     * pager has no adapter yet.
     */
    private void createViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        mOverViewFragment = new OverviewFragment();

        mOverViewFragment.setDevice(mSelectedDevice);
        ((OverviewFragment)mOverViewFragment).setOnInverterClickListener(this);
        adapter.addFrag(mOverViewFragment, getString(R.string.Overview));
        mInputFragment = new InputFragment();
        mInputFragment.setDevice(mSelectedDevice);
        adapter.addFrag(mInputFragment, getString(R.string.Input));
        mOutputFragment = new OutputFragment();
        mOutputFragment.setDevice(mSelectedDevice);
        adapter.addFrag(mOutputFragment,getString(R.string.Output));

        // The order here (overview 0, input 1, output 2) is what createTabIcons and the receiver's
        // page lookup depend on.
        viewPager.setAdapter(adapter);
    }

    private boolean isBluetoothDisabled() {
        return mBtAdapter == null || !mBtAdapter.isEnabled();
    }

    @RequiresApi(api = Build.VERSION_CODES.S)
    private void checkEnableBt() {
        if(isBluetoothDisabled()) {
            // Device does not support Bluetooth or it is disabled, so prompt the user to enable it
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Without the BLUETOOTH_CONNECT permission it returns without prompting, so the pager
            // stays unbuilt until a later resume finds Bluetooth on.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
        else {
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
        tabLayout.setupWithViewPager(viewPager);
        createTabIcons();
    }

    @RequiresApi(api = Build.VERSION_CODES.S)
    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume; after the first build the adapter check in onBluetoothEnabled
        // turns further calls into no-ops.
        checkEnableBt();
        isForeGround = true;
        isChangePower = false;
        isChangeStatus = false;
        IntentFilter filter = new  IntentFilter();
        filter.addAction("com.digisine.hybridinverter.receiver.datachange");
        filter.addAction("com.digisine.hybridinverter.receiver.powerupdate");
        filter.addAction("com.digisine.hybridinverter.receiver.acdcupdate");
        // Paired with unregisterReceiver in onPause, so broadcasts reach the activity only while
        // it is resumed.
        registerReceiver(mBroadcast, filter , RECEIVER_EXPORTED);
        mHandler.postDelayed(updateRunnable,3000L);

        TextView devName = findViewById(R.id.device_name);
        devName.setText(mSelectedDevice.getName());
    }

    @Override
    public void onPause() {
        isForeGround = false;
        // Must mirror onResume; removing the pending poll keeps updateRunnable from calling the
        // device after the screen leaves the foreground.
        unregisterReceiver(mBroadcast);
        mHandler.removeCallbacks(updateRunnable);
        super.onPause();

    }


    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id){
            case R.id.back:{
                if(mSelectedDevice != null) {
                    mSelectedDevice.disconnect();
                }
                finish();
                break;
            }
            case R.id.edit_btn:{
                // The callback gets the text entered in the dialog; the title is re-read from the
                // device after setName.
                DialogFactory.showNameEditDialog(this, new DialogFactory.OnConfirmCallback() {
                    @Override
                    public void onConfirm(String input) {
                        mSelectedDevice.setName(input);
                        TextView devName = findViewById(R.id.device_name);
                        devName.setText(mSelectedDevice.getName());
                    }
                });
                break;
            }
        }
    }

    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every 3000 ms, so status requests run as a loop until onPause clears
            // the flag and removes the pending post.
            if (isForeGround) {
                mSelectedDevice.updateStatus();
                mHandler.postDelayed(updateRunnable,3000L);
             }
        }
    };

    private DataChangeReceiver mBroadcast = new DataChangeReceiver() {
        @RequiresApi(api = Build.VERSION_CODES.S)
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.digisine.hybridinverter.receiver.datachange".equals(intent.getAction())) {
                if (mSelectedDevice != null) {
                    if(mSelectedDevice.isConnected()) {
                        // Asks the adapter for the stored fragment at the visible page, so only
                        // the page being viewed gets the update; the cast holds because every page
                        // added is a DataFragment.
                        mCurrentFragment = (DataFragment)((FragmentPagerAdapter)viewPager.getAdapter()).getItem(viewPager.getCurrentItem());
                        // While a switch awaits its confirmation, updates are dropped, and the
                        // progress view shown by onPowerClick or onAcDcClick stays up until the
                        // first data change after both flags clear.
                        if(isChangeStatus == false && isChangePower == false) {
                            mProgressView.setVisibility(View.GONE);
                            mCurrentFragment.onDeviceUpdate(mSelectedDevice);
                        }
                    }
                    else
                    {
                        // A disconnected device shows the progress view instead of stale data.
                        mProgressView.setVisibility(View.VISIBLE);
                    }
                }
            }
            else if("com.digisine.hybridinverter.receiver.powerupdate".equals(intent.getAction())){
                isChangePower = false;
            }
            else if("com.digisine.hybridinverter.receiver.acdcupdate".equals(intent.getAction())){
                isChangeStatus = false;
            }
        }
    };

    @Override
    public void onPowerClick() {
        // Setting the flag before switchOnOff means no data change arriving ahead of the
        // powerupdate broadcast is shown.
        isChangePower = true;
        mProgressView.setVisibility(View.VISIBLE);
        mSelectedDevice.switchOnOff();
    }

    @Override
    public void onAcDcClick() {
        isChangeStatus = true;
        mProgressView.setVisibility(View.VISIBLE);
        mSelectedDevice.switchAcFirst();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar home item does anything, but true is returned for every item, so none
        // reach the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                if(mSelectedDevice != null) {
                    mSelectedDevice.disconnect();
                }
                finish();
                break;
        }

        return true;
    }


    /**
     * Keeps its pages in two parallel lists that addFrag holds at the same length, so index n
     * gives both the fragment and its tab title.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the same stored instance each time rather than a new one, which lets the
            // receiver reach the page the pager shows.
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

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
