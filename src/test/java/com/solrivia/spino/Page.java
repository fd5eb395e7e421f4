package com.solrivia.spino;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import stubs.StubServer;

/**
 * The web page's side of the bridge: it starts MainActivity as Android does and calls the plugins
 * through the bridge that MainActivity built, collecting their answers and events.
 */
final class Page extends MessageHandler {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    private final Map<String, List<JSObject>> answers = new ConcurrentHashMap<>();
    private int calls;

    private Page(ActivityController<MainActivity> controller) {
        super(controller.get().getBridge(), controller.get().getBridge().getWebView(), null);
        this.controller = controller;
        activity = controller.get();
    }

    static Page start() {
        return start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** The device's WebView is a current one, as Capacitor asks. */
    static Page start(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return new Page(Robolectric.buildActivity(MainActivity.class, intent).setup());
    }

    /** Starts with Wi-Fi and the stand-in server of the sites that the app reaches. */
    static Page online() throws Exception {
        StubServer.start();
        StubServer.delayPerChunkMs = 0;
        NotebookPluginTest.network(NetworkCapabilities.TRANSPORT_WIFI, true);
        return start();
    }

    /** Answers the picker or dialog that a plugin opened with the document given (null cancels); returns its request. */
    Intent pick(Uri chosen, int flags) {
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, chosen == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
            chosen == null ? null : new Intent().setData(chosen).addFlags(flags));
        return request;
    }

    /** Calls a plugin method as the page does; the answer is the resolved data or {error: {...}}. */
    Reply call(String plugin, String method, JSObject options) {
        String id = "call" + (++calls);
        answers.put(id, new CopyOnWriteArrayList<>());
        activity.getBridge().callPluginMethod(plugin, method, new PluginCall(this, plugin, id, method, options));
        return new Reply(answers.get(id));
    }

    /** The events of one name that a plugin sends from now on. */
    List<JSObject> listen(String plugin, String event) {
        return call(plugin, "addListener", new JSObject().put("eventName", event)).all;
    }

    @Override
    public void sendResponseMessage(PluginCall call, PluginResult success, PluginResult error) {
        List<JSObject> list = answers.get(call.getCallbackId());
        JSObject answer = new JSObject();
        try {
            answer = error != null ? new JSObject().put("error", new JSObject(error.toString()))
                : success != null ? new JSObject(success.toString()) : answer;
        } catch (Exception ignored) {}
        if (list != null) list.add(answer);
    }

    /** Runs the main looper, letting the device's clock pass as time does, until the condition holds (20 s at most). */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static final class Reply {
        final List<JSObject> all;

        Reply(List<JSObject> all) {
            this.all = all;
        }

        JSObject get() {
            await(() -> !all.isEmpty());
            return all.get(0);
        }

        String error() {
            JSObject error = get().getJSObject("error");
            return error == null ? null : error.getString("code", error.getString("message"));
        }
    }
}
