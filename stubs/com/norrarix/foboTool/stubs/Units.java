/*
 * Units: a STAND-IN for the BLE units (InCar, Repeater, tyre Sensor), used only under
 * Robolectric. It is not the real device nor its firmware. It plays the unit's side of the app's
 * own protocol, computed from each unit's state and what the app writes: it advertises through
 * Robolectric's LeScanCallback / BluetoothLeScanner shadows and serves GATT by sitting between
 * every BluetoothGatt the app opens on a unit and the app's callback. All it sends reaches the app
 * as tasks posted on the main looper (Robolectric's PAUSED mode: idle the looper to advance).
 *
 * Usage: Units.install(); Units.near(new Units.Unit(Units.Kind.INCAR, "00:11:22:33:44:01",
 * "AF00000000000001")); shadowOf(getMainLooper()).idleFor(...); then read the unit back.
 */
package com.norrarix.foboTool.stubs;

import static com.norrarix.foboTool.gattcallback.FoboChangeModeGattCallBack.*;
import static com.norrarix.foboTool.gattcallback.OadGattCallback.*;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.norrarix.foboTool.gattcallback.EnableOadGattCallback;
import com.norrarix.foboTool.gattcallback.FoboChangeModeGattCallBack;
import com.norrarix.foboTool.helper.BluetoothHelper;
import com.norrarix.foboTool.helper.MyCipher;
import com.norrarix.foboTool.helper.OadHelper;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class Units {

    public enum Kind { INCAR, REPEATER, SENSOR }

    /** Advertising period in main-looper milliseconds. */
    public static final long PERIOD = 500;

    // The app's cipher settings (FoboChangeModeGattCallBack.ALGORITHM, TRANSFORMATION).
    private static final String ALGORITHM = "sha256", TRANSFORMATION = "AES/ECB/NoPadding";
    private static final UUID CCC = FoboChangeModeGattCallBack.CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR;
    private static final int OK = BluetoothGatt.GATT_SUCCESS, REFUSED = BluetoothGatt.GATT_WRITE_NOT_PERMITTED,
            BAD = BluetoothGatt.GATT_FAILURE;

    private static final List<Unit> near = new ArrayList<>();
    private static Handler handler;
    private static int generation;
    private static boolean looping;

    private Units() {
    }

    /** Turns Bluetooth (so BLE too) on and advertises what is near. Once per test. */
    public static void install() {
        handler = new Handler(Looper.getMainLooper());
        generation++;
        looping = false;
        ((ShadowBluetoothAdapter) Shadow.extract(BluetoothAdapter.getDefaultAdapter())).setEnabled(true);
        for (Unit u : near) {
            u.link = null;
            u.apply();
        }
        loop();
    }

    /** Sets the units in range, replacing the previous ones. */
    public static void near(Unit... units) {
        near.clear();
        near.addAll(Arrays.asList(units));
        for (Unit u : units) {
            u.apply();
        }
        loop();
    }

    public static void clear() {
        near.clear();
    }

    public static List<Unit> nearby() {
        return new ArrayList<>(near);
    }

    /** One unit. Setters return the unit; getters read back what it holds. */
    public static final class Unit {
        final String address;
        Kind kind;
        String airpair, oadName;
        /** Tag in the OAD name: "ULT-O-I" + tag (InCar/Repeater) or "ULT-O-S" + tag. */
        final String firmware = "R01.03";
        boolean named = true, released = true, oad;
        int rssi = -40;
        byte[] base = {0x00, 0x10, 0x00, 0x00}, image;
        Link link;

        /** address: "XX:XX:XX:XX:XX:XX"; airpair: 16 ASCII characters, or null for none. */
        public Unit(Kind kind, String address, String airpair) {
            this.kind = kind;
            this.address = address.toUpperCase();
            this.airpair = airpair;
        }

        /** Advertises no name (the screens then go by the type code). */
        public Unit nameless() {
            named = false;
            return apply();
        }

        public Unit released(boolean released) {
            this.released = released;
            return apply();
        }

        /** Starts in OAD mode, as if the enable step had run. */
        public Unit oad(boolean oad) {
            this.oad = oad;
            return apply();
        }

        public Unit rssi(int rssi) {
            this.rssi = rssi;
            return this;
        }

        /** The whole OAD-mode name instead, e.g. "ULT-O-02" for the 9-byte header. */
        public Unit oadName(String oadName) {
            this.oadName = oadName;
            return apply();
        }

        public String address() { return address; }
        public Kind kind() { return kind; }
        public String airpair() { return airpair; }
        public boolean inOadMode() { return oad; }

        /** The image of the last OAD, as sent (padded to whole blocks), or null. */
        public byte[] image() { return image == null ? null : image.clone(); }
        public boolean connected() { return link != null && link.alive(); }

        /** The advertised name, or null when none is. */
        public String name() {
            if (oad) {
                return oadName != null ? oadName : (kind == Kind.SENSOR ? "ULT-O-S" : "ULT-O-I") + firmware;
            }
            return !named ? null : kind == Kind.SENSOR ? "ULT-S" : kind == Kind.INCAR ? "ULT-I" : "ULT-R";
        }

        /** The app's BluetoothDevice for this unit (Robolectric keeps one per address). */
        public BluetoothDevice device() {
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            ShadowBluetoothDevice shadow = Shadow.extract(device);
            shadow.setName(name());
            shadow.setGattConnectionInterceptor(gatt -> connect(this, gatt));
            return device;
        }

        Unit apply() {
            device();
            return this;
        }

        /**
         * Flags | UUIDs FAFF ("FFFA"; sensor FAF0, "F0FA") | maker data: 15 01/02/03 (type code
         * 1501 sensor, 1502 InCar, 1503 Repeater: bytes 9-10) + 6 ASCII bytes 11-16, "000000"
         * when released | service data FBE0 ("E0FB" at byte 19) + 16-byte airpair, not in OAD
         * mode | name.
         */
        public byte[] record() {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ad(out, 0x01, new byte[]{0x06});
            ad(out, 0x03, new byte[]{(byte) (kind == Kind.SENSOR ? 0xF0 : 0xFF), (byte) 0xFA});
            byte[] maker = (".." + (released ? "000000" : "000001")).getBytes(StandardCharsets.US_ASCII);
            maker[0] = 0x15;
            maker[1] = (byte) (kind == Kind.SENSOR ? 0x01 : kind == Kind.INCAR ? 0x02 : 0x03);
            ad(out, 0xFF, maker);
            if (!oad && airpair != null) {
                byte[] id = airpair.getBytes(StandardCharsets.US_ASCII);
                byte[] data = new byte[18];
                data[0] = (byte) 0xE0;
                data[1] = (byte) 0xFB;
                System.arraycopy(id, 0, data, 2, Math.min(16, id.length));
                ad(out, 0x16, data);
            }
            if (name() != null) {
                ad(out, 0x09, name().getBytes(StandardCharsets.US_ASCII));
            }
            return out.toByteArray();
        }

        private static void ad(ByteArrayOutputStream out, int type, byte[] data) {
            out.write(data.length + 1);
            out.write(type);
            out.write(data, 0, data.length);
        }
    }

    // ---- advertising ----

    private static void loop() {
        if (handler == null || looping || near.isEmpty()) {
            return;
        }
        looping = true;
        final int gen = generation;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (gen == generation && !near.isEmpty()) {
                    advertise();
                    handler.postDelayed(this, PERIOD);
                } else if (gen == generation) {
                    looping = false;
                }
            }
        });
    }

    /** Each unit not in a link, to every LE scan callback and ScanCallback. */
    private static void advertise() {
        Set<BluetoothAdapter> adapters = new LinkedHashSet<>();
        Set<BluetoothLeScanner> scanners = new LinkedHashSet<>();
        adapters.add(BluetoothAdapter.getDefaultAdapter());
        // The app's cached adapter and scanner can outlive Robolectric's per-test adapter.
        adapters.add((BluetoothAdapter) appStatic(BluetoothHelper.class, "bluetoothAdapter"));
        adapters.add((BluetoothAdapter) appStatic(OadHelper.class, "bluetoothAdapter"));
        scanners.add((BluetoothLeScanner) appStatic(BluetoothHelper.class, "bluetoothLeScanner"));
        adapters.remove(null);
        for (BluetoothAdapter adapter : adapters) {
            if (adapter.isEnabled()) {
                scanners.add(adapter.getBluetoothLeScanner());
            }
        }
        scanners.remove(null);
        for (Unit u : new ArrayList<>(near)) {
            if (u.connected()) {
                continue;
            }
            BluetoothDevice device = u.device();
            byte[] record = u.record();
            for (BluetoothAdapter adapter : adapters) {
                ShadowBluetoothAdapter shadow = Shadow.extract(adapter);
                for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadow.getLeScanCallbacks())) {
                    if (shadow.getLeScanCallbacks().contains(callback)) {
                        callback.onLeScan(device, u.rssi, record.clone());
                    }
                }
            }
            ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), u.rssi,
                    SystemClock.elapsedRealtimeNanos());
            for (BluetoothLeScanner scanner : scanners) {
                ShadowBluetoothLeScanner shadow = Shadow.extract(scanner);
                for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadow.getActiveScans())) {
                    ScanCallback callback = scan.scanCallback();
                    List<ScanFilter> filters = scan.scanFilters();
                    // As the platform: no filter lets all through, else one must match.
                    if (callback != null && shadow.getScanCallbacks().contains(callback)
                            && (filters.isEmpty() || filters.stream().anyMatch(f -> f.matches(result)))) {
                        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                    }
                }
            }
        }
    }

    private static Object appStatic(Class<?> type, String field) {
        try {
            return ReflectionHelpers.getStaticField(type, field);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void post(Runnable r) {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.post(r);
    }

    // ---- GATT ----

    private static void connect(Unit u, BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        Link link = new Link(u, gatt, shadow);
        shadow.setGattCallback(link);
        for (BluetoothGattService service : link.services()) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                if (c.getDescriptor(CCC) != null) {
                    shadow.allowCharacteristicNotification(c);
                }
            }
        }
        post(() -> {
            if (near.contains(u) && !u.connected()) {
                u.link = link;
                shadow.notifyConnection(u.address);
            } else {
                // Out of range or busy: the platform gives up after its connection timeout.
                handler.postDelayed(() -> link.app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED), 30000);
            }
        });
    }

    /** The unit's side of one link, between Robolectric's BluetoothGatt and the app's callback. */
    private static final class Link extends BluetoothGattCallback {
        final Unit u;
        final BluetoothGatt gatt;
        final ShadowBluetoothGatt shadow;
        final BluetoothGattCallback app;
        final boolean oad;
        boolean up, stateOn, blockOn, userOk, paired, owned;
        byte[] key;
        int blocks = -1, next;

        Link(Unit u, BluetoothGatt gatt, ShadowBluetoothGatt shadow) {
            this.u = u;
            this.gatt = gatt;
            this.shadow = shadow;
            this.app = shadow.getGattCallback();
            this.oad = u.oad;
        }

        boolean alive() {
            return up && !shadow.isClosed() && u.link == this;
        }

        List<BluetoothGattService> services() {
            if (oad) {
                return Arrays.asList(service(ST_SERVICE, ST_IMAGE_CHARACTERISTIC, ST_NEW_IMAGE_CHARACTERISTIC,
                        ST_IMAGE_CONTENT_CHARACTERISTIC, ST_IMAGE_NOTIFICATION_CHARACTERISTIC));
            }
            return Arrays.asList(service(AIRPAIR_SERVICE, AIRPAIR_CHARACTERISTIC_ID, AIRPAIR_CHARACTERISTIC_STATE,
                            AIRPAIR_CHARACTERISTIC_USER_ID, AIRPAIR_CHARACTERISTIC_AES_KEY,
                            AIRPAIR_CHARACTERISTIC_RELEASE_KEY, AIRPAIR_CHARACTERISTIC_ACTION),
                    service(PRODUCTION_SERVICE, PRODUCTION_DEVICE_ID_CHARACTERISTIC),
                    service(PRODUCTION_INFO_SERVICE, PRODUCTION_INFO_CHARACTERISTIC_DEVICE_ID),
                    service(u.kind == Kind.SENSOR ? BluetoothHelper.GENERAL_SERVICE_FAF0 : BluetoothHelper.GENERAL_SERVICE_FAFF,
                            EnableOadGattCallback.GENERAL_CHARACTERISTIC_COMMAND));
        }

        private static BluetoothGattService service(UUID uuid, UUID... characteristics) {
            BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (UUID id : characteristics) {
                // Properties read, write, notify; permissions read, write.
                BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(id, 0x02 | 0x08 | 0x10, 0x01 | 0x10);
                c.setValue(new byte[0]);
                if (id.equals(AIRPAIR_CHARACTERISTIC_STATE) || id.equals(ST_IMAGE_NOTIFICATION_CHARACTERISTIC)) {
                    c.addDescriptor(new BluetoothGattDescriptor(CCC, 0x01 | 0x10));
                }
                service.addCharacteristic(c);
            }
            return service;
        }

        // Robolectric calls these from inside the app's own gatt calls; each answer is posted.

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            up = state == BluetoothProfile.STATE_CONNECTED;
            if (!up && u.link == this) {
                u.link = null;
            }
            post(() -> app.onConnectionStateChange(g, status, state));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            post(() -> {
                if (alive()) {
                    app.onServicesDiscovered(g, status);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            byte[] value = copy(d.getValue());
            post(() -> {
                if (!alive()) {
                    return;
                }
                boolean on = Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                boolean off = Arrays.equals(value, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                UUID id = d.getCharacteristic().getUuid();
                if (id.equals(AIRPAIR_CHARACTERISTIC_STATE)) {
                    stateOn = on;
                } else if (id.equals(ST_IMAGE_NOTIFICATION_CHARACTERISTIC)) {
                    blockOn = on;
                }
                d.setValue(value);
                app.onDescriptorWrite(g, d, on || off ? OK : BAD);
                if (on && id.equals(ST_IMAGE_NOTIFICATION_CHARACTERISTIC) && blocks > 0 && next == 0) {
                    notifyBlock(0);
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            post(() -> {
                if (alive()) {
                    byte[] value = read(c.getUuid());
                    c.setValue(value == null ? new byte[0] : value);
                    app.onCharacteristicRead(g, c, c.getValue(), value == null ? BluetoothGatt.GATT_READ_NOT_PERMITTED : OK);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = copy(c.getValue());
            post(() -> {
                if (!alive()) {
                    return;
                }
                List<Runnable> after = new ArrayList<>();
                int result = oad ? oadWrite(c.getUuid(), value, after) : write(c.getUuid(), value, after);
                c.setValue(value);
                app.onCharacteristicWrite(g, c, result);
                for (Runnable r : after) {
                    post(r);
                }
            });
        }

        // ---- normal mode ----

        byte[] read(UUID id) {
            if (!oad && id.equals(AIRPAIR_CHARACTERISTIC_AES_KEY)) {
                key = new byte[16];
                new SecureRandom().nextBytes(key);
                userOk = paired = owned = false;
                return MyCipher.encrypt(null, ALGORITHM, TRANSFORMATION, key);
            }
            return oad && id.equals(ST_IMAGE_CHARACTERISTIC) ? u.base.clone() : null;
        }

        /** Returns the write's status; adds what the unit does next to after. */
        int write(UUID id, byte[] value, List<Runnable> after) {
            if (id.equals(AIRPAIR_CHARACTERISTIC_USER_ID) || id.equals(AIRPAIR_CHARACTERISTIC_ID)) {
                String text = text(key == null || value.length == 0 || value.length % 16 != 0 ? null
                        : MyCipher.decrypt(key, ALGORITHM, TRANSFORMATION, value));
                if (text == null) {
                    return key == null ? REFUSED : BAD;
                }
                if (id.equals(AIRPAIR_CHARACTERISTIC_USER_ID)) {
                    userOk = true;
                    after.add(() -> state(AIRPAIR_USER_ID_MATCH));
                } else if (owned) {
                    // A new airpair: its first 16 characters are advertised from now on.
                    u.airpair = text.length() > 16 ? text.substring(0, 16) : text;
                    u.apply();
                } else if (!userOk) {
                    return REFUSED;
                } else {
                    paired = text.equals(u.airpair);
                    after.add(() -> state(paired ? AIRPAIR_SUCCESSFUL : AIRPAIR_USER_ID_NOT_MATCH));
                }
                return OK;
            }
            if (id.equals(AIRPAIR_CHARACTERISTIC_ACTION) && paired) {
                if (!Arrays.equals(value, ACTION_COMPLETE)) {
                    return BAD;
                }
                owned = true;
                after.add(() -> state(AIRPAIR_OWNED_BY_USER));
                return OK;
            }
            if (!owned) {
                return REFUSED;
            }
            if (id.equals(PRODUCTION_DEVICE_ID_CHARACTERISTIC)) {
                if (u.kind == Kind.SENSOR || value.length != 1 || (value[0] != 0 && value[0] != 1)) {
                    return BAD;
                }
                u.kind = value[0] == 0 ? Kind.INCAR : Kind.REPEATER;
                u.apply();
                return OK;
            }
            if (id.equals(PRODUCTION_INFO_CHARACTERISTIC_DEVICE_ID)) {
                return value.length > 0 ? OK : BAD;
            }
            if (id.equals(EnableOadGattCallback.GENERAL_CHARACTERISTIC_COMMAND)) {
                if (!Arrays.equals(value, EnableOadGattCallback.COMMAND_ENABLE_OAD)) {
                    return BAD;
                }
                after.add(() -> restart(true));
                return OK;
            }
            return REFUSED;
        }

        /** ASCII text of a decrypted value, without MyCipher's zero padding. */
        private static String text(byte[] plain) {
            return plain == null ? null : new String(plain, StandardCharsets.US_ASCII).replaceAll("\u0000+$", "");
        }

        void state(int status) {
            tell(AIRPAIR_SERVICE, AIRPAIR_CHARACTERISTIC_STATE, stateOn, new byte[]{(byte) status});
        }

        // ---- OAD mode ----

        int oadWrite(UUID id, byte[] v, List<Runnable> after) {
            if (id.equals(ST_NEW_IMAGE_CHARACTERISTIC)) {
                // OadGattCallback's header, reversed: type, image length (LE), base address
                // (reversed), and in the 13-byte form 7500 (LE).
                boolean nine = "ULT-O-02".equals(u.name());
                if (v.length != (nine ? 9 : 13) || v[0] != (nine ? 0 : 0x10) || (!nine && le(v, 9, 4) != 7500)) {
                    return BAD;
                }
                for (int i = 0; i < 4; i++) {
                    if (v[8 - i] != u.base[i]) {
                        return BAD;
                    }
                }
                int length = le(v, 1, 4);
                if (length <= 0 || length % 16 != 0) {
                    return BAD;
                }
                u.image = new byte[length];
                blocks = length / 16;
                next = 0;
                if (blockOn) {
                    after.add(() -> notifyBlock(0));
                }
                return OK;
            }
            if (id.equals(ST_IMAGE_CONTENT_CHARACTERISTIC)) {
                if (blocks <= 0 || next >= blocks) {
                    return REFUSED;
                }
                byte check = 0;
                for (int i = 1; v.length == 20 && i < 20; i++) {
                    check ^= v[i];
                }
                int block = v.length == 20 ? le(v, 18, 2) : -1;
                if (block != next || v[0] != check || v[17] != 1) {
                    return BAD;
                }
                System.arraycopy(v, 1, u.image, block * 16, 16);
                next++;
                if (block % 16 == 15) {
                    after.add(() -> notifyBlock(block + 1));
                }
                if (next == blocks) {
                    after.add(() -> restart(false));
                }
                return OK;
            }
            return REFUSED;
        }

        private static int le(byte[] v, int at, int n) {
            int x = 0;
            for (int i = n - 1; i >= 0; i--) {
                x = (x << 8) | (v[at + i] & 0xFF);
            }
            return x;
        }

        void notifyBlock(int block) {
            tell(ST_SERVICE, ST_IMAGE_NOTIFICATION_CHARACTERISTIC, blockOn, new byte[]{(byte) block, (byte) (block >> 8)});
        }

        void tell(UUID service, UUID id, boolean enabled, byte[] value) {
            if (alive() && enabled && gatt.getService(service) != null) {
                BluetoothGattCharacteristic c = gatt.getService(service).getCharacteristic(id);
                c.setValue(value);
                app.onCharacteristicChanged(gatt, c, value);
            }
        }

        /** The unit reboots: drops the link, then advertises in OAD or normal mode. */
        void restart(boolean toOad) {
            if (alive()) {
                shadow.notifyDisconnection(u.address);
            }
            u.link = null;
            u.oad = toOad;
            u.apply();
        }

        private static byte[] copy(byte[] value) {
            return value == null ? new byte[0] : value.clone();
        }
    }
}
