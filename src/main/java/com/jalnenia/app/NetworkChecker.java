/*
 * Reports a connection when any non-loopback network interface is up. It checks interface state
 * only and does not test that any host can be reached.
 */
package com.jalnenia.app;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class NetworkChecker {
    private NetworkChecker()
    {
    }

    /* Connected when one of the device's network interfaces other than the loopback is up. */
    static boolean isConnected()
    {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when there are no interfaces; that case and a
            // SocketException both give false.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException error) {
            error.printStackTrace();
        }
        return false;
    }
}
