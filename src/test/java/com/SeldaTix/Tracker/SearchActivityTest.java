/*
 * Exercises the search screen against the devices that DeviceStandIn.install puts in range before
 * each test. It covers the listed tiles and their names and pictures, which screen each tile
 * opens, connection retries and give-ups, Bluetooth and permission prompts, and reconnection and
 * background disconnection. UserSteps and AppHost act as a user would and advance simulated time
 * with idle, so each assertion depends on how many milliseconds were idled before it. Tiles are
 * looked up by Model.ordinal, which relies on the devices being listed in the order the Model
 * constants are declared.
 */
package com.SeldaTix.Tracker;

import static com.SeldaTix.Tracker.standin.DeviceStandIn.Model;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.SeldaTix.Tracker.DC2DCPage.ControlActivity;
import com.SeldaTix.Tracker.SolarMppt.SolarControlActivity;
import com.SeldaTix.Tracker.Windmill.WindControlActivity;
import com.SeldaTix.Tracker.module.Device;
import com.SeldaTix.Tracker.standin.AppHost;
import com.SeldaTix.Tracker.standin.DeviceStandIn;
import com.SeldaTix.Tracker.street_lamp.StreetLampControlActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    private DeviceStandIn devices;

    @Before
    public void devicesInRange() {
        // Reinstalled before every test so fields that a test changes, such as silent, start again
        // from what install sets.
        devices = DeviceStandIn.install();
    }

    @Test
    public void listsEachDeviceOnceWithItsDefaultName() throws Exception {
        // 4 s of search: each device has advertised several times by now.
        AppHost host = UserSteps.search().idle(3000);
        assertTrue(host.activity() instanceof SearchActivity);
        // The expected list has exactly one entry per Model in declaration order, so a repeated
        // advert that produced a second tile would lengthen it and fail.
        assertEquals(Arrays.asList("My Inverter", "My Converter", "My Windmill Pro", "My Solar Mppt", "My Street Lamp"),
                UserSteps.tileNames(host.activity()));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Indexed by Model.ordinal, so this array must keep the same order as the Model constants
        // and the names above.
        int[] pictures = {R.drawable.hybrid_item, R.drawable.dc2dc_item, R.drawable.wind_item, R.drawable.solar_item, R.drawable.lamp_item};
        for (Model model : Model.values()) {
            // tiles returns the name labels, so the picture is looked up inside each label's
            // parent view.
            View tile = (View) UserSteps.tiles(host.activity()).get(model.ordinal()).getParent();
            assertEquals(pictures[model.ordinal()], UserSteps.image(tile, R.id.device_image));
        }
    }

    @Test
    public void savedNameReplacesTheDefaultOnTheTile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Saving the name through a Device before the search shows that the tile takes the saved
        // name for that Bluetooth device instead of the default one.
        new Device(app, devices.get(Model.WIND).device, Device.DeviceModule.wind).setName("Roof turbine");
        AppHost host = UserSteps.search();
        assertEquals("Roof turbine", UserSteps.tileNames(host.activity()).get(Model.WIND.ordinal()));
    }

    @Test
    public void eachTileOpensItsModelsScreen() throws Exception {
        // Ordered by Model.ordinal like the tile list. The model name is the assertion message, so
        // a failure says which tile opened the wrong screen.
        Class<?>[] screens = {DeviceInfoActivity.class, ControlActivity.class, WindControlActivity.class,
                SolarControlActivity.class, StreetLampControlActivity.class};
        for (Model model : Model.values()) {
            // UserSteps.open launches the app again from the launcher on every pass.
            AppHost host = UserSteps.open(model);
            assertEquals(model.name(), screens[model.ordinal()], host.activity().getClass());
        }
    }

    @Test
    public void silentDeviceIsTriedThreeMoreTimesThenReported() throws Exception {
        DeviceStandIn.Peripheral lamp = devices.get(Model.LAMP);
        lamp.silent = true;
        // After 40 s the app must be back on the search screen. It must have opened four GATT
        // clients to the silent lamp, the first tap plus three retries, and shown the
        // connection-failure toast.
        AppHost host = UserSteps.tap(UserSteps.search(), Model.LAMP).idle(40000);
        assertTrue(host.activity() instanceof SearchActivity);
        assertEquals(4, shadowOf(lamp.device).getBluetoothGatts().size());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.mess_connect_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bluetoothOffIsAskedForAndTheSearchStartsOnceItIsOn() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // As on a phone, a radio that is off offers no LE scanner.
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        shadowOf(adapter).setEnabled(false);
        AppHost host = UserSteps.search();
        // With the radio off no search runs, so no tiles appear until the enable request is
        // answered.
        assertEquals(0, UserSteps.tiles(host.activity()).size());
        turnOnAsAsked(host, adapter);
        assertEquals(5, UserSteps.tiles(host.activity()).size());

        // Switched off while searching: leaving and coming back asks again, and the search resumes.
        shadowOf(adapter).setEnabled(false);
        // leave then comeBack replays the pause and resume a user causes. That resume must bring
        // the enable prompt back.
        host.leave().comeBack().idle(1000);
        assertEquals(0, UserSteps.tiles(host.activity()).size());
        turnOnAsAsked(host, adapter);
        assertEquals(5, UserSteps.tiles(host.activity()).size());
    }

    private static void turnOnAsAsked(AppHost host, BluetoothAdapter adapter) {
        // Takes the last system request the app sent, which must be the prompt to enable
        // Bluetooth.
        Intent request = host.systemRequests.get(host.systemRequests.size() - 1);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        shadowOf(adapter).setEnabled(true);
        // The radio is switched on before RESULT_OK is delivered for that same intent, so the app
        // finds it enabled when it handles the result. The one second of idle time lets the search
        // list all five devices.
        shadowOf(host.activity()).receiveResult(request, Activity.RESULT_OK, null);
        host.idle(1000);
    }

    @Test
    public void leavingBeforeTheConnectionIsConfirmedGivesItUp() throws Exception {
        DeviceStandIn.Peripheral lamp = devices.get(Model.LAMP);
        lamp.silent = true;
        AppHost host = UserSteps.tap(UserSteps.search(), Model.LAMP);
        // Leaving while the silent lamp's first attempt is pending, then waiting 15 s, must start
        // no retry: exactly one GATT client is expected.
        host.leave().comeBack().idle(15000);
        assertTrue(host.activity() instanceof SearchActivity);
        assertEquals(1, shadowOf(lamp.device).getBluetoothGatts().size());
    }

    @Test
    public void missingPermissionsAreRequestedThenBluetoothIsChecked() {
        // 4 s covers the splash so the permission request has been made.
        AppHost host = AppHost.launchWithoutPermissions().idle(4000);
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity()).getLastRequestedPermission();
        assertEquals(PermissionsActivity.ACTION_REQUEST_PERMISSIONS, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.BLUETOOTH_SCAN));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Permissions are granted in the shadow first, and the results array is left empty. The
        // expected enable prompt therefore cannot rest on grantResults.
        host.activity().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[0]);
        host.idle(100);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, host.systemRequests.get(host.systemRequests.size() - 1).getAction());
    }

    @Test
    public void rationaleDialogComesBeforeTheRequest() {
        // With a rationale required for CAMERA, the app must show its explanation dialog and make
        // no request until the positive button is pressed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        AppHost host = AppHost.launchWithoutPermissions().idle(4000);
        Activity search = host.activity();
        assertEquals(null, shadowOf(search).getLastRequestedPermission());
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle(100);
        assertNotNull(shadowOf(search).getLastRequestedPermission());
    }

    @Test
    public void droppedDeviceIsReconnectedOnResumeAndEvery30Seconds() throws Exception {
        DeviceStandIn.Peripheral inverter = devices.get(Model.HYBRID);
        AppHost host = UserSteps.open(Model.HYBRID);
        // Reads the static mSelectedDevice of DeviceInfoActivity to reach the Device the screen is
        // connected through.
        Device device = (Device) getField(DeviceInfoActivity.class, "mSelectedDevice");
        inverter.silent = true;
        // silent is set before the drop so the reconnect on resume goes unanswered. Only the 30 s
        // timer, run after silent is cleared, can then reconnect.
        inverter.drop();
        host.idle(100);
        assertFalse(device.isConnected());
        // Baseline GATT client count; the checks below count new attempts from it, so earlier
        // retries do not matter.
        int tries = shadowOf(inverter.device).getBluetoothGatts().size();

        host.leave().comeBack().idle(100);
        assertEquals(tries + 1, shadowOf(inverter.device).getBluetoothGatts().size());
        inverter.silent = false;
        host.idle(30000);
        assertEquals(tries + 2, shadowOf(inverter.device).getBluetoothGatts().size());
        assertTrue(device.isConnected());
    }

    @Test
    public void backgroundPastHalfASecondDisconnectsUnlessPausedForTheCamera() throws Exception {
        AppHost host = UserSteps.open(Model.HYBRID);
        Device device = (Device) getField(DeviceInfoActivity.class, "mSelectedDevice");
        // With LifeCycleCallbacks paused, as for the camera, 600 ms in the background, past half a
        // second, must leave the device connected.
        LifeCycleCallbacks.get().pause();
        host.leave().idle(600);
        assertTrue(device.isConnected());

        LifeCycleCallbacks.get().resume();
        // After resume, the same 600 ms in the background must disconnect it.
        host.comeBack().leave().idle(600);
        assertFalse(device.isConnected());
    }

    /**
     * Reads a static field by name past private access. field.get(null) works only for static
     * fields and throws NullPointerException for an instance field.
     */
    static Object getField(Class<?> owner, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
