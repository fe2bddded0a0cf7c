/*
 * Decides whether a network is available by scanning the java.net interfaces for one that is up
 * and not loopback.
 */
package com.melbebex.djakusukadia;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * True when a network interface other than loopback is up.
     */
    static boolean isNetworkAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp() && !networkInterface.isLoopback()) return true;
            }
        } catch (SocketException e) {
            // A failure to list the interfaces is printed and answered as no network.
            e.printStackTrace();
        }
        return false;
    }
}
