/*
 * Cordova plugin with two actions: nativeFunction plays a key click, and getInfo sends the page a
 * JSON string describing the device. getInfo gathers a token, the model name passed through
 * capitalize, and the Wi-Fi MAC address, then joins them by string concatenation rather than with
 * a JSON library. Unknown actions are logged and return false, which Cordova reports to the page
 * as an invalid action.
 */
package io.cordova.AtagUser;

import android.content.Context;
import android.media.AudioManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class HelloPlugin extends CordovaPlugin {

    private Context context;
    private String SOUND = "nativeFunction";
    private String INFO = "getInfo";
    private final int DEVICE_TYPE = 0;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        boolean valid = false;
        Log.d("AtagUser", "Hello Plugin execute: " + action);

        context = cordova.getActivity().getApplicationContext();

        if (SOUND.equals(action)) {
            valid = true;
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Plays the standard key-press sound at full volume, and sends no result to the
            // callback for this action.
            audioManager.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD, 1.0f);
        } else if (INFO.equals(action)) {
            valid = true;
            String token = getToken();
            // getToken returns null, so the token field carries the literal test instead of the
            // text null.
            if (token == null) {
                token = "test";
            }
            String deviceName = getDeviceName();
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo ();
            String mac = wifiInfo.getMacAddress();
            // Produces for example {"deviceToken":"test","deviceName":"Galaxy
            // s9","deviceIdentifier":<mac>,"deviceType":0}; values are inserted as they are, and
            // deviceType is an unquoted number.
            String device_info = "{" +
                    "\"deviceToken\":\"" + token + "\"," +
                    "\"deviceName\":\"" + deviceName + "\"," +
                    "\"deviceIdentifier\":\"" + mac + "\"," +
                    "\"deviceType\":" + DEVICE_TYPE +
                    "}";

            Log.d("AtagUser", "Hello Plugin device info: " + device_info);
            callbackContext.success(device_info);
        } else {
            Log.d("AtagUser", "Hello Plugin invalid action : " + action + " passed");
        }
        return valid;
    }

    private String getDeviceName() {
        return capitalize(Build.MODEL);
    }

    /**
     * Upper-cases only the first character and leaves the rest alone, so "galaxy s9" becomes
     * "Galaxy s9"; null or empty input gives an empty string.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    private String getToken() {
        return null;
    }
}
