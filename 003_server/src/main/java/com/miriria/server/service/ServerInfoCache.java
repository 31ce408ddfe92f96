/*
 * Keeps a per-module list of routable servers read from a route-mapping table, so
 * InternalHTTPService can find target URLs without a database query on every call. The Guava
 * loading cache reloads an entry through ServerInfoCacheLoader once it is older than ten seconds.
 * Each load runs the SQL from getQueryStatement and keeps only servers on the same side of the
 * dev/non-dev split as this host. The configured server group decides which table is queried.
 */
package com.miriria.server.service;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.miriria.db.DBConfiguration;
import com.miriria.server.common.ServerUtil;
import com.miriria.server.model.ServerInfo;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Import;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
@Import(DBConfiguration.class)
@DependsOn("DBConfiguration")
public class ServerInfoCache {

    private static final Logger LOGGER = Logger.getLogger(ServerInfoCache.class.getName());
    /**
     * A host or node name ending in this suffix, compared in lower case, counts as dev.
     */
    private static final String DEV_DOMAIN_SUFFIX = "dev.example";
    /**
     * The default GREEN reads server_route_mapping; any other value reads
     * server_route_mapping_blue.
     */
    @Value("${env.server.group:GREEN}")
    private String serverGroup;
    /**
     * Computed once when the class loads, from this host's name.
     */
    private static final boolean IS_DEV_HOST = ServerUtil.getServerHostName().toLowerCase().endsWith(DEV_DOMAIN_SUFFIX);

    /**
     * An entry older than 10 seconds is reloaded on its next read, matching the SQL's 10-second
     * freshness window. A module not read for a day is removed and loaded again on demand.
     */
    private final LoadingCache<String, List<ServerInfo>> moduleToServers = CacheBuilder
            .newBuilder()
            .refreshAfterWrite(10, TimeUnit.SECONDS)
            .expireAfterAccess(1, TimeUnit.DAYS)
            .build(new ServerInfoCacheLoader());

    /**
     * A load failure is logged with its cause and returns an empty list, which
     * InternalHTTPService reports as a MeritoException.
     */
    public List<ServerInfo> getServerInfos(String module) {
        try {
            // get throws if the loader fails; the catch below turns that into an empty list.
            return moduleToServers.get(module);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error in getting ServerInfo list of module " + module, e);
            return Collections.emptyList();
        }
    }

    @Autowired
    @Qualifier("jdbcWrite")
    private JdbcTemplate jt;

    private class ServerInfoCacheLoader extends CacheLoader<String, List<ServerInfo>> {

        @Override
        public List<ServerInfo> load(String module) throws Exception {
            // The module is bound as the single query parameter, and one ServerInfo is built per
            // row, in version-ascending order.
            List<ServerInfo> serverInfo = jt.query(getQueryStatement(), 
                    new Object[]{module}, 
                    (rs, i) -> {
                        return new ServerInfo(rs);
                    });
            
            LOGGER.log(Level.INFO, "-ServerInfoCache -> Reload module {0} size {1} ", new Object[]{module, serverInfo.size()});

            // dev hosts only use dev nodes, other hosts only use non-dev nodes
            return serverInfo.stream()
                    .filter(e -> IS_DEV_HOST ? 
                            e.getNode().trim().toLowerCase().endsWith(DEV_DOMAIN_SUFFIX) : 
                            !e.getNode().trim().toLowerCase().endsWith(DEV_DOMAIN_SUFFIX))
                    .collect(Collectors.toList());
        }
    }

    private String getTableName() {
        return "GREEN".equalsIgnoreCase(serverGroup) ? "server_route_mapping" : "server_route_mapping_blue";
    }

    private String getQueryStatement() {
        StringBuilder sql = new StringBuilder();
        // A row qualifies only if it is enabled, ACTIVE or STAND_BY, not in location AWS, and
        // updated within the last 10 seconds. A row whose last_update_date falls behind that
        // window drops out at the next reload.
        sql.append("SELECT url, module, node, status, version ")
                .append("FROM ").append(getTableName())
                .append(" WHERE module = ? AND location != 'AWS' ")
                .append("AND is_enabled = 1 AND status IN ('ACTIVE', 'STAND_BY') ")
                .append("AND last_update_date > DATE_SUB(NOW(), INTERVAL 10 SECOND) ")
                .append("ORDER BY version ASC");
        return sql.toString();
    }
}
