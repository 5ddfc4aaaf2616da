/*
 * Starts MainActivity under Robolectric with both location permissions granted and both providers
 * enabled, takes the Cordova bridge from the WebView's chrome client, and opens it with the secret
 * that gap_init returns, as cordova.js would. Each test then sends LocationPlug actions through
 * jsExec and compares the encoded reply. Fixes come from ShadowLocationManager. Permission changes
 * reach the plugin only after a pause and resume, because MainActivity copies them into Configs in
 * onResume.
 */
package org.apache.cordova.engine;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import com.velrevo.taxiclient.Configs;
import com.velrevo.taxiclient.MainActivity;

import java.time.Duration;

import org.apache.cordova.CordovaBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

/** Starts MainActivity and calls LocationPlug's actions as cordova.js does, through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class LocationPlugTest {

	private final Application application = RuntimeEnvironment.getApplication();
	private final ShadowLocationManager locations =
			shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE));
	private ActivityController<MainActivity> app;
	private CordovaBridge bridge;
	/**
	 * Every jsExec call must pass the secret handed out by gap_init.
	 */
	private int secret;

	@Before
	public void start() {
		// Configs' statics outlive a test in Robolectric's class loader: start each like a new process.
		Configs.gLat = Configs.gLon = Configs.gAcc = 0;
		Configs.IHaveListener = false;
		shadowOf(application).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
		locations.setProviderEnabled(GPS_PROVIDER, true);
		locations.setProviderEnabled(NETWORK_PROVIDER, true);
		// setup() also runs onResume, which fills in the permission flags before any action is
		// sent.
		app = Robolectric.buildActivity(MainActivity.class).setup();
		WebView view = app.get().findViewById(100);
		bridge = ((SystemWebChromeClient) shadowOf(view).getWebChromeClient()).parentEngine.bridge;
		// The reply is the bridge secret, as decimal text.
		secret = Integer.parseInt(bridge.promptOnJsPrompt("file:///android_asset/www/index.html", "", "gap_init:0"));
	}

	private String exec(String action) throws Exception {
		// Each action uses the same callback id with an empty argument array, so every expected
		// reply names LocationPlug1.
		return bridge.jsExec(secret, "LocationPlug", action, "LocationPlug1", "[]");
	}

	/** A reply as Cordova's message queue encodes it: its length, a space, then the message. */
	private static String reply(String message) {
		// For example, "S11 LocationPlug1 sok" has 21 characters, so it becomes "21 S11
		// LocationPlug1 sok".
		return message.length() + " " + message;
	}

	private static String ok(String value) {
		// The value follows the 's' that marks a string payload.
		return reply("S11 LocationPlug1 s" + value);
	}

	private static Location location(String provider, double lat, double lon, float acc) {
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(acc);
		// Stamps the fix with the current elapsed time.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return location;
	}

	/** A fix from the device, past the listener's 1000 ms interval. */
	private void fix(String provider, double lat, double lon, float acc) {
		// Moves the main looper's clock on two seconds, more than that interval, before the fix is
		// posted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		locations.simulateLocation(location(provider, lat, lon, acc));
		// Runs the main looper so the posted update reaches the listener.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void checklocReportsEnabledProviders() throws Exception {
		locations.setProviderEnabled(NETWORK_PROVIDER, false);
		// GPS is still on and network is off; the GPS flag comes first.
		assertEquals(ok("1|0"), exec("checkloc"));
	}

	@Test
	public void lastlocSendsLastFixOnlyWithPermission() throws Exception {
		// No last-known location yet, so the zeros set in start() come back.
		assertEquals(ok("0.0|0.0|0.0"), exec("lastloc"));
		locations.setLastKnownLocation(NETWORK_PROVIDER, location(NETWORK_PROVIDER, 44.4, 26.1, 20));
		assertEquals(ok("44.4|26.1|20.0"), exec("lastloc"));

		shadowOf(application).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
		// The denial reaches Configs only through MainActivity.onResume.
		app.pause().resume();
		// The stored network fix is withheld now that both permissions are denied.
		assertEquals(ok("0.0|0.0|0.0"), exec("lastloc"));
	}

	@Test
	public void nativgpsSendsTheListenersLatestFix() throws Exception {
		// With no listener yet, the reply is the zeros from start().
		assertEquals(ok("0.0|0.0|0.0"), exec("nativgps"));
		assertEquals(ok("ok"), exec("initListener"));
		fix(GPS_PROVIDER, 44.4, 26.1, 5);
		assertEquals(ok("44.4|26.1|5.0"), exec("nativgps"));
	}

	@Test
	public void initListenerFallsBackToNetworkElseSendsNone() throws Exception {
		// Coarse stays granted, so only the network provider is usable.
		shadowOf(application).denyPermissions(ACCESS_FINE_LOCATION);
		app.pause().resume();
		assertEquals(ok("ok"), exec("initListener"));
		// No listener was registered on GPS.
		assertTrue(locations.getLocationUpdateListeners(GPS_PROVIDER).isEmpty());
		fix(NETWORK_PROVIDER, 45.7, 21.2, 30);
		assertEquals(ok("45.7|21.2|30.0"), exec("nativgps"));

		exec("removeListener");
		locations.setProviderEnabled(NETWORK_PROVIDER, false);
		// Fine is denied and network is now off, so no provider is left.
		assertEquals(ok("none"), exec("initListener"));
	}

	@Test
	public void removeListenerStopsUpdates() throws Exception {
		exec("initListener");
		exec("initListener"); // replaces the first listener, so one removal stops every update
		fix(GPS_PROVIDER, 44.4, 26.1, 5);
		assertEquals(ok("ok"), exec("removeListener"));
		fix(GPS_PROVIDER, 46.7, 23.6, 8);
		// The fix after removal is not recorded, so the first one is still reported.
		assertEquals(ok("44.4|26.1|5.0"), exec("nativgps"));
	}

	@Test
	public void unknownActionIsInvalid() throws Exception {
		// "speed" is not an action that LocationPlug handles.
		assertEquals(reply("F07 LocationPlug1 sInvalid action"), exec("speed"));
	}

	@Test
	public void closingTheAppRemovesTheListener() throws Exception {
		exec("initListener");
		app.pause().stop().destroy();
		// Destroying the activity leaves no listener on any provider.
		assertTrue(locations.getLocationUpdateListeners().isEmpty());
	}
}
