/*
 * Settings screen for the Device passed in through the static setDevice. It lets the user rename
 * the device, replace its icon from the gallery or the camera, and open the timer screen. New
 * icons come back through onActivityResult and are stored on the Device. The on-screen icon and
 * name are redrawn whenever a DATA_CHANGE broadcast arrives while the screen is resumed. Before
 * the camera launches it calls pause on the LifeCycleCallbacks singleton, and onActivityResult
 * calls resume for each returned result.
 */
package com.SeldaTix.Tracker.street_lamp;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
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

public class StreetLampSettingActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Static so the caller can set it before starting the activity; onCreate and the handlers read
     * it without a null test, so setDevice must come first.
     */
    private static Device mSelectedDevice;
    private ImageView mDeviceIcon;
    private View mIconEditView;
    private TextView mNameTextView;
    private TextView mCodeTextView;
    /**
     * Request codes that tell onActivityResult which picker returned, so the two must differ.
     */
    private int PICK_IMAGE_REQUEST = 1;
    private int CAMERA_REQUEST = 2;

    public static void setDevice(Device device) {
        mSelectedDevice = device;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        Log.d("test","StreetLampSettingActivity onActivityResult");
        Log.d("test","requestCode = "+requestCode+"resultCode = "+resultCode+"data = "+data);
        // Balances the pause taken before the camera launch; it runs for every result, whatever
        // its request or result code.
        LifeCycleCallbacks.get().resume();

        // Gallery result: the picked content URI is decoded into a full bitmap through the content
        // resolver. If decoding throws, the stack trace is printed and the device keeps its old
        // icon.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null) {
            mIconEditView.setVisibility(View.GONE);
            Uri filePath = data.getData();
            Bitmap bitmap = null;
            try {
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), filePath);
                // mDeviceIcon is set only in onCreate and in the broadcast receiver, so this
                // method changes the Device but not the view.
                mSelectedDevice.setIcon(bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK && data != null && data.getExtras() != null) {
            mIconEditView.setVisibility(View.GONE);
            Bitmap postImage = (Bitmap)data.getExtras().get("data");
            mSelectedDevice.setIcon(postImage);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_street_lamp_setting);

        mDeviceIcon = findViewById(R.id.device_info_icon);
        if(mSelectedDevice.getIcon() != null){
            RoundedBitmapDrawable roundDrawable = RoundedBitmapDrawableFactory.create(getResources(),mSelectedDevice.getIcon());
            // The receiver uses the same radius, so the icon looks the same whichever path draws
            // it.
            roundDrawable.setCornerRadius(80f);
            mDeviceIcon.setImageDrawable(roundDrawable);
        }
        mIconEditView = findViewById(R.id.icon_edit);
        mNameTextView = findViewById(R.id.text_name);
        mNameTextView.setText(mSelectedDevice.getName());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, so broadcasts sent while the camera or gallery is in
        // front do not reach this screen.
        registerReceiver(mBroadcast, new IntentFilter(DataChangeReceiver.DATA_CHANGE), RECEIVER_NOT_EXPORTED);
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

    DataChangeReceiver mBroadcast = new DataChangeReceiver() {

        // Ignores the action, which the filter limits to DATA_CHANGE, and redraws the icon and
        // name from the Device each time.
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("test", "mBroadcast setting");
            final RoundedBitmapDrawable roundDrawable=RoundedBitmapDrawableFactory.create(getResources(),mSelectedDevice.getIcon());
            roundDrawable.setCornerRadius(80f);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Falls back to the lamp_item drawable when the device has no icon.
                    if(mSelectedDevice.getIcon() != null){
                        mDeviceIcon.setImageDrawable(roundDrawable);
                    }else {
                        mDeviceIcon.setImageResource(R.drawable.lamp_item);
                    }
                    mNameTextView.setText(mSelectedDevice.getName());
                }
            });
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.btn_timer:
                StreetLampTimerActivity.setDevice(mSelectedDevice);
                startActivity(new Intent(StreetLampSettingActivity.this, StreetLampTimerActivity.class));
                break;
            case R.id.device_info_camera:
                // Only reveals the edit panel. The gallery and cancel buttons hide it at once;
                // after the camera it is hidden in onActivityResult once a photo comes back.
                mIconEditView.setVisibility(View.VISIBLE);
                break;
            case R.id.btn_gallery:
                Intent chooseIntent = new Intent();
                chooseIntent.setType(getString(R.string.image) + "/*");
                chooseIntent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(chooseIntent, getString(R.string.select_picture)), PICK_IMAGE_REQUEST);
                // falls through to hide the edit panel
            case R.id.btn_cancel:
                mIconEditView.setVisibility(View.GONE);
                break;
            case R.id.btn_camera:
                // Taken just before leaving for the camera and released in onActivityResult.
                LifeCycleCallbacks.get().pause();
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAMERA_REQUEST);
                break;
            case R.id.btn_name:
                DialogFactory.showNameEditDialog(this, new DialogFactory.OnConfirmCallback() {
                    @Override
                    public void onConfirm(String name) {
                        // The new name goes to the Device and to this screen's label at once; the
                        // control screen shows it on its next resume.
                        mSelectedDevice.setName(name);
                        mNameTextView.setText(name);
                    }
                });
                break;
        }
    }
}
