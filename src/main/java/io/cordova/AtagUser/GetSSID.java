/*
 * Cordova plugin that answers the action ssid with the name of the Wi-Fi network the device is
 * connected to, sent as a success string; any other action is logged and refused.
 */
package io.cordova.AtagUser;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class GetSSID extends CordovaPlugin {

    private Context context;
    private String SSID = "ssid";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        boolean valid = false;
        Log.d("AtagUser", "Get SSID execute: " + action);

        context = cordova.getActivity().getApplicationContext();

        if (SSID.equals(action)) {
            valid = true;
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo ();
            // Android wraps a UTF-8 SSID in double quotes; removing every quote turns "Home" into
            // Home.
            String name = wifiInfo.getSSID().replace("\"", "");
            Log.d("AtagUser", "Get SSID: " + name);
            callbackContext.success(name);
        } else {
            Log.d("AtagUser", "Get SSID invalid action: " + action + " passed");
        }
        return valid;
    }
}
