/*
 * Holds the plugged-in, paired and callback state in static maps that the Resetter clears, and
 * publishes a null-proxy binder in place of the MIDI service.
 */
package stubs;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.midi.IMidiDeviceServer;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the device's MIDI service, which Robolectric lacks: install() publishes it, and the
 * run plugs in and removes virtual keyboards (USB, or Bluetooth under an address) whose output
 * ports send the bytes the run gives them. ShadowMidiDevice and ShadowMidiOutputPort are what it
 * hands out.
 */
@Implements(MidiManager.class)
public class ShadowMidiManager {
    private static final Map<Integer, Keyboard> plugged = new LinkedHashMap<>();
    private static final Map<String, Keyboard> bluetooth = new LinkedHashMap<>();
    private static final Map<MidiManager.DeviceCallback, Handler> callbacks = new LinkedHashMap<>();
    private static int ids = 1;

    /** A virtual keyboard; send writes bytes out of one of its output ports. */
    public static final class Keyboard {
        final MidiDeviceInfo info;
        final MidiReceiver[] receivers;

        Keyboard(String name, int outputs, int type) {
            Bundle properties = new Bundle();
            properties.putString(MidiDeviceInfo.PROPERTY_NAME, name);
            String[] names = new String[outputs];
            info = new MidiDeviceInfo(type, ids++, 0, outputs, new String[0], names, properties, false, 0);
            receivers = new MidiReceiver[outputs];
        }

        public void send(int port, int... values) throws IOException {
            byte[] bytes = new byte[values.length];
            for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
            receivers[port].send(bytes, 0, bytes.length, 0);
        }

        MidiDevice open() {
            MidiDevice device = ReflectionHelpers.callConstructor(MidiDevice.class,
                ClassParameter.from(MidiDeviceInfo.class, info), ClassParameter.from(IMidiDeviceServer.class, null),
                ClassParameter.from(IMidiManager.class, null), ClassParameter.from(IBinder.class, null), ClassParameter.from(IBinder.class, null));
            ((ShadowMidiDevice) Shadow.extract(device)).keyboard = this;
            return device;
        }
    }

    public static void install() {
        ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class, ReflectionHelpers.createNullProxy(IMidiManager.class));
    }

    public static Keyboard plugIn(String name, int outputs) {
        Keyboard keyboard = new Keyboard(name, outputs, MidiDeviceInfo.TYPE_USB);
        plugged.put(keyboard.info.getId(), keyboard);
        callbacks.forEach((callback, handler) -> handler.post(() -> callback.onDeviceAdded(keyboard.info)));
        return keyboard;
    }

    public static void remove(Keyboard keyboard) {
        plugged.remove(keyboard.info.getId());
        callbacks.forEach((callback, handler) -> handler.post(() -> callback.onDeviceRemoved(keyboard.info)));
    }

    /** A Bluetooth MIDI keyboard that answers at this address. */
    public static Keyboard pairBluetooth(String address, String name) {
        Keyboard keyboard = new Keyboard(name, 1, MidiDeviceInfo.TYPE_BLUETOOTH);
        bluetooth.put(address, keyboard);
        return keyboard;
    }

    @Resetter
    public static void reset() {
        plugged.clear();
        bluetooth.clear();
        callbacks.clear();
    }

    @Implementation
    protected void __constructor__(IMidiManager service) {}

    @Implementation
    protected MidiDeviceInfo[] getDevices() {
        List<MidiDeviceInfo> infos = new ArrayList<>();
        for (Keyboard keyboard : plugged.values()) infos.add(keyboard.info);
        return infos.toArray(new MidiDeviceInfo[0]);
    }

    @Implementation
    protected void registerDeviceCallback(MidiManager.DeviceCallback callback, Handler handler) {
        // The handler is stored as given, so a null one fails at the next plug-in's post, where
        // MidiManager accepts null and delivers on an unspecified thread.
        callbacks.put(callback, handler);
    }

    @Implementation
    protected void unregisterDeviceCallback(MidiManager.DeviceCallback callback) {
        callbacks.remove(callback);
    }

    @Implementation
    protected void openDevice(MidiDeviceInfo info, MidiManager.OnDeviceOpenedListener listener, Handler handler) {
        Keyboard keyboard = plugged.get(info.getId());
        // A null handler fails here too, where MidiManager accepts it.
        handler.post(() -> listener.onDeviceOpened(keyboard == null ? null : keyboard.open()));
    }

    @Implementation
    protected void openBluetoothDevice(BluetoothDevice device, MidiManager.OnDeviceOpenedListener listener, Handler handler) {
        Keyboard keyboard = bluetooth.get(device.getAddress());
        handler.post(() -> listener.onDeviceOpened(keyboard == null ? null : keyboard.open()));
    }

    /** A device handed out by the stand-in MIDI service. */
    @Implements(MidiDevice.class)
    public static class ShadowMidiDevice {
        Keyboard keyboard;

        @Implementation
        protected void __constructor__(MidiDeviceInfo info, IMidiDeviceServer server, IMidiManager manager, IBinder client, IBinder token) {}

        @Implementation
        protected MidiDeviceInfo getInfo() {
            return keyboard.info;
        }

        @Implementation
        protected MidiOutputPort openOutputPort(int index) {
            MidiOutputPort port = ReflectionHelpers.callConstructor(MidiOutputPort.class, ClassParameter.from(IMidiDeviceServer.class, null),
                ClassParameter.from(IBinder.class, null), ClassParameter.from(FileDescriptor.class, null), ClassParameter.from(int.class, index));
            ShadowMidiOutputPort shadow = Shadow.extract(port);
            shadow.keyboard = keyboard;
            shadow.index = index;
            return port;
        }

        @Implementation
        protected void close() {}
    }

    /** An output port of a virtual keyboard: the receiver connected to it gets what the keyboard sends. */
    @Implements(MidiOutputPort.class)
    public static class ShadowMidiOutputPort {
        Keyboard keyboard;
        int index;

        @Implementation
        protected void __constructor__(IMidiDeviceServer server, IBinder token, FileDescriptor descriptor, int port) {}

        @Implementation
        protected void onConnect(MidiReceiver receiver) {
            // Only one receiver per port is kept, and connecting another replaces it, where a
            // device's output port passes its data to every connected receiver.
            keyboard.receivers[index] = receiver;
        }

        @Implementation
        protected void onDisconnect(MidiReceiver receiver) {
            // The receiver is cleared whichever one is disconnected.
            keyboard.receivers[index] = null;
        }

        @Implementation
        protected void close() {}
    }
}
