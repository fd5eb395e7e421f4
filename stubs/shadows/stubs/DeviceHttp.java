package stubs;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.Arrays;

import sun.misc.Unsafe;

/**
 * Stand-in for the device's HTTP stack in one respect: Android's HttpURLConnection sends PATCH,
 * which the JVM's refuses, so this adds PATCH to the methods the JVM's accepts.
 */
public final class DeviceHttp {
    private DeviceHttp() {}

    public static synchronized void allowPatch() throws Exception {
        Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Unsafe unsafe = (Unsafe) theUnsafe.get(null);
        Field methods = HttpURLConnection.class.getDeclaredField("methods");
        unsafe.ensureClassInitialized(HttpURLConnection.class);
        Object base = unsafe.staticFieldBase(methods);
        long offset = unsafe.staticFieldOffset(methods);
        String[] known = (String[]) unsafe.getObject(base, offset);
        if (Arrays.asList(known).contains("PATCH")) return;
        String[] more = Arrays.copyOf(known, known.length + 1);
        more[known.length] = "PATCH";
        unsafe.putObject(base, offset, more);
    }
}
