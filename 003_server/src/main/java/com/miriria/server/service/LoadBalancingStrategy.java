/*
 * Chooses one server from a module's candidates for a load-balanced call.
 */
package com.miriria.server.service;

import com.miriria.server.model.ServerInfo;

import java.util.Collection;

public interface LoadBalancingStrategy {
    
    ServerInfo selectServer(Collection<ServerInfo> servers);
}
