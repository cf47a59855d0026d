/*
 * Base for screens that need runtime permissions before they work. onCreate fixes the list to
 * check: on Android 12 and later every permission the app's manifest requests, otherwise a fixed
 * Bluetooth, location, storage and camera list. Each onResume checks that list, requests what is
 * missing, and calls the subclass's onPermissionsGranted when nothing is missing. The permission
 * result callback calls it too, without reading grantResults.
 */
package com.SeldaTix.Tracker;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public abstract class PermissionsActivity extends Activity {

    /**
     * Request code shared by both request paths, so either result lands in
     * onRequestPermissionsResult.
     */
    public static final int ACTION_REQUEST_PERMISSIONS = 102;

    private String[] mPermissions;
    /**
     * Set by a permission result. Its onPermissionsGranted call stands for the resume that
     * follows the dialog, so that resume does not call it again.
     */
    private boolean isResultHandled = false;

    public abstract void onPermissionsGranted();

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case ACTION_REQUEST_PERMISSIONS:
                Log.d("test","ACTION_REQUEST_PERMISSIONS");
                isResultHandled = true;
                onPermissionsGranted();
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only when nothing is missing and no result has just handed on; otherwise a request has
        // been started and its result callback takes over.
        if (checkPermissions() && !isResultHandled) {
            onPermissionsGranted();
        }
        isResultHandled = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
                // requestedPermissions is null when the manifest requests none; the null check
                // below turns that, or a failed lookup, into an empty array.
                mPermissions = info.requestedPermissions;
            }
            else {
                mPermissions = new String[]{
                        Manifest.permission.BLUETOOTH,
                        Manifest.permission.BLUETOOTH_ADMIN,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA };
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // After this mPermissions is never null; an empty array makes checkPermissions return true
        // with no request.
        if (mPermissions == null) {
            mPermissions = new String[0];
        }
    }

    private boolean checkPermissions() {
        // Before Android 6 permissions are granted at install, so there is nothing to ask.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionsList = new ArrayList<>();
            boolean rationale = false;
            for (int i = 0; i < mPermissions.length; i++) {
                if (ActivityCompat.checkSelfPermission(PermissionsActivity.this, mPermissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    permissionsList.add(mPermissions[i]);
                    // The |= keeps rationale true once any missing permission needs one, and the
                    // else only stores false again, so the dialog is shown if at least one missing
                    // permission asks for a rationale.
                    if (rationale |= ActivityCompat.shouldShowRequestPermissionRationale(PermissionsActivity.this, mPermissions[i])) {
                        continue;
                    }
                    else {
                        rationale = false;
                    }
                }
            }

            if (permissionsList.size() > 0) {
                requestPermissions(permissionsList.toArray(new String[permissionsList.size()]), rationale);
            }
            // Example: of seven permissions, two are not granted, so a request for those two
            // starts and false is returned, leaving onPermissionsGranted to the result callback.
            return permissionsList.size() == 0;
        }
        else {
            return true;
        }
    }

    private void requestPermissions(final String[] permissions, boolean rationale) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The dialog cannot be cancelled, so the only way on is OK, which starts the same
            // system request as the plain path.
            if (rationale) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.alert_permissions_title);
                builder.setMessage(R.string.alert_permissions_message);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(PermissionsActivity.this , permissions, ACTION_REQUEST_PERMISSIONS);
                    }
                });
                builder.show();
            }
            else {
                ActivityCompat.requestPermissions(PermissionsActivity.this, permissions, ACTION_REQUEST_PERMISSIONS);
            }
        }
    }
}
