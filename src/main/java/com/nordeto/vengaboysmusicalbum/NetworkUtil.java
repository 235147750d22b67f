/*
 * Decides whether the device has a network by walking the JVM's own interface list for one that is
 * up and is not loopback, without going through Android's connectivity service. A SocketException
 * while listing or querying any interface is swallowed and counts as no network.
 */
package com.nordeto.vengaboysmusicalbum;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkUtil {

    /**
     * True when some network interface other than loopback is up. No Context is needed.
     */
    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // Older runtimes give null instead of an empty enumeration.
            if (interfaces == null) {
                return false;
            }
            while (interfaces.hasMoreElements()) {
                NetworkInterface network = interfaces.nextElement();
                if (network.isUp() && !network.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
        }
        return false;
    }
}
