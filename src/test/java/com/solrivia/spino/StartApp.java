package com.solrivia.spino;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;

import com.getcapacitor.Bridge;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command of README: Robolectric takes MainActivity through create, start and resume and
 * this prints what started. With -Dspino.review=storage-check it starts a debuggable build with
 * that extra.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        String review = System.getProperty("spino.review", "");
        if (!review.isEmpty()) {
            RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
            intent.putExtra("spinoReview", review);
        }
        Bridge bridge = Page.start(intent).activity.getBridge();
        Field plugins = Bridge.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        System.out.println("Plugins: " + new TreeSet<>(((Map<?, ?>) plugins.get(bridge)).keySet()));
        System.out.println("Loads: " + shadowOf(bridge.getWebView()).getLastLoadedUrl());
    }
}
