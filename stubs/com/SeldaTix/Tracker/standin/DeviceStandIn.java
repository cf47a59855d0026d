/*
 * Stand-in for the five Bluetooth LE power devices (hybrid inverter, DC-DC converter, wind MPPT,
 * solar MPPT, street lamp), which cannot be had here. It is not part of the app: the start
 * command and the tests use it to put the devices in range of the app running under
 * Robolectric, written on Robolectric's Bluetooth shadows. Each device keeps its readings in
 * public fields, encodes them into the frames the app decodes at the time of each read, and acts
 * on each write as the device would.
 */
package com.SeldaTix.Tracker.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Keeps one Peripheral per Model on the default adapter, with addresses ending 01 to 05 in Model
 * order, and every 500 ms reports each one to every registered LE scan callback. On connect,
 * unless silent, a device exposes its GATT table and wraps the app's callback in Link, which posts
 * every callback on the main looper. Reads re-encode the public fields at that moment as
 * big-endian frames, most values times ten, and writes change those fields before the app is told
 * the write finished.
 */
public class DeviceStandIn {

    public enum Model {
        HYBRID("PIRC"), DC2DC("DC_TO_DC_150W"), WIND("WIND_MPPT"), SOLAR("SOLAR_MPPT"), LAMP("APP INVERTER");

        public final String advertisedName;

        Model(String advertisedName) {
            this.advertisedName = advertisedName;
        }
    }

    /** How often each device in range advertises while the app scans. */
    private static final long ADVERTISE_MS = 500;

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter mAdapter;
    public final List<Peripheral> devices = new ArrayList<>();

    /** Turns the adapter on and puts one device of each model in range. */
    public static DeviceStandIn install() {
        return new DeviceStandIn();
    }

    private DeviceStandIn() {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(mAdapter).setEnabled(true);
        int i = 1;
        for (Model model : Model.values()) {
            devices.add(new Peripheral(model, String.format(Locale.ROOT, "00:11:22:33:44:%02X", i++)));
        }
        mMain.postDelayed(mAdvertise, ADVERTISE_MS);
    }

    public Peripheral get(Model model) {
        for (Peripheral p : devices) {
            if (p.model == model) {
                return p;
            }
        }
        return null;
    }

