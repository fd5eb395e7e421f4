package com.solrivia.spino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * startedPage asserts that each of these plugins is registered on the bridge.
     */
    private static final String[] PLUGINS = { "Midi", "Notebook", "MediaShare", "MediaTrim", "ScorePrinter",
        "CloudBackup", "DriveMedia", "DriveNotebook", "DriveBackupAccount", "DriveArchive" };

    @Test
    public void startRegistersThePluginsAndOffersBackToThePageFirst() {
        Page page = Page.start();
        MainActivity activity = page.activity;
        ShadowWebView web = startedPage(activity);

        activity.getOnBackPressedDispatcher().onBackPressed();
        // A back press runs a script that dispatches 'spino:back'; the callback's "true" means the
        // page handled it, so the activity stays open.
        assertTrue(web.getLastEvaluatedJavascript().contains("'spino:back'"));
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());

        activity.getOnBackPressedDispatcher().onBackPressed();
        // The answer "false" lets the back press fall through and finish the activity.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());

        // Tearing down and starting again checks that a second start registers the plugins and
        // loads the page again.
        page.controller.pause().stop().destroy();
        startedPage(Page.start().activity);
    }

    private static ShadowWebView startedPage(MainActivity activity) {
        for (String plugin : PLUGINS) assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
        ShadowWebView web = shadowOf(activity.getBridge().getWebView());
        assertEquals("https://localhost", web.getLastLoadedUrl());
        return web;
    }

    @Test
    public void onlyADebuggableBuildTakesTheStorageCheckStart() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("spinoReview", "storage-check");
        // Without FLAG_DEBUGGABLE the extra is ignored and the normal start URL loads.
        assertEquals("https://localhost", shadowOf(Page.start(intent).activity.getBridge().getWebView()).getLastLoadedUrl());
    }

    @Test
    public void debuggableStorageCheckStartsAtTheLicensePage() throws Exception {
        // Setting the flag on the shared application info makes the build look debuggable to the
        // activity started next.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("spinoReview", "storage-check");
        MainActivity activity = Page.start(intent).activity;
        assertEquals("https://localhost/licenses/webm-duration-mit.txt",
            shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        // The license asset the page points to exists and contains the MIT text.
        assertTrue(new String(activity.getAssets().open("public/licenses/webm-duration-mit.txt").readAllBytes()).contains("MIT"));
    }
}
