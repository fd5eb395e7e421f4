/*
 * Bridges Android MIDI input to JavaScript listeners. It opens each MIDI device that has output
 * ports, plus Bluetooth devices found by a filtered LE scan, and forwards note-on, note-off and
 * control-change messages as events. Devices arrive through openAll or the device-added callback,
 * both going through openDevice and then attach, or through connectBluetooth, which calls attach
 * directly. attach registers a device and its ports in two maps keyed by device id. Open results
 * run on the main-looper handler, and additions and removals emit "devicesChanged" with the
 * current names, while handleOnDestroy sets a flag so opens that finish later are closed instead
 * of kept.
 */
package com.solrivia.spino;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@CapacitorPlugin(
    name = "Midi",
    permissions = {
        @Permission(alias = "ble", strings = { "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT" }),
        @Permission(alias = "bleLegacy", strings = { "android.permission.ACCESS_FINE_LOCATION" })
    }
)
public class MidiPlugin extends Plugin {
    // Used as the only scan filter, so scan results are limited to devices advertising this
    // service.
    private static final ParcelUuid MIDI_SERVICE = ParcelUuid.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700");
    private final Handler handler = new Handler(Looper.getMainLooper());
    // Keyed by MidiDeviceInfo id; insertion order sets the order of names reported to JavaScript.
    // Iterating it requires holding the map's own lock, as deviceNames and handleOnDestroy do.
    private final Map<Integer, MidiDevice> openDevices = Collections.synchronizedMap(new LinkedHashMap<>());
    // Output ports opened per device id, filled by attach and removed per id by closePorts before
    // the device itself is closed.
    private final Map<Integer, List<MidiOutputPort>> inputPorts = new LinkedHashMap<>();
    // Ids whose asynchronous open is in flight, so a second added event or openAll call for the
    // same device does not start another open.
    private final Set<Integer> opening = Collections.synchronizedSet(new HashSet<>());
    // Set once in handleOnDestroy and read by attach from open callbacks that may complete
    // afterwards.
    private volatile boolean destroyed = false;
    private MidiManager midiManager;
    private MidiManager.DeviceCallback deviceCallback;
    private ScanCallback scanCallback;
    private BluetoothLeScanner scanner;
    // One instance, so stopScan can remove the pending timeout of an earlier scan.
    private final Runnable scanTimeout = this::stopScan;

    @Override
    public void load() {
        // Without a MIDI service the plugin stays inert: no callback is registered and openAll
        // rejects.
        midiManager = (MidiManager) getContext().getSystemService(Context.MIDI_SERVICE);
        if (midiManager == null) return;
        deviceCallback = new MidiManager.DeviceCallback() {
            @Override public void onDeviceAdded(MidiDeviceInfo device) { openDevice(device); }
            @Override public void onDeviceRemoved(MidiDeviceInfo device) {
                closePorts(device.getId());
                closeQuietly(openDevices.remove(device.getId()));
                notifyDevices();
            }
        };
        // Added and removed events run on the same main-looper handler as the open callbacks, so
        // they never overlap with attach.
        midiManager.registerDeviceCallback(deviceCallback, handler);
    }

    @PluginMethod
    public void openAll(PluginCall call) {
        if (midiManager == null) { call.reject("MIDI is not supported on this device"); return; }
        // Opens are asynchronous, so the resolved list holds only devices already attached; later
        // ones arrive through "devicesChanged".
        for (MidiDeviceInfo device : midiManager.getDevices()) openDevice(device);
        JSObject result = new JSObject();
        result.put("devices", deviceNames());
        call.resolve(result);
    }

    @PluginMethod
    public void scanBluetooth(PluginCall call) {
        // From API 31 the scan and connect permissions are required; older versions need fine
        // location to scan.
        String alias = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? "ble" : "bleLegacy";
        if (getPermissionState(alias) != PermissionState.GRANTED) {
            requestPermissionForAlias(alias, call, "onBlePermission");
            return;
        }
        startScan(call);
    }

    @PermissionCallback
    private void onBlePermission(PluginCall call) {
        String alias = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? "ble" : "bleLegacy";
        // Re-checked after the prompt because the user may decline; a denial rejects the original
        // call.
        if (getPermissionState(alias) != PermissionState.GRANTED) { call.reject("Bluetooth permission denied"); return; }
        startScan(call);
    }

