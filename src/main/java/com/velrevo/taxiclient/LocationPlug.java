/*
 * Cordova plugin that gives the web layer device location. execute maps five action strings to
 * private methods, runs each on the UI thread, and each method replies with an OK result holding a
 * pipe-delimited or status string. initListener registers a GeoUpdateHandler that stores each fix
 * in static Configs fields, and nativgps later reads those fields back, so it reports whatever was
 * stored last. Listener state is shared through locmanag, geoUpdateHandler and
 * Configs.IHaveListener, and onDestroy unregisters the listener.
 */
package com.velrevo.taxiclient;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class LocationPlug extends CordovaPlugin {

	/**
	 * Assigned in initListener and used by both removal methods to unregister the handler.
	 */
	protected LocationManager locmanag;
	/**
	 * Handler currently subscribed to updates; removeListener sets it to null, removeMyListener
	 * does not.
	 */
	protected GeoUpdateHandler geoUpdateHandler;
	
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) { 
		super.initialize(cordova, webView); 
		
	}

	@Override
	public void onPause(boolean multitasking) {

	}

	@Override
	public void onResume(boolean multitasking) {
		
	}
	
	@Override
	public void onDestroy() {
		removeMyListener();
	}
	
	
	/**
	 * Known actions return true at once while the work is queued on the UI thread; any other
	 * action returns false, which Cordova reports as an invalid action. Every handler gets "all"
	 * as its unused first argument.
	 */
	@Override
	public boolean execute(String action, JSONArray args,
		final CallbackContext callbackContext) throws JSONException {
		
		if (action.equals("checkloc")){
			cordova.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					checkLocationSources("all", callbackContext);
				}
			});
			return true;
		}
		
		if (action.equals("lastloc")){
			cordova.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					getlastLocation("all", callbackContext);
				}
			});
			return true;
		}
		
		if (action.equals("initListener")){
			cordova.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					initListener("all", callbackContext);
				}
			});
			return true;
		}

		if (action.equals("removeListener")){
			cordova.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					removeListener("all", callbackContext);
				}
			});
			return true;
		}
		
		if (action.equals("nativgps")){
			cordova.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					nativGPS("all", callbackContext);
				}
			});
			return true;
		}
		
		return false;
		
	}
	
	public class GeoUpdateHandler implements LocationListener {
	     @Override
	     public void onLocationChanged(Location location) {	 
	    	 // Each fix overwrites the three shared values that nativGPS later sends.
	    	 Configs.gLat = location.getLatitude();
	    	 Configs.gLon = location.getLongitude();
	    	 Configs.gAcc = location.getAccuracy();
	    	 }

	     @Override
	     public void onProviderDisabled(String provider) { } 

	     @Override
	     public void onProviderEnabled(String provider) { }

	     @Override
	     public void onStatusChanged(String provider, int status, Bundle extras) { } 
	}	
	
	
	// Reports "gps|network", each 1 if the provider is enabled, else 0
	private void checkLocationSources(String dummy, CallbackContext callbackContext){
		int gps = 0; int net = 0;
		LocationManager locationManager = (LocationManager) Configs.context.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER)) {
                   gps = 1;
            }
		if (locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER)) {
                   net = 1;
           }
        // For example, GPS on and network off gives "1|0".
        PluginResult result = new PluginResult(PluginResult.Status.OK, gps + "|" + net);
        // Keeping the callback lets the JavaScript side receive more results on the same callback
        // id.
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
	}
	
	
	
	
	private void getlastLocation(String dummy, CallbackContext callbackContext){
		final LocationManager locationManager = (LocationManager) Configs.context.getSystemService( Context.LOCATION_SERVICE);
		// getProviders(true) lists only enabled providers.
		final List<String> matchingProviders = locationManager.getProviders(true);
		Location coor = null;
		// The search runs only if one of the two Configs permission flags is set; it walks
		// providers from last to first and stops at the first cached fix.
		if (Configs.permisiuneWifi || Configs.permisiuneGPS)
		for (int i = matchingProviders.size() - 1; i >= 0; i--) {
			coor = locationManager.getLastKnownLocation(matchingProviders.get(i));
			if (coor != null) {
				break;
			}
		  }
		// With no fix the reply is "0.0|0.0|0.0", because the zero doubles concatenate as "0.0".
		double lat = 0; double lon = 0; double acc = 0;
		if (coor!=null){
			  lat = coor.getLatitude();
			  lon = coor.getLongitude();
			  acc = coor.getAccuracy();
			 }
        PluginResult result = new PluginResult(PluginResult.Status.OK, lat + "|" + lon + "|" + acc);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
	}
	
	
	private void initListener(String dummy, CallbackContext callbackContext){
		locmanag = (LocationManager)  Configs.context.getSystemService(Context.LOCATION_SERVICE);
		// Clearing first means a repeated initListener call does not leave an earlier handler
		// subscribed.
		removeMyListener();
		// GPS wins over network, so only one listener is registered, in place of any earlier one.
		// If neither provider qualifies, the reply is "none". Updates come every 1000 ms with a 0 m
		// minimum distance.
		if (locmanag.isProviderEnabled( LocationManager.GPS_PROVIDER) && (Configs.permisiuneGPS)) {
			Configs.IHaveListener = true;
		    geoUpdateHandler = new GeoUpdateHandler();
		    locmanag.requestLocationUpdates(LocationManager.GPS_PROVIDER,
			        1000,
			        0, geoUpdateHandler);
		    PluginResult result = new PluginResult(PluginResult.Status.OK, "ok");
			result.setKeepCallback(true);
			callbackContext.sendPluginResult(result);
        }else if ( locmanag.isProviderEnabled( LocationManager.NETWORK_PROVIDER) && ( Configs.permisiuneWifi) ) {
        	Configs.IHaveListener = true;
        	geoUpdateHandler = new GeoUpdateHandler();
 		    locmanag.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
 			        1000,
 			        0, geoUpdateHandler);
 		    PluginResult result = new PluginResult(PluginResult.Status.OK, "ok");
 			result.setKeepCallback(true);
 			callbackContext.sendPluginResult(result);
        }else {
 		    PluginResult result = new PluginResult(PluginResult.Status.OK, "none");
 			result.setKeepCallback(true);
 			callbackContext.sendPluginResult(result);
        }
	}
	

	private void removeListener(String dummy, CallbackContext callbackContext){
		// Unsubscribes only when the flag reports a listener, but replies "ok" either way.
		if (Configs.IHaveListener){
			locmanag.removeUpdates(geoUpdateHandler);
			Configs.IHaveListener = false;
			geoUpdateHandler = null;
		}
	PluginResult result = new PluginResult(PluginResult.Status.OK, "ok");
	result.setKeepCallback(true);
	callbackContext.sendPluginResult(result);
	}
	
	
	private void nativGPS(String dummy, CallbackContext callbackContext){
		// For example, stored values 44.4, 26.1 and 12.5 give "44.4|26.1|12.5".
		PluginResult result = new PluginResult(PluginResult.Status.OK, Configs.gLat + "|" + Configs.gLon + "|" + Configs.gAcc);
		result.setKeepCallback(true);
		callbackContext.sendPluginResult(result);
		}
	
	
	/**
	 * Used by onDestroy and initListener; it sends no reply, and its second removeUpdates call
	 * runs whatever the flag says, with any exception ignored.
	 */
	private void removeMyListener(){
		if (Configs.IHaveListener){
			locmanag.removeUpdates(geoUpdateHandler);
			Configs.IHaveListener = false;
		}
		try {
			locmanag.removeUpdates(geoUpdateHandler);
		}catch (Exception exc) {}
		
	}
	
}
