/*
 * Reports whether the device has network access, through the platform ConnectivityManager or, in
 * one method, a DNS lookup of a fixed host name. The no-argument forms use the context held by
 * PublicVals, and the Context forms also fall back to that shared context when given null,
 * returning false if it is null too. The manager is loaded by a helper that writes it into a
 * one-element array, which the caller reads back and checks for null before asking for the active
 * network and its capabilities.
 */
package com.quadatix.rasascreenreader.untils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.quadatix.rasascreenreader.PublicVals;

import java.net.InetAddress;

public class InternetUtils {
	
    public static boolean isConnected() { return isConnected(PublicVals.getContext()); }
    public static boolean isConnected_Old() { return isConnected_Old(PublicVals.getContext()); }
    
	/**
	 * Counts the device as connected when an active network exists and its capabilities can be
	 * read, without testing for any particular capability; a null manager or no active network
	 * gives false.
	 */
	public static boolean isConnected(Context context) {
        ConnectivityManager[] manager = new ConnectivityManager[1];
        if (context == null) { context = PublicVals.getContext(); }
        if (context == null) { return false; }
        // getSystemService may be called from any thread.
        loadConnectivityManager(manager, context);
        if (manager[0] == null) { return false; }
        Network activeNetwork = manager[0].getActiveNetwork();
        return activeNetwork != null && manager[0].getNetworkCapabilities(activeNetwork) != null;
    }

    /**
     * Stricter than isConnected: the active network must report NET_CAPABILITY_INTERNET. Both
     * thread branches below load the manager the same way from the same context.
     */
    public static boolean isConnected_Old(Context context) {
    	
        ConnectivityManager[] manager = new ConnectivityManager[1];
        if (context == null) { context = PublicVals.getContext(); }
        if (context == null) { return false; }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            loadConnectivityManagerOld(manager, context);
        } else {
            // Off the main thread the manager is loaded directly; getSystemService may be called from any thread.
            Context appContext = context;
            loadConnectivityManagerOld(manager, appContext);
        }
        if (manager[0] == null) { return false; }
        Network activeNetwork = manager[0].getActiveNetwork();
        NetworkCapabilities networkCapabilities = manager[0].getNetworkCapabilities(activeNetwork);
        return networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
        
	/**
	 * Resolves a fixed host name through DNS, blocking while it does; any exception, including an
	 * unknown host, yields false, and the context argument is not read.
	 */
	public static boolean isConnectedGata(Context context) {
		try {
			String myHomepage = "sabteahval.ir";
			InetAddress.getByName(myHomepage);
			return true;
		} catch (Exception e) { return false; }
	}
	
    /**
     * The result goes into manager[0] for the caller to read back; if the service is unavailable
     * the slot holds null, which callers turn into false.
     */
    static void loadConnectivityManager(ConnectivityManager[] manager, Context context) {
        manager[0] = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    static void loadConnectivityManagerOld(ConnectivityManager[] manager, Context context) {
        manager[0] = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