    private void startScan(PluginCall call) {
        BluetoothAdapter adapter = adapter();
        if (adapter == null || !adapter.isEnabled()) { call.reject("Bluetooth is off"); return; }
        // Cancels any running scan and its pending timeout before scanCallback is replaced.
        stopScan();
        scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) { call.reject("Bluetooth LE is unavailable"); return; }
        scanCallback = new ScanCallback() {
            // Fires for each matching advertisement with no de-duplication, so listeners may
            // receive the same address more than once.
            @Override public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice device = result.getDevice();
                JSObject item = new JSObject();
                item.put("address", device.getAddress());
                String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
                // Prefers the advertised name and falls back to the device's own name, which may
                // still be null.
                item.put("name", name != null ? name : device.getName());
                notifyListeners("bleDevice", item);
            }
        };
        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(MIDI_SERVICE).build();
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        scanner.startScan(Collections.singletonList(filter), settings, scanCallback);
        // The default of 10 seconds gives a 10000 ms timeout; the long multiply keeps large values
        // from overflowing int. The call resolves now, when the scan starts, not when it ends.
        int seconds = call.getInt("seconds", 10);
        handler.postDelayed(scanTimeout, seconds * 1000L);
        call.resolve();
    }

    private void stopScan() {
        // Also runs from the timeout itself and when no scan is active, so each step tolerates
        // having nothing to stop.
        handler.removeCallbacks(scanTimeout);
        if (scanner != null && scanCallback != null) {
            try { scanner.stopScan(scanCallback); } catch (Exception ignored) {}
        }
        // With the callback cleared, later calls skip stopping the scanner until a new scan
        // starts.
        scanCallback = null;
    }

    @PluginMethod
    public void connectBluetooth(PluginCall call) {
        String address = call.getString("address");
        BluetoothAdapter adapter = adapter();
        if (address == null || adapter == null || midiManager == null) { call.reject("Bluetooth MIDI unavailable"); return; }
        stopScan();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        // The result arrives on the handler and is null when the connection fails. After attach
        // the resolved list can still omit the device if none of its ports opened.
        midiManager.openBluetoothDevice(device, opened -> {
            if (opened == null) { call.reject("Could not open " + address); return; }
            attach(opened);
            JSObject result = new JSObject();
            result.put("devices", deviceNames());
            call.resolve(result);
        }, handler);
    }

    private BluetoothAdapter adapter() {
        BluetoothManager manager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        // Null here is treated by every caller as Bluetooth being unavailable.
        return manager != null ? manager.getAdapter() : null;
    }

    private void openDevice(MidiDeviceInfo info) {
        int id = info.getId();
        // Skips devices with no output ports, ones already open and ones already being opened;
        // opening.add also claims the id for this open.
        if (info.getOutputPortCount() == 0 || openDevices.containsKey(id) || !opening.add(id)) return;
        midiManager.openDevice(info, device -> {
            // The id is released before attach, so a failed open that yields null lets a later
            // event retry.
            opening.remove(id);
            if (device != null) attach(device);
        }, handler);
    }

    private void attach(MidiDevice device) {
        // An open that completes after destroy is closed here rather than added to maps that will
        // not be cleaned again.
        if (destroyed) {
            closeQuietly(device);
            return;
        }
        MidiDeviceInfo info = device.getInfo();
        // A second open of a device already registered is closed unless it is the very same
        // instance, so each id keeps one device and one port list.
        if (openDevices.containsKey(info.getId())) {
            if (openDevices.get(info.getId()) != device) closeQuietly(device);
            return;
        }
        List<MidiOutputPort> ports = new ArrayList<>();
        for (int i = 0; i < info.getOutputPortCount(); i += 1) {
            MidiOutputPort port = device.openOutputPort(i);
            if (port == null) continue;
            // Each port gets its own receiver, so running status and partial messages are tracked
            // per port.
            port.connect(new NoteReceiver());
            ports.add(port);
        }
        // A device whose ports all fail to open is closed and not kept, though the event still
        // fires.
        if (ports.isEmpty()) { closeQuietly(device); notifyDevices(); return; }
        inputPorts.put(info.getId(), ports);
        openDevices.put(info.getId(), device);
        notifyDevices();
    }

    private void closePorts(int id) {
        // Removing the entry makes a second call for the same id a no-op.
        List<MidiOutputPort> ports = inputPorts.remove(id);
        if (ports == null) return;
        for (MidiOutputPort port : ports) {
            try { port.close(); } catch (IOException ignored) {}
        }
    }

    private JSArray deviceNames() {
        JSArray names = new JSArray();
        // Iterating a synchronized map needs this manual lock.
        synchronized (openDevices) {
            for (MidiDevice device : openDevices.values()) {
                Object name = device.getInfo().getProperties().getString(MidiDeviceInfo.PROPERTY_NAME);
                // A fixed label stands in when the device reports no name.
                names.put(name != null ? name : "MIDI device");
            }
        }
        return names;
    }

    private void notifyDevices() {
        JSObject result = new JSObject();
        result.put("devices", deviceNames());
        notifyListeners("devicesChanged", result);
    }

    private static void closeQuietly(MidiDevice device) {
        if (device == null) return;
        try { device.close(); } catch (IOException ignored) {}
    }

    @Override
    protected void handleOnDestroy() {
        // Set first so open callbacks that finish during or after teardown close their device in
        // attach.
        destroyed = true;
        stopScan();
        // Unregistering stops new added events; opens already in flight are handled by the
        // destroyed flag.
        if (midiManager != null && deviceCallback != null) midiManager.unregisterDeviceCallback(deviceCallback);
        synchronized (openDevices) {
            for (MidiDevice device : openDevices.values()) {
                // closePorts only touches inputPorts, so iterating openDevices is undisturbed; the
                // map is cleared after the loop.
                closePorts(device.getInfo().getId());
                closeQuietly(device);
            }
        }
        openDevices.clear();
    }

    private class NoteReceiver extends MidiReceiver {
        /**
         * Running status of the current port; 0 means none, and data bytes are dropped until a
         * channel status byte arrives.
         */
        private int status = 0;
        /**
         * Data bytes of the message being assembled; count says how many are filled.
         */
        private final int[] data = new int[2];
        private int count = 0;

        @Override
        public void onSend(byte[] payload, int offset, int length, long timestamp) {
            // MIDI timestamps are System.nanoTime nanoseconds; zero is replaced by the current
            // time, and dividing by one million gives fractional milliseconds, so 5,000,000,000
            // becomes 5000.0.
            double at = (timestamp > 0 ? timestamp : System.nanoTime()) / 1_000_000d;
            for (int i = offset; i < offset + length; i += 1) {
                int value = payload[i] & 0xff;
                // Real-time bytes may appear anywhere and are ignored
                if (value >= 0xf8) continue;
                // A status byte starts a new message; system messages clear the running status
                if (value >= 0x80) { status = value < 0xf0 ? value : 0; count = 0; continue; }
                if (status == 0) continue;
                // count was reset by the status byte or the last complete message, so it stays
                // below the array size here.
                data[count++] = value;
                // Program change and channel pressure carry a single data byte
                int expected = (status & 0xf0) == 0xc0 || (status & 0xf0) == 0xd0 ? 1 : 2;
                // After a full message count returns to 0 but status is kept, so following data
                // bytes reuse it: 0x93 0x3C 0x64 then 0x3E 0x00 gives noteOn channel 3 note 60
                // velocity 100, then noteOff channel 3 note 62.
                if (count != expected) continue;
                count = 0;
                int kind = status & 0xf0;
                // A note-on with velocity 0 falls through to the note-off branch below.
                if (kind == 0x90 && data[1] > 0) {
                    JSObject note = new JSObject();
                    note.put("timestamp", at);
                    note.put("channel", status & 0x0f);
                    note.put("note", data[0]);
                    note.put("velocity", data[1]);
                    notifyListeners("noteOn", note);
                } else if (kind == 0x80 || (kind == 0x90 && data[1] == 0)) {
                    JSObject note = new JSObject();
                    note.put("timestamp", at);
                    note.put("channel", status & 0x0f);
                    note.put("note", data[0]);
                    notifyListeners("noteOff", note);
                } else if (kind == 0xb0) {
                    JSObject control = new JSObject();
                    control.put("timestamp", at);
                    control.put("channel", status & 0x0f);
                    control.put("controller", data[0]);
                    control.put("value", data[1]);
                    notifyListeners("controlChange", control);
                }
            }
        }
    }
}
