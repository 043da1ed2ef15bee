/*
 * Drives the launched app through Robolectric: each test builds a fresh App, which starts the
 * launcher activity and finishes its page load, then checks it directly, through a plugin's
 * execute, or through the JavaScript bridge. Plugin results are read from App.Results with
 * next(0), which does not wait, so each of these assertions needs the plugin to send its result
 * within execute.
 */
package io.cordova.AtagUser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.WindowManager;

import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class AtagUserTest {
    /**
     * Each name must resolve to a plugin whose class is the activity's package plus the name, e.g.
     * "io.cordova.AtagUser.GetSSID".
     */
    private static final String[] SERVICES = {"GetSSID", "HelloPlugin", "ScreenOrientation", "UdpReceive", "UdpSwitcher"};

    @Test
    public void startLoadsLaunchPageAndRegistersPlugins() throws Exception {
        App app = new App();
        String page = shadowOf(app.webView).getLastLoadedUrl();
        // The printed page and plugin list only help diagnose a failure; no assertion depends on
        // them.
        System.out.println("Loaded page: " + page);
        assertEquals("https://localhost/index.html", page);
        for (PluginEntry entry : app.cordova.getPluginManager().getPluginEntries()) {
            System.out.println("Registered plugin: " + entry.service + " -> " + entry.pluginClass);
        }
        for (String service : SERVICES) {
            assertEquals(AtagUser.class.getPackage().getName() + "." + service,
                    app.cordova.getPluginManager().getPlugin(service).getClass().getName());
        }
    }

    @Test
    public void fullscreenTogglesWindowFlags() throws Exception {
        App app = new App();
        app.activity.setFullscreen();
        // Set, remove and set again shows that each call also clears the opposite flag and that
        // toggling can repeat.
        assertFlags(app, WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        app.activity.removeFullscreen();
        assertFlags(app, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        app.activity.setFullscreen();
        assertFlags(app, WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    /**
     * Masking with set must give set back, so every bit in set is on; masking with cleared must
     * give 0, so none of its bits are on.
     */
    private static void assertFlags(App app, int set, int cleared) {
        int flags = app.activity.getWindow().getAttributes().flags;
        assertEquals(set, flags & set);
        assertEquals(0, flags & cleared);
    }

    @Test
    public void getSsidStripsQuotesAndRejectsOtherActions() throws Exception {
        App app = new App();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        // The shadow reports the SSID wrapped in quotes, so the plain "HomeNet" checked below
        // shows that the plugin strips them.
        assertEquals("\"HomeNet\"", info.getSSID());
        shadowOf((WifiManager) app.activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        App.Results results = new App.Results();
        assertTrue(app.exec("GetSSID", "ssid", "[]", results));
        assertEquals("HomeNet", results.next(0).getStrMessage());

        // Through the bridge the call passes Cordova's plugin manager, which turns a declined
        // action into an error queued for callback GetSSID1; the returned messages hold it.
        int secret = app.bridgeSecret();
        assertTrue(app.bridge().exec(secret, "GetSSID", "bssid", "GetSSID1", "[]").contains("GetSSID1 sInvalid action"));
    }

    @Test
    public void helloPluginReportsDeviceInfoAndPlaysSoundWithoutResult() throws Exception {
        App app = new App();
        // The model is given in lower case; the expected "Pixel 7" shows that the plugin
        // capitalises its first letter.
        ShadowBuild.setModel("pixel 7");
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("02:11:22:33:44:55");
        shadowOf((WifiManager) app.activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        App.Results results = new App.Results();
        assertTrue(app.exec("HelloPlugin", "getInfo", "[]", results));
        PluginResult result = results.next(0);
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        JSONObject device = new JSONObject(result.getStrMessage());
        assertEquals("test", device.getString("deviceToken"));
        assertEquals("Pixel 7", device.getString("deviceName"));
        assertEquals("02:11:22:33:44:55", device.getString("deviceIdentifier"));
        // get returns the stored object, so this passes only if deviceType is held as the Integer
        // 0, not as a string or a long.
        assertEquals(0, device.get("deviceType"));

        // nativeFunction is accepted and "other" declined; the empty queue afterwards shows that
        // neither call sent a result.
        assertTrue(app.exec("HelloPlugin", "nativeFunction", "[]", results));
        assertFalse(app.exec("HelloPlugin", "other", "[]", results));
        assertNull(results.next(0));
    }

    @Test
    public void screenOrientationAcceptsAnyAction() throws Exception {
        App app = new App();
        App.Results results = new App.Results();
        // Any action name is accepted, and no result is sent back.
        assertTrue(app.exec("ScreenOrientation", "anything", "[]", results));
        assertNull(results.next(0));
    }
}
