/*
 * Provides a comparator that orders ServerInfo objects by ascending version, returning 1, -1 or 0
 * from a numeric comparison.
 */
package com.miriria.server.common;

import com.miriria.server.model.ServerInfo;

import java.util.Comparator;

public class ServerInfoComparator {

    public static final Comparator<ServerInfo> COMPARE_BY_VERSION = (o1, o2) -> {
        if (o1.getVersion() > o2.getVersion()) {
            return 1;
        }

        if (o1.getVersion() < o2.getVersion()) {
            return -1;
        }

        return 0;
    };
}
