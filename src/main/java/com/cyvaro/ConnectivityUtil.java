/*
 * Checks only that some non-loopback interface is up, not that the internet can be reached; an
 * error while listing interfaces counts as offline.
 */
package com.cyvaro;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class ConnectivityUtil {
	// True when a network interface other than loopback is up
	public static boolean isOnline() {
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException e) {
			// no interfaces can be read: offline
		}
		return false;
	}
}
