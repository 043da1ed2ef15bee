package io.cordova.AtagUser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** AtagUser started from its launcher intent, with its page loaded, as the tests reach it. */
final class App {
    final AtagUser activity;
    final SystemWebView webView;
    final CordovaWebView cordova;

    App() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        activity = (AtagUser) Robolectric.buildActivity(launcher, launch).setup().get();
        webView = (SystemWebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        cordova = webView.getCordovaWebView();
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
    }

    /** Calls a plugin as the page's cordova.exec reaches it through Cordova's plugin manager. */
    boolean exec(String service, String action, String rawArgs, Results results) throws JSONException {
        return cordova.getPluginManager().getPlugin(service).execute(action, rawArgs, results);
    }

    /** The page's start of the bridge: its prompt "gap_init:0" answers with the bridge secret. */
    int bridgeSecret() {
        JsPromptResult prompt = new JsPromptResult(result -> {});
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, shadowOf(webView).getLastLoadedUrl(), "", "gap_init:0", prompt);
        return Integer.parseInt(prompt.getStringResult());
    }

    /** The interface that Cordova exposes to the page's JavaScript. */
    ExposedJsApi bridge() {
        return (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
    }

    static SharedPreferences switcherPreferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("UdpSwitcher", Context.MODE_PRIVATE);
    }

    /** A callback that keeps every result a plugin sends. */
    static final class Results extends CallbackContext {
        final BlockingQueue<PluginResult> sent = new LinkedBlockingQueue<>();

        Results() {
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            sent.add(result);
        }

        PluginResult next(long seconds) throws InterruptedException {
            return sent.poll(seconds, TimeUnit.SECONDS);
        }
    }
}
