/*
 * Listens on UDP port 11000 and streams each device reply to the page through a callback kept
 * open, until told to stop. The listen action starts startListening on a new thread and records
 * busyListening as true in shared preferences; close, or the stopListening flag that UdpReceive
 * sets, ends the loop, after which busyListening is written back. The static volatile flags listen
 * and closing are shared by every instance and thread, and they coordinate a new listen with a
 * session still winding down.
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

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class UdpSwitcher extends CordovaPlugin {
    private static final int PORT = 11000;
    private static final int TIMEOUT_MS = 25000;
    private static final String PROPERTY_SES_LISTEN = "busyListening";
    private static final String PROPERTY_SES_STOP = "stopListening";
    private static volatile boolean listen = false;
    private static volatile boolean closing = false;
    private Context context;
    private String LISTEN = "listen";
    private String CLOSE = "close";
    /**
     * Counts consecutive receive timeouts; a valid reply resets it.
     */
    private int counter = 0;
    DatagramSocket socket;

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) {
        boolean valid = false;
        Log.d("AtagUser", "UDP Switch execute: " + action);

        context = cordova.getActivity().getApplicationContext();

        if (LISTEN.equals(action)) {
            valid = true;
            new Thread(new Runnable() {
                public void run() {
                        // While a close is pending, a new session spins until the old one finishes
                        // and clears closing, so it does not bind the port while the old socket
                        // still holds it.
                        if (closing) {
                            listen = false;
                        }
                        while (closing) {
                            // do nothing
                        }
                        listen = true;
                        // update busy listen property in switcher session
                        SharedPreferences mySharedPreferences = context.getSharedPreferences("UdpSwitcher", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = mySharedPreferences.edit();
                        // busyListening being true is what makes UdpReceive.checkSwitcher wait.
                        editor.putBoolean(PROPERTY_SES_LISTEN, listen);
                        editor.commit();
                        // start listening
                        startListening(callbackContext);
                }
            }).start();

        } else if (CLOSE.equals(action)) {
            valid = true;
            // Close only flags the running loop; the loop sees it when its current receive
            // returns, by packet or after up to 25 seconds.
            if (listen) {
                closing = true;
                Log.d("AtagUser", "UDP Switcher closing");
                listen = false;
                counter = 0;
            }
        } else {
            Log.d("AtagUser", "UDP Switcher invalid action : " + action + " passed");
        }
        return valid;
    }

    private void startListening(CallbackContext callbackContext) {
        Log.d("AtagUser", "UDP Switcher listening");
        try {
            socket = new DatagramSocket(PORT);
            socket.setBroadcast(true);
            socket.setSoTimeout(TIMEOUT_MS);
            byte[] buffer = new byte[1024];
            // switcher session holding the stop listen request
            SharedPreferences mySharedPreferences = context.getSharedPreferences("UdpSwitcher", Context.MODE_PRIVATE);
            while (listen) {
                try {
                    // The outer loop resumes receiving after a timeout; the inner one stops once
                    // listen turns false.
                    while (listen) {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        socket.receive(packet);
                        // A packet arriving during a close is dropped unread.
                        if (closing) {
                            listen = false;
                        } else {
                            String message = new String(packet.getData(), 0, packet.getLength());
                            Log.d("AtagUser", "UDP Switcher received response " + message);
                            String[] scan = message.split("\\s+");
                            if (scan.length >= 3) {
                                PluginResult result = new PluginResult(PluginResult.Status.OK, scan[1] + " " + packet.getAddress().getHostAddress() + " " + scan[2].replaceAll("[\\(\\)]","") );
                                result.setKeepCallback(true);
                                callbackContext.sendPluginResult(result);
                                counter = 0;
                            } else {
                                Log.d("AtagUser", "UDP Switcher ignored response " + message);
                            }
                            // The stop request from UdpReceive is checked after each packet and
                            // after each timeout.
                            if (mySharedPreferences.getBoolean(PROPERTY_SES_STOP, false)) {
                                listen = false;
                            }
                        }
                    }
                } catch (SocketTimeoutException e) {
                    Log.d("AtagUser", "UDP Switcher timed out");
                    counter++;
                    // Only the second consecutive 25-second timeout, about 50 seconds without a
                    // valid reply, sends Timeout!; later timeouts do not repeat it and listening
                    // continues.
                    if (counter == 2) {
                        PluginResult result = new PluginResult(PluginResult.Status.ERROR, "Timeout!");
                        result.setKeepCallback(true);
                        callbackContext.sendPluginResult(result);
                    }
                    if (mySharedPreferences.getBoolean(PROPERTY_SES_STOP, false)) {
                        listen = false;
                    }
                }
            }
            socket.close();
            // Clearing closing releases any listen thread spinning at the start.
            closing = false;
            SharedPreferences.Editor editor = mySharedPreferences.edit();
            // Writes the current value of listen as busyListening; once it reads false, a waiting
            // UdpReceive can bind the port.
            editor.putBoolean(PROPERTY_SES_LISTEN, listen);
            editor.commit();
            counter = 0;
            Log.d("AtagUser", "UDP Switcher finished listening");
        } catch (SocketException e) {
            e.printStackTrace();
            stopAfterError(callbackContext, e);
        } catch (IOException e) {
            e.printStackTrace();
            stopAfterError(callbackContext, e);
        }
    }

    // A failed bind or receive ends the session as a close does, and the page is told.
    private void stopAfterError(CallbackContext callbackContext, IOException e) {
        if (socket != null) {
            socket.close();
        }
        listen = false;
        closing = false;
        // Also clears busyListening, so UdpReceive does not wait on a session that has ended.
        context.getSharedPreferences("UdpSwitcher", Context.MODE_PRIVATE).edit().putBoolean(PROPERTY_SES_LISTEN, false).commit();
        callbackContext.error(e.getMessage());
    }

    /**
     * Static, so other code can read the shared listen flag without an instance.
     */
    public static Boolean getListen() {
        return listen;
    }

}
