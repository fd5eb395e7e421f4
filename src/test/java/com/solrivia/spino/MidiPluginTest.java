/*
 * Tests the Midi plugin against a stubbed MIDI manager and Robolectric's Bluetooth shadows.
 * Keyboards plugged in through ShadowMidiManager are opened by openAll and tracked through
 * devicesChanged events, and their bytes are parsed into noteOn, noteOff and controlChange events.
 * Bluetooth scans must filter on the MIDI service UUID, report only matching devices and stop
 * after the requested seconds, and found devices are then connected by address. Each test installs
 * the stub manager first, then starts a Page and subscribes with listen before triggering the
 * events it checks. Failures are compared by the reply's error message.
 */
package com.solrivia.spino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Looper;
import android.os.ParcelUuid;

import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowServiceManager;

import stubs.ShadowMidiManager;

@RunWith(RobolectricTestRunner.class)
public class MidiPluginTest {
    /**
     * The service UUID that the scan filter must carry and that the keyboard's advertisement
     * lists.
     */
    private static final UUID MIDI = UUID.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700");

    @Before
    public void device() {
        ShadowMidiManager.install();
    }

    private static String events(List<JSObject> list) {
        StringBuilder text = new StringBuilder();
        for (JSObject event : list) {
            // Timestamps vary from run to run, so they are removed in place and the rest of the
            // JSON is compared as text.
            event.remove("timestamp");
            text.append(event).append(' ');
        }
        return text.toString().trim();
    }

    @Test
    public void keyboardsAreOpenedFollowedAndTheirBytesParsed() throws Exception {
        ShadowMidiManager.Keyboard stage = ShadowMidiManager.plugIn("Stage 88", 1);
        // The device plugged in with 0 never shows up in the opened list below, only "Stage 88"
        // does.
        ShadowMidiManager.plugIn("Thru box", 0);
        Page page = Page.start();
        // Listeners are added before openAll so that no event sent during opening is missed.
        List<JSObject> changes = page.listen("Midi", "devicesChanged");
        List<JSObject> on = page.listen("Midi", "noteOn");
        List<JSObject> off = page.listen("Midi", "noteOff");
        List<JSObject> control = page.listen("Midi", "controlChange");
        page.call("Midi", "openAll", new JSObject()).get();
        Page.await(() -> changes.toString().contains("[\"Stage 88\"]"));
        // A second openAll returns the same single device rather than adding a duplicate.
        assertEquals("[\"Stage 88\"]", page.call("Midi", "openAll", new JSObject()).get().getJSONArray("devices").toString());

        ShadowMidiManager.Keyboard pad = ShadowMidiManager.plugIn("Pad", 1);
        // A keyboard plugged in later is picked up and added to the list without another openAll.
        Page.await(() -> changes.toString().contains("[\"Stage 88\",\"Pad\"]"));
        ShadowMidiManager.remove(pad);
        // Removal is checked on the latest event only, because earlier events still list "Pad".
        Page.await(() -> changes.get(changes.size() - 1).toString().equals("{\"devices\":[\"Stage 88\"]}"));

        // Traced: 0x90 60 100 is note on, channel 0; 62 0 reuses that status with velocity 0 and
        // counts as note off; 0xF8 is a real-time byte that must not break the running status;
        // 0x81 61 0 is note off on channel 1; 0xB0 64 127 is a control change; 0xC0 5 and then 7
        // are program changes, which produce no event; 0x90 64 90 is note on.
        stage.send(0, 0x90, 60, 100, 62, 0, 0xF8, 0x81, 61, 0, 0xB0, 64, 127, 0xC0, 5, 7, 0x90, 64, 90);
        assertEquals("{\"channel\":0,\"note\":60,\"velocity\":100} {\"channel\":0,\"note\":64,\"velocity\":90}", events(on));
        assertEquals("{\"channel\":0,\"note\":62} {\"channel\":1,\"note\":61}", events(off));
        assertEquals("{\"channel\":0,\"controller\":64,\"value\":127}", events(control));
    }

    @Test
    public void withoutAMidiServiceOpeningIsRefused() {
        ShadowServiceManager.setServiceAvailability(Context.MIDI_SERVICE, false);
        // With the MIDI system service unavailable, openAll is rejected with this message.
        assertEquals("MIDI is not supported on this device", Page.start().call("Midi", "openAll", new JSObject()).error());
    }

    private static byte[] advertisement(String name, UUID service) {
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        // Bluetooth advertisements store the UUID little-endian, so the low 64 bits are written
        // first.
        uuid.putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The first AD structure is 17 bytes long (a type byte plus the 16-byte UUID), with type
        // 0x07 for a complete list of 128-bit service UUIDs.
        bytes.write(17);
        bytes.write(0x07);
        bytes.writeBytes(uuid.array());
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        // The name structure's length counts its type byte 0x09 (complete local name) plus the
        // UTF-8 bytes of the name.
        bytes.write(text.length + 1);
        bytes.write(0x09);
        bytes.writeBytes(text);
        return bytes.toByteArray();
    }

    @Test
    public void bluetoothKeyboardsAreFoundByTheMidiServiceAndConnected() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Both permissions are granted up front, so scanBluetooth proceeds without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT");
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        scanner.addScanResult(new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(advertisement("Piano BT", MIDI)), -40, 0));
        // The second device advertises a random service, so it must not be reported.
        scanner.addScanResult(new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:66"), ScanRecord.parseFromBytes(advertisement("Speaker", UUID.randomUUID())), -40, 0));
        Page page = Page.start();
        List<JSObject> found = page.listen("Midi", "bleDevice");
        page.call("Midi", "scanBluetooth", new JSObject().put("seconds", 5)).get();
        // The plugin's first active scan must filter on the MIDI service UUID.
        assertEquals(new ParcelUuid(MIDI), scanner.getActiveScans().get(0).scanFilters().get(0).getServiceUuid());
        Page.await(() -> !found.isEmpty());
        assertEquals(1, found.size());
        assertEquals("{\"address\":\"00:11:22:33:44:55\",\"name\":\"Piano BT\"}", found.get(0).toString());
        // Advancing the main looper by the requested 5 seconds must end the scan and leave no
        // callbacks registered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(scanner.getScanCallbacks().isEmpty());

        ShadowMidiManager.pairBluetooth("00:11:22:33:44:55", "Piano BT");
        assertEquals("[\"Piano BT\"]", page.call("Midi", "connectBluetooth", new JSObject().put("address", "00:11:22:33:44:55")).get().getJSONArray("devices").toString());
        // An address that was never paired is refused with the address in the message.
        assertEquals("Could not open 66:11:22:33:44:55", page.call("Midi", "connectBluetooth", new JSObject().put("address", "66:11:22:33:44:55")).error());

        shadowOf(adapter).setEnabled(false);
        // Once the adapter is disabled, a scan is refused before it starts.
        assertEquals("Bluetooth is off", page.call("Midi", "scanBluetooth", new JSObject()).error());
    }

    @Test
    public void aRefusedBluetoothPermissionRefusesTheScan() {
        Page page = Page.start();
        Page.Reply reply = page.call("Midi", "scanBluetooth", new JSObject());
        Page.await(() -> shadowOf(page.activity).getLastRequestedPermission() != null);
        // The result codes of -1 are PERMISSION_DENIED for both requested permissions.
        page.activity.onRequestPermissionsResult(shadowOf(page.activity).getLastRequestedPermission().requestCode,
            new String[] { "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT" }, new int[] { -1, -1 });
        assertEquals("Bluetooth permission denied", reply.error());
    }
}
