/*
 * Finds this machine's address by scanning every network interface for a site-local, non-loopback,
 * non-link-local IPv4 address. One method returns that address's host name and the other its
 * textual IP.
 */
package com.miriria.server.common;

import java.io.IOException;
import java.net.NetworkInterface;
import java.util.Collection;
import java.util.Collections;
import java.util.logging.Logger;

public class ServerUtil {

    private static final Logger logger = Logger.getLogger(ServerUtil.class.getName());

    public static String getServerHostName() {
        try {
            // findAny may pick any qualifying address when several exist. With no qualifying
            // address, getServerIP throws IOException, which surfaces here as an unchecked
            // RuntimeException.
            return Collections.list(NetworkInterface.getNetworkInterfaces()).stream()
                    .map(e -> Collections.list(e.getInetAddresses())).flatMap(Collection::stream)
                    .filter(ip -> ip.isSiteLocalAddress() && !ip.isLoopbackAddress() && !ip.isLinkLocalAddress() && !ip.getHostAddress().contains(":"))
                    .findAny().map(e -> e.getHostName()).orElse(getServerIP());
        } catch (IOException ex) {
            throw new RuntimeException("Can't determine this server's IP");
        }
    }

    public static String getServerIP() throws IOException {
        return Collections.list(NetworkInterface.getNetworkInterfaces()).stream()
                .map(e -> Collections.list(e.getInetAddresses())).flatMap(Collection::stream)
                .filter(ip -> ip.isSiteLocalAddress() && !ip.isLoopbackAddress() && !ip.isLinkLocalAddress() && !ip.getHostAddress().contains(":"))
                .findAny().map(e -> e.getHostAddress()).orElseThrow(() -> new IOException("Can't determine this server's IP"));
    }
}
