/*
 * Hosts the Cordova web view for the app: on creation it loads the configured start page, and two
 * public methods switch the window into or out of full-screen mode.
 */
package io.cordova.AtagUser;

import android.os.Bundle;
import android.view.WindowManager;

import org.apache.cordova.CordovaActivity;

public class AtagUser extends CordovaActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        loadUrl(launchUrl);
    }

    public void setFullscreen() {
    	// Window flags must be changed on the UI thread, so both toggles post their work there and
    	// clear the opposing flag before setting their own.
    	runOnUiThread(new Runnable() {
         @Override
         public void run() {
	        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }});
	}

    public void removeFullscreen() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            }});
    }
}
