/*
 * Shows and edits the name and icon of a device handed in through the static setDevice, and opens
 * the timer list for it. Taps open the camera or a gallery picker for the icon, a name dialog, or
 * DC2DCTimerListActivity. Picked images come back through onActivityResult and are passed to the
 * device. While resumed, the screen listens for datachange broadcasts and redraws the icon, name
 * and progress view from the device, so setIcon and setName show on screen once such a broadcast
 * arrives.
 */
package com.SeldaTix.Tracker.DC2DCPage;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.SeldaTix.Tracker.LifeCycleCallbacks;
import com.SeldaTix.Tracker.R;
import com.SeldaTix.Tracker.module.Device;
import com.SeldaTix.Tracker.receiver.DataChangeReceiver;
import com.SeldaTix.Tracker.utillity.DialogFactory;

import java.io.IOException;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {

    private static Device mDevice;
    private ImageView mDeviceIcon;
    private View mIconEditView;
    /**
     * Request codes that let onActivityResult tell which of the two pickers returned.
     */
    private final int PICK_IMAGE_REQUEST = 1;
    private final int CAMERA_REQUEST = 2;
    private TextView mNameTextView;

    DataChangeReceiver mBroadcast = new DataChangeReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The drawable is built before the null check below and is shown only when getIcon is
            // not null.
            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), mDevice.getIcon());
            // Radius in pixels, which rounds the corners of the icon bitmap.
            drawable.setCornerRadius(80.0F);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mDevice.isConnected()) {
                        findViewById(R.id.progress).setVisibility(View.GONE);
                    }
                    if (mDevice.getIcon() != null) {
                        mDeviceIcon.setImageDrawable(drawable);
                    } else {
                        // With no device icon, the list's default image is shown instead.
                        mDeviceIcon.setImageResource(R.drawable.dc2dc_item);
                    }
                    mNameTextView.setText(mDevice.getName());
                }
            });
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Called for every result, before the request code is checked.
        LifeCycleCallbacks.get().resume();
        // A gallery result needs RESULT_OK and a content Uri. A cancelled pick leaves the edit
        // panel open.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null) {
            mIconEditView.setVisibility(View.GONE);
            Uri uri = data.getData();
            try {
                // If the image cannot be read, the IOException is only logged and the device icon
                // stays as it was, but the panel is already hidden.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                mDevice.setIcon(bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK && data != null && data.getExtras() != null) {
            mIconEditView.setVisibility(View.GONE);
            // The capture intent gives no output Uri, so the result is the small thumbnail bitmap
            // in the "data" extra.
            Bitmap bitmap = (Bitmap) data.getExtras().get("data");
            mDevice.setIcon(bitmap);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_settings);
        // As in the receiver, the progress view is hidden only if the device is already connected.
        if (mDevice.isConnected()) {
            findViewById(R.id.progress).setVisibility(View.GONE);
        }
        mDeviceIcon = findViewById(R.id.device_info_icon);
        // Without a device icon, the layout's own image stays.
        if (mDevice.getIcon() != null) {
            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), mDevice.getIcon());
            drawable.setCornerRadius(80.0F);
            mDeviceIcon.setImageDrawable(drawable);
        }
        mIconEditView = findViewById(R.id.icon_edit);
        mNameTextView = findViewById(R.id.text_name);
        mNameTextView.setText(mDevice.getName());
    }

    public static void setDevice(Device device) {
        mDevice = device;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, so broadcasts sent while the camera or gallery is in
        // front are not received here.
        registerReceiver(mBroadcast, new IntentFilter("com.digisine.hybridinverter.receiver.datachange"), RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onPause() {
        unregisterReceiver(mBroadcast);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.btn_camera:
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(cameraIntent, CAMERA_REQUEST);
                break;
            case R.id.btn_gallery:
                Intent intent = new Intent();
                intent.setType(getString(R.string.image) + "/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, getString(R.string.select_picture)), PICK_IMAGE_REQUEST);
            case R.id.btn_cancel:
                mIconEditView.setVisibility(View.GONE);
                break;
            case R.id.btn_timer:
                // The timer list reads its device from a static field, so the field is set before
                // starting it.
                DC2DCTimerListActivity.setDevice(mDevice);
                Intent timerIntent = new Intent(this, DC2DCTimerListActivity.class);
                startActivity(timerIntent);
                break;
            case R.id.btn_name:
                DialogFactory.showNameEditDialog(this, new DialogFactory.OnConfirmCallback() {
                    @Override
                    public void onConfirm(String name) {
                        // Only passes the name to the device; the label changes when the next
                        // datachange broadcast arrives.
                        mDevice.setName(name);
                    }
                });
                break;
            case R.id.device_info_camera:
                // Shows the camera, gallery and cancel panel. A successful pick or a cancel hides
                // it again.
                mIconEditView.setVisibility(View.VISIBLE);
                break;

        }
    }
}
