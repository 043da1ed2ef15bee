/*
 * Scans the local network for devices answering on UDP port 11000 and reports them to the page.
 * The searchOnes action runs on a new thread: checkSwitcher asks UdpSwitcher, which binds the same
 * port, to stop through the shared preference stopListening, and waits for its busyListening flag
 * to clear; only then does startListening bind the port. Replies are gathered in devices until a
 * 30-second window ends, then the stop flag is cleared and the list is returned as JSON.
 */
package io.cordova.AtagUser;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class UdpReceive extends CordovaPlugin {
    private static final int PORT = 11000;
    private static final int TIMEOUT_MS = 30000;
    private static final int TIMEOUT_CHECK_SWITCHER_MS = 6000;
    private static final String PROPERTY_SES_LISTEN = "busyListening";
    private static final String PROPERTY_SES_STOP = "stopListening";
    private Context context;
    private String LISTEN = "searchOnes";
    private int retries = 1;
    /**
     * Each entry is the reply text plus a space and the sender's address.
     */
    private List<String> devices = new ArrayList<String>();

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) {
        boolean valid = false;
        Log.d("AtagUser", "UDP Receive execute: " + action);

        context = cordova.getActivity().getApplicationContext();

        if (LISTEN.equals(action)) {
            valid = true;
            new Thread(new Runnable() {
                public void run() {
                    long now = System.currentTimeMillis();
                    // now is taken once, so the switcher wait and the receive window share one
                    // 30-second budget: a 10-second wait leaves 20 seconds to receive.
                    if (checkSwitcher(now)) {
                        Log.d("AtagUser", "UDP Receive timeout cannot listen: UDP Switcher busy listening");
                        // Fails with busyListening when the switcher still holds the port after
                        // the wait.
                        callbackContext.error(PROPERTY_SES_LISTEN);
                    } else {
                        try {
                            // The first argument selects the mode; skip_login_search_ones also
                            // pushes repeated devices into the page.
                            startListening(callbackContext, data.getString(0), now);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();

        } else {
            Log.d("AtagUser", "UDP Receive invalid action : " + action + " passed");
        }
        return valid;
    }

    private boolean checkSwitcher(long now) {
        SharedPreferences mySharedPreferences = context.getSharedPreferences("UdpSwitcher", Context.MODE_PRIVATE);
        Boolean listen = mySharedPreferences.getBoolean(PROPERTY_SES_LISTEN, false);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        // Setting stopListening asks UdpSwitcher to end its loop; it checks the flag after each
        // packet or receive timeout, then writes busyListening back as false.
        editor.putBoolean(PROPERTY_SES_STOP, true);
        editor.commit();
        // Polls without pause, rewriting the stop request each pass, until busyListening reads
        // false or 30 seconds pass; true means the switcher never let go.
        while (listen && System.currentTimeMillis() - now < TIMEOUT_MS) {
            Log.d("AtagUser", "UDP Receive cannot listen: UDP Switcher busy listening");
            listen = mySharedPreferences.getBoolean(PROPERTY_SES_LISTEN, false);
            editor.putBoolean(PROPERTY_SES_STOP, true);
            editor.commit();
        }
        return listen;
    }

    // Escapes a value for use inside a single-quoted JavaScript string
    private static String escapeJs(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslash inserted before a
        // quote is not itself doubled; a'b becomes a\'b.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    private void startListening(CallbackContext callbackContext, String action, long now) {
        Log.d("AtagUser", "UDP Receive listening");
        DatagramSocket socket = null;
        try {
            // Receive UDP scan response
            socket = new DatagramSocket(PORT);
            socket.setBroadcast(true);
            // The same 30-second value bounds each receive and the whole loop; a receive timeout
            // ends the scan instead of retrying.
            socket.setSoTimeout(TIMEOUT_MS);
            byte[] buffer = new byte[1024];
            while (retries > 0 && System.currentTimeMillis() - now < TIMEOUT_MS) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    String message = new String(packet.getData(), 0, packet.getLength());
                    Log.d("AtagUser", "UDP Receive received response " + message);
                    // For scan, the received message is in format of: [MODE] [DEVICE_ID] [DEVICE_MODE]
                    message = message + " " + packet.getAddress().getHostAddress();
                    String[] scan = message.split("\\s+");
                    // Only replies whose first word is ONE or SMART and which have at least three
                    // words of their own are kept.
                    if (scan.length >= 4 && (scan[0].equals("ONE") || scan[0].equals("SMART"))) {
                        if (devices.size() == 0) {
                            devices.add(message);
                        } else {
                            Boolean in = false;
                            for (int i = 0; i < devices.size(); i++) {
                                if (message.equals(devices.get(i))) {
                                    if (action.equals("skip_login_search_ones")) {
                                        // We're going to grab each device and set them into the currentDevice
                                        String setDevice = "$model('currentDevice').setAtField('deviceId','" + escapeJs(scan[1]) + "');";
                                        setDevice += "$model('currentDevice').setAtField('deviceMode','" + escapeJs(scan[2].replaceAll("[\\(\\)]","")) + "');";
                                        setDevice += "$model('currentDevice').setAtField('deviceIp','" + packet.getAddress().getHostAddress() + "');";
                                        setDevice += "$controller('deviceCommunicationHolder').switchToDeviceComm();";
                                        webView.sendJavascript(setDevice);
                                    }
                                    in = true;
                                }
                            }
                            if (!in) {
                                devices.add(message);
                            }
                        }
                    }
                } catch (SocketTimeoutException e) {
                    Log.d("AtagUser", "UDP Receive timed out");
                    break;
                }
            }
            socket.close();
            Log.d("AtagUser", "UDP Receive finished Listening");
            // Clear the stop request for the UDP Switcher
            SharedPreferences mySharedPreferences = context.getSharedPreferences("UdpSwitcher", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = mySharedPreferences.edit();
            // Clearing stopListening lets a later UdpSwitcher session run without stopping at
            // once.
            editor.putBoolean(PROPERTY_SES_STOP, false);
            editor.commit();
            if (devices.size() > 0) {
                // we form the list of unique devices found into a json object and return it
                String result = "{\"found_devices\":{";
                Boolean first = true;
                for (int i = 0; i < devices.size(); i++) {
                    if (!first) {
                        result += ",";
                    }
                    first = false;
                    String[] scan = devices.get(i).split("\\s+");
                    result += "\"";
                    result += scan[1];
                    result += "\":\"";
                    result += scan[3];
                    result += "\"";
                }
                result += "}}";
                Log.d("AtagUser", "UDP Receive result is: " + result);
                devices = new ArrayList<String>();
                callbackContext.success(result);
            } else {
                callbackContext.error("No devices found for pairing");
            }
        } catch (SocketException e) {
            // Each failure path also clears the stop request and reports no devices found.
            context.getSharedPreferences("UdpSwitcher", Context.MODE_PRIVATE).edit().putBoolean(PROPERTY_SES_STOP, false).commit();
            callbackContext.error("No devices found for pairing");
            e.printStackTrace();
        } catch (IOException e) {
            context.getSharedPreferences("UdpSwitcher", Context.MODE_PRIVATE).edit().putBoolean(PROPERTY_SES_STOP, false).commit();
            callbackContext.error("No devices found for pairing");
            e.printStackTrace();
        } finally {
            // An I/O error ends the scan too, so the port is freed on every path.
            if (socket != null) {
                socket.close();
            }
        }
    }
}
