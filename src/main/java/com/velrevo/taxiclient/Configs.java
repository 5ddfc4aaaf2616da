package com.velrevo.taxiclient;

import android.content.Context;

/**
 * The app's shared state: MainActivity sets the context and the permission flags, LocationPlug
 * keeps its listener flag and the last fix here.
 */
public class Configs {
	public static Context context;
	public static double gLat;
	public static double gLon;
	public static float gAcc;
	public static boolean permisiuneGPS;
	public static boolean permisiuneWifi;
	public static boolean IHaveListener;
}
