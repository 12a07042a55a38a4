/*
 * Judges connectivity from java.net interface state alone, so any up non-loopback interface
 * counts, whether or not it reaches the internet.
 */
package com.quadaRa.NissaSabyanMP3Offline;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetworkChecker {

    /**
     * True when a network interface other than loopback is up.
     */
    public static boolean isAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isUp()&&!networkInterface.isLoopback()) return true;
            }
        } catch (SocketException e) {
        }
        // A SocketException ends here as false too.
        return false;
    }
}