    /** Each device in range answers every running LE scan, as a real advertisement would. */
    private final Runnable mAdvertise = new Runnable() {
        @Override
        public void run() {
            // With the adapter off there is no scanner, and nothing is heard.
            BluetoothLeScanner scanner = mAdapter.getBluetoothLeScanner();
            for (ScanCallback callback : scanner == null ? Collections.<ScanCallback>emptySet() : shadowOf(scanner).getScanCallbacks()) {
                for (Peripheral p : new ArrayList<>(devices)) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                            new ScanResult(p.device, null, -50, SystemClock.elapsedRealtimeNanos()));
                }
            }
            mMain.postDelayed(this, ADVERTISE_MS);
        }
    };

    static UUID uuid16(String id) {
        return UUID.fromString("0000" + id.toLowerCase(Locale.ROOT) + "-0000-1000-8000-00805f9b34fb");
    }

    static String id16(UUID uuid) {
        return uuid.toString().substring(4, 8).toUpperCase(Locale.ROOT);
    }

    /** One device: its readings, its GATT table, and what it does with reads and writes. */
    public class Peripheral {
        public final Model model;
        public final BluetoothDevice device;
        /** A silent device never answers a connection. */
        public boolean silent;
        public BluetoothGatt gatt;

        public boolean power = true;
        public String code = "1234";
        public String firmware = "V1.0";
        public byte[] timeSync;

        public int outputLayout = 1;
        public int outputStatus;
        public int chargeStatus;
        public int batteryPercentage = 85;
        public float inputVoltage = 25.6f;
        public float outputVoltage = 230f;
        public float outputCurrent = 2.5f;
        public float outputFrequency = 50f;
        public float outputPowerVA = 600f;
        public float outputPower = 575f;
        public int outputPercentage = 38;
        public float acChargeVoltage = 228.5f;
        public float acChargeFrequency = 49.9f;
        public float acChargeCurrent = 4.2f;
        public float acChargePower = 960f;
        public float pvChargeCurrent = 6.3f;
        public float pvChargeVoltage = 38.4f;
        public float pvInputCurrent = 5.1f;
        public boolean acFirst;
        /** Second byte of the status frame: 1 inverter, 0 error, anything else bypass. */
        public int inverterMode = 1;
        public boolean acCharging = true;
        public boolean pvCharging;
        public boolean buzzer;

        public int type = 1;
        public int status;
        public int loadStatus;
        public float batteryVoltage = 26.4f;
        public float chargeCurrent = 12.5f;
        public int chargePower = 330;
        public int pvVoltage = 41;
        public int pvCurrent = 8;
        public double totalPower = 1234.5;
        public float loadVoltage = 26.1f;
        public int loadCurrent = 4;
        public int loadPower = 104;
        public int loadPercentage = 21;
        public boolean braked;

        /** Three entries of 6 bytes: flags (bit 7 on, bit 6 off), on h, on m, off h, off m, weekdays. */
        public final byte[] timers = new byte[18];
        /** Four slots of 5 bytes: slot, weekdays << 1 | power, hour, minute, state; 0xFF marks an empty slot. */
        public final byte[] lampTimers = new byte[20];

        Peripheral(Model model, String address) {
            this.model = model;
            for (int i = 0; i < 4; i++) {
                lampTimers[i * 5] = (byte) 0xFF;
            }
            if (model == Model.DC2DC) {
                inputVoltage = 12.5f;
                outputVoltage = 24f;
                outputCurrent = 3.75f;
                outputPower = 90f;
            }
            device = ShadowBluetoothDevice.newInstance(address);
            shadowOf(device).setName(model.advertisedName);
            shadowOf(device).setGattConnectionInterceptor(this::onConnect);
        }

        private void onConnect(BluetoothGatt newGatt) {
            if (silent) {
                return;
            }
            ShadowBluetoothGatt shadow = shadowOf(newGatt);
            for (BluetoothGattService service : services()) {
                shadow.addDiscoverableService(service);
            }
            shadow.setGattCallback(new Link(shadow.getGattCallback()));
            gatt = newGatt;
            mMain.post(newGatt::connect);
        }

        /** Drops the connection from the device's side. */
        public void drop() {
            if (gatt != null) {
                gatt.disconnect();
                gatt = null;
            }
        }

        private List<BluetoothGattService> services() {
            switch (model) {
                case HYBRID:
                    return Arrays.asList(service("1841", "2A51", "2A52", "2A53", "2A54", "2A57", "2A58", "2A59"),
                            service("1842", "2A56"));
                case DC2DC:
                    return Arrays.asList(service("1821", "2A51", "2A52", "2A53", "2A54", "2A57"));
                case WIND:
                    return Arrays.asList(service("1821", "2A51", "2A52"), service("180A", "2A26"));
                case SOLAR:
                    return Arrays.asList(service("1831", "2A51"), service("1832", "2A51", "2A52", "2A53", "2A54"),
                            service("180A", "2A26"));
                default:
                    return Arrays.asList(service("3800", "3A01", "3A02", "3A03", "3A04"));
            }
        }

        private BluetoothGattService service(String id, String... characteristics) {
            BluetoothGattService service = new BluetoothGattService(uuid16(id), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (String c : characteristics) {
                BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid16(c),
                        BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                service.addCharacteristic(characteristic);
                characteristic.setValue(read(id, c));
            }
            return service;
        }

        private short x10(double value) {
            return (short) Math.round(value * 10);
        }

        /** Encodes the current readings into the frame that the characteristic carries. */
        byte[] read(String service, String characteristic) {
            ByteBuffer b = ByteBuffer.allocate(20);
            switch (characteristic) {
                case "2A51":
                    if (service.equals("1831")) {
                        b.put((byte) type).put((byte) 0).put((byte) status).putShort(x10(batteryVoltage))
                                .putShort(x10(chargeCurrent)).putShort((short) chargePower)
                                .putShort((short) batteryPercentage).putShort((short) pvVoltage)
                                .putShort((short) pvCurrent).putInt((int) Math.round(totalPower * 10));
                    } else if (model == Model.HYBRID) {
                        b.put((byte) outputLayout).putShort((short) outputStatus).putShort(x10(inputVoltage))
                                .putShort(x10(outputVoltage)).putShort(x10(outputCurrent)).putShort(x10(outputFrequency));
                        if (outputLayout == 2) {
                            b.putShort(x10(outputPowerVA)).putShort(x10(outputPower)).putShort((short) outputPercentage);
                        } else {
                            b.putShort(x10(outputPower)).putShort((short) outputPercentage).putShort((short) batteryPercentage);
                        }
                    } else if (model == Model.DC2DC) {
                        b.putShort(x10(inputVoltage)).putShort(x10(outputVoltage))
                                .putShort((short) Math.round(outputCurrent * 100)).putShort(x10(outputPower));
                    } else if (model == Model.WIND) {
                        b.put((byte) type).put((byte) 0).put((byte) status).putShort(x10(batteryVoltage))
                                .putShort(x10(chargeCurrent)).putShort((short) chargePower)
                                .putInt((int) Math.round(type == 1 ? totalPower * 10 : totalPower));
                    } else {
                        b.put((byte) type).put((byte) 0).put((byte) loadStatus).putShort((short) 0)
                                .putShort(x10(loadVoltage)).putShort((short) loadCurrent).putShort((short) loadPower)
                                .putShort((short) loadPercentage);
                    }
                    break;
                case "2A56":
                    b.put((byte) 0).putShort((short) batteryPercentage).putShort(x10(acChargeVoltage))
                            .putShort(x10(acChargeFrequency)).putShort((short) chargeStatus).putShort(x10(acChargeCurrent))
                            .putShort(x10(acChargePower)).putShort(x10(pvChargeCurrent)).putShort(x10(pvChargeVoltage))
                            .putShort(x10(pvInputCurrent)).put((byte) 0);
                    break;
                case "2A52":
                case "3A01":
                    if (model == Model.WIND) {
                        b.put((byte) (braked ? 2 : 1));
                    } else {
                        b.put((byte) (power ? 1 : model == Model.LAMP ? 0 : 2));
                    }
                    break;
                case "2A59":
                    b.put((byte) (acFirst ? 1 : 0)).put((byte) inverterMode).put((byte) (acCharging ? 1 : 0))
                            .put((byte) (pvCharging ? 1 : 0));
                    break;
                case "2A58":
                    b.put((byte) (buzzer ? 1 : 2));
                    break;
                case "2A57":
                case "3A02":
                    b.put(code.getBytes(StandardCharsets.UTF_8));
                    break;
                case "2A26":
                    b.put(firmware.getBytes(StandardCharsets.UTF_8));
                    break;
                case "2A53":
                    b.put(timers);
                    break;
                case "3A04":
                    b.put(lampTimers);
                    break;
                default:
                    b.put(timeSync != null ? timeSync : new byte[4]);
                    break;
            }
            return Arrays.copyOf(b.array(), b.position());
        }

        /** Acts on a written value as the device does. */
        void write(String characteristic, byte[] v) {
            switch (characteristic) {
                case "2A52":
                case "3A01":
                    if (model == Model.WIND) {
                        braked = v[0] != 1;
                    } else {
                        power = v[0] == 1;
                    }
                    break;
                case "2A59":
                    acFirst = v[0] == 1;
                    break;
                case "2A58":
                    buzzer = v[0] == 1;
                    break;
                case "2A57":
                case "3A02":
                    code = new String(v, StandardCharsets.UTF_8);
                    break;
                case "2A54":
                case "3A03":
                    timeSync = v.clone();
                    break;
                case "2A53": {
                    int sum = 0;
                    for (int i = 0; i < 8; i++) {
                        sum += v[i];
                    }
                    if (v.length != 9 || (byte) sum != v[8]) {
                        break;
                    }
                    int at = v[0] * 6;
                    timers[at] = (byte) ((v[1] == 1 ? 0x80 : 0) | (v[4] == 1 ? 0x40 : 0));
                    timers[at + 1] = v[2];
                    timers[at + 2] = v[3];
                    timers[at + 3] = v[5];
                    timers[at + 4] = v[6];
                    timers[at + 5] = v[7];
                    break;
                }
                case "3A04": {
                    int at = v[0] * 5;
                    if ((v[4] & 2) == 0) {
                        Arrays.fill(lampTimers, at, at + 5, (byte) 0);
                        lampTimers[at] = (byte) 0xFF;
                    } else {
                        lampTimers[at] = v[0];
                        lampTimers[at + 1] = (byte) (((v[1] & 0x7F) << 1) | ((v[1] >> 7) & 1));
                        lampTimers[at + 2] = v[2];
                        lampTimers[at + 3] = v[3];
                        lampTimers[at + 4] = (byte) (v[4] & 1);
                    }
                    break;
                }
            }
        }

        /**
         * Sits between the GATT object and the app's callback. It answers reads from the current
         * readings, acts on writes, and hands every callback on later through the main looper, as
         * a real radio answers after the request has returned.
         */
        private class Link extends BluetoothGattCallback {
            private final BluetoothGattCallback mApp;

            Link(BluetoothGattCallback app) {
                mApp = app;
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                mMain.post(() -> mApp.onConnectionStateChange(g, status, newState));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                mMain.post(() -> mApp.onServicesDiscovered(g, status));
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
                mMain.post(() -> {
                    byte[] now = read(id16(c.getService().getUuid()), id16(c.getUuid()));
                    c.setValue(now);
                    mApp.onCharacteristicRead(g, c, now, status);
                });
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] written = c.getValue().clone();
                mMain.post(() -> {
                    write(id16(c.getUuid()), written);
                    mApp.onCharacteristicWrite(g, c, status);
                });
            }
        }
    }
}
