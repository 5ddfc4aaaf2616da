/*
 * Stores the application context in Configs, asks for fine and coarse location, loads the launch
 * page, and on every resume rewrites the two permission flags in Configs from the current grants,
 * so a grant or denial made while paused is seen on return.
 */
package com.velrevo.taxiclient;

import android.content.pm.PackageManager;
import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's start: shares the context and the location permissions with LocationPlug and loads
 * the web page.
 */
public class MainActivity extends CordovaActivity {

	private static final String FINE = android.Manifest.permission.ACCESS_FINE_LOCATION;
	private static final String COARSE = android.Manifest.permission.ACCESS_COARSE_LOCATION;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Configs.context = getApplicationContext();
		// The request's result is not read here; the flags change only in onResume.
		requestPermissions(new String[] {FINE, COARSE}, 0);
		loadUrl(launchUrl);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Configs.permisiuneGPS = checkSelfPermission(FINE) == PackageManager.PERMISSION_GRANTED;
		Configs.permisiuneWifi = checkSelfPermission(COARSE) == PackageManager.PERMISSION_GRANTED;
	}
}
