/*
 * Holds url, node, status and version, copied out of the current ResultSet row at construction, so
 * the values stay usable after the cursor moves on.
 */
package com.miriria.server.model;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * One server of a module, read from a route-table row.
 */
public class ServerInfo {

    private final String url;
    private final String node;
    private final String status;
    private final long version;

    /**
     * Reads only the row the cursor is on, so the caller must have advanced it; an SQLException
     * from any column is passed on.
     */
    public ServerInfo(ResultSet rs) throws SQLException {
        this.url = rs.getString("url");
        this.node = rs.getString("node");
        this.status = rs.getString("status");
        // Per JDBC, getLong gives 0 for an SQL NULL version.
        this.version = rs.getLong("version");
    }

    public String getUrl() {
        return url;
    }

    public String getNode() {
        return node;
    }

    public String getStatus() {
        return status;
    }

    public long getVersion() {
        return version;
    }
}
