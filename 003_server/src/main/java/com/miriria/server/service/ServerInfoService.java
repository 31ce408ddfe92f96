/*
 * Registers this server as a module row in the database and tracks whether the database still
 * reports it active. After construction it resolves the host name and the first site-local IPv4
 * address, and once the web server reports its port it calls the init procedure with a URL built
 * from them. A keep-alive call stores the returned is_active flag, and shutdown calls the destroy
 * procedure with the same module, host and blue keys.
 */
package com.miriria.server.service;

import com.miriria.db.DBConfiguration;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collection;
import java.util.Collections;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.context.WebServerInitializedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Import;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@Import(DBConfiguration.class)
@DependsOn("DBConfiguration")
public class ServerInfoService implements ApplicationListener<WebServerInitializedEvent> {
    @Value("${env.is.blue:false}")
    private boolean blue;
    @Value("${env.location:UNKNOWN}")
    private String location;
    @Value("${env.module.name:}")
    private String module;
    private String hostName;
    private String ipAddress;
    @Autowired
    @Qualifier("jdbcWrite")
    private JdbcTemplate db;
    /**
     * Startup time in milliseconds, sent as the version on registration, so each restart sends a
     * new value.
     */
    private long version = System.currentTimeMillis();
    private boolean loaded = false;
    private int port = 0;
    /**
     * Volatile because the scheduler thread writes it while callers of isActive read it.
     */
    private volatile boolean active = false;

    @PostConstruct
    void init() {
        hostName = getServerHostName();
        ipAddress = getServerIP();
    }

    @PreDestroy
    void destroy() {
        db.update("CALL up_MatchingDestroyModule(?,?,?)", module, hostName, blue);
    }

    @Override
    public void onApplicationEvent(WebServerInitializedEvent event) {
        port = event.getWebServer().getPort();
        loaded = true;
        String url = "http://" + ipAddress + ":" + port + "/" + module;
        db.update("CALL up_MatchingInitModule(?,?,?,?,?,?,?,?)", module, hostName, url, url, version, module + "/" + hostName, location, blue);
    }

    /**
     * The cron has six fields and the first is seconds, so this runs every five seconds.
     */
    @Scheduled(cron = "*/5 * * * * *")
    void keepAlive() {
        // Only the first row is read, and an empty result sets active to false.
        active = db.query("CALL up_MatchingKeepAliveModule(?,?,?)",
                (rs, i) -> rs.getBoolean("is_active"), module, hostName, blue
        ).stream().findFirst().orElse(false);
    }

    public boolean isActive() {
        // False until the web server event arrives, even if a keep-alive already returned true.
        return loaded && active;
    }

    private static String getServerHostName() {
        try {
            // Keeps site-local, non-loopback, non-link-local addresses without a colon (IPv4
            // only), takes the first and reverse-resolves it; the orElse argument is evaluated
            // eagerly.
            return Collections.list(NetworkInterface.getNetworkInterfaces()).stream()
                    .map(NetworkInterface::getInetAddresses)
                    .map(Collections::list)
                    .flatMap(Collection::stream)
                    .filter(ip -> ip.isSiteLocalAddress() && !ip.isLoopbackAddress() && !ip.isLinkLocalAddress() && !ip.getHostAddress().contains(":"))
                    .findFirst()
                    .map(InetAddress::getHostName)
                    .orElse(getServerIP());
        } catch (IOException ex) {
            throw new RuntimeException("Cannot determine server IP address");
        }
    }

    private static String getServerIP() {
        try {
            // Same filter as getServerHostName, but returns the address text.
            return Collections.list(NetworkInterface.getNetworkInterfaces()).stream()
                    .map(NetworkInterface::getInetAddresses)
                    .map(Collections::list)
                    .flatMap(Collection::stream)
                    .filter(ip -> ip.isSiteLocalAddress() && !ip.isLoopbackAddress() && !ip.isLinkLocalAddress() && !ip.getHostAddress().contains(":"))
                    .findFirst()
                    .map(InetAddress::getHostAddress)
                    .orElseThrow(() -> new RuntimeException("Cannot determine server IP address"));
        } catch (IOException ex) {
            throw new RuntimeException("Cannot determine server IP address");
        }
    }
}
