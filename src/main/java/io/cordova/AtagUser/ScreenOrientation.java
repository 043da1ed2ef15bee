/*
 * Cordova plugin that accepts every action, does nothing with it and sends no result.
 */
package io.cordova.AtagUser;

import android.content.Context;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class ScreenOrientation extends CordovaPlugin {

    private Context context;
    private String SCREEN = "screenorientationFunction";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        return true;
    }
}
