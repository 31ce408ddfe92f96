/*
 * Sends internal HTTP calls to other modules by wrapping each call in an InternalHTTPRequest. Its
 * getModule and getPath name the target, and its execute makes the RestTemplate call on a finished
 * URL. The request-sending public methods only build such a request and pass it to one of four
 * routers: invoke with a forward IP, invoke with a LoadBalancingStrategy, invokeByServerStatus, or
 * invokeLocal. Each router builds an ordered list of base URLs from the configured target server,
 * a forward IP, this host or ServerInfoCache, and executeRequest joins the first entry with the
 * path and runs the call. Failures are logged with the request data and end in MeritoException.
 */
package com.miriria.server.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.miriria.server.common.MeritoException;
import com.miriria.server.common.ServerInfoComparator;
import com.miriria.server.common.ServerUtil;
import com.miriria.server.model.ServerInfo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;
import org.springframework.web.util.UriUtils;

@Service
public class InternalHTTPService {

    private static final Logger LOGGER = Logger.getLogger(InternalHTTPService.class.getName());
    /**
     * Base URL that, when non-empty, overrides routing in every router except invokeLocal: calls
     * go to targetIp + "/" + module. The trailing colon in the placeholder defaults it to an empty
     * string, which turns the override off.
     */
    @Value("${env.merito.target.server:}")
    private String targetIp;
    private static final String COOKIE_HEADER = "Cookie";
    private static final String SLASH = "/";
    /**
     * Applied to both the connect and the read timeout, in milliseconds, so 20 seconds each.
     */
    private static final int DEFAULT_TIMEOUT = 20000;

    @Autowired
    private ServerInfoCache serverInfoCache;

    /**
     * Used only to render non-string request data for log messages.
     */
    private final ObjectMapper mapper = new ObjectMapper();
    private ClientHttpRequestFactory requestFactory;
    private RestTemplate restTemplate;

    /**
     * Built lazily under the instance lock and then shared by all calls. If construction throws,
     * the error is logged and null is returned. Because the field stays null, the next call tries
     * again.
     */
    public synchronized RestTemplate getRestTemplate() {
        if (restTemplate == null) {
            try {
                restTemplate = new RestTemplate(getRequestFactory());
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, String.format("Can't initialize RestTemplate -> %s", e.getMessage()), e);
            }
        }
        return restTemplate;
    }

    /**
     * Created once under the instance lock. Both timeouts are set before the factory is stored, so
     * no caller sees it without them.
     */
    public synchronized ClientHttpRequestFactory getRequestFactory() {
        if (requestFactory == null) {
            HttpComponentsClientHttpRequestFactory defaultRequestFactory = new HttpComponentsClientHttpRequestFactory();
            defaultRequestFactory.setReadTimeout(DEFAULT_TIMEOUT);// milliseconds
            defaultRequestFactory.setConnectTimeout(DEFAULT_TIMEOUT);// milliseconds
            requestFactory = defaultRequestFactory;
        }
        return requestFactory;
    }

    /**
     * GETs from the routed server with params as the query string; a null or empty map adds no
     * query. The response body is mapped to responseType.
     */
    public <T> T getRequest(String module, String path, Map<String, Object> params, Class<T> responseType) {
        return invoke(new InternalHTTPRequest<T>() {
            @Override
            public String getModule() {
                return module;
            }

            @Override
            public T execute(String url) {
                UriComponentsBuilder uri = UriComponentsBuilder.fromUriString(url);
                if (params != null && !params.isEmpty()) {
                    // Each value is turned into text with Objects.toString and UTF-8 encoded here,
                    // while keys are added as given. build(true) below therefore treats the
                    // components as already encoded; without true they would be encoded a second
                    // time, so "a b" becomes a%20b rather than a%2520b.
                    params.forEach((key, value) -> uri.queryParam(key, UriUtils.encode(Objects.toString(value, null), StandardCharsets.UTF_8)));
                }
                return getRestTemplate().getForObject(uri.build(true).toUri(), responseType);
            }

            @Override
            public String getPath() {
                return path;
            }

            @Override
            public Object getRequestData() {
                return params;
            }

            @Override
            public String getForwardIp() {
                return null;
            }
        });
    }

    /**
     * POSTs object for the RestTemplate's message converters to serialize, and maps the response
     * body to responseType.
     */
    public <T> T postRequestBody(String module, String path, Object object, Class<T> responseType) {
        return invoke(new InternalHTTPRequest<T>() {
            @Override
            public String getModule() {
                return module;
            }

            @Override
            public T execute(String url) {
                return getRestTemplate().postForObject(url, object, responseType);
            }

            @Override
            public String getPath() {
                return path;
            }

            @Override
            public Object getRequestData() {
                return object;
            }

            @Override
            public String getForwardIp() {
                return null;
            }
        });
    }

    /**
     * POSTs a ready-made JSON string with an explicit JSON Content-Type and the given Cookie
     * header. It returns the body, or null when the response has none.
     */
    public <T> T postRequestBody(String module, String path, String json, String cookieValue, Class<T> responseType) {
        return invoke(new InternalHTTPRequest<T>() {
            @Override
            public String getModule() {
                return module;
            }

            @Override
            public T execute(String url) {
                HttpHeaders headers = new HttpHeaders();
                headers.setContentType(MediaType.APPLICATION_JSON);
                headers.set(COOKIE_HEADER, cookieValue);
                HttpEntity<String> entity = new HttpEntity<>(json, headers);
                ResponseEntity<T> result = getRestTemplate().postForEntity(url, entity, responseType);
                if (result.hasBody()) {
                    return result.getBody();
                }
                return null;
            }

            @Override
            public String getPath() {
                return path;
            }

            @Override
            public Object getRequestData() {
                return json;
            }

            @Override
            public String getForwardIp() {
                return null;
            }
        });
    }

    /**
     * Same GET as getRequest, except that a non-empty ip becomes the base URL instead of the
     * cached server list, unless targetIp is set.
     */
    public <T> T forwardGetRequest(String ip, String module, String path, Map<String, Object> params, Class<T> responseClass) {
        return invoke(new InternalHTTPRequest<T>() {
            @Override
            public String getModule() {
                return module;
            }

            @Override
            public T execute(String url) {
                UriComponentsBuilder uri = UriComponentsBuilder.fromUriString(url);
                if (params != null && !params.isEmpty()) {
                    params.forEach((key, value) -> uri.queryParam(key, UriUtils.encode(Objects.toString(value, null), StandardCharsets.UTF_8)));
                }
                return getRestTemplate().getForObject(uri.build(true).toUri(), responseClass);
            }

            @Override
            public String getPath() {
                return path;
            }

            @Override
            public Object getRequestData() {
                return params;
            }

            @Override
            public String getForwardIp() {
                return ip;
            }
        });
    }

    /**
     * POSTs JSON to ip + "/" + module when ip is non-empty. A null or empty ip falls back to the
     * cached servers through getUrlActive.
     */
    public <T> T forwardRequest(String ip, String module, String path, String json, Class<T> responseClass) {
        return invoke(new InternalHTTPRequest<T>() {
            @Override
            public String getModule() {
                return module;
            }

            @Override
            public T execute(String url) {
                HttpHeaders headers = new HttpHeaders();
                headers.setContentType(MediaType.APPLICATION_JSON);
                HttpEntity<String> entity = new HttpEntity<>(json, headers);
                ResponseEntity<T> result = getRestTemplate().postForEntity(url, entity, responseClass);
                if (result.hasBody()) {
                    return result.getBody();
                }
                return null;
            }

            @Override
            public String getPath() {
                return path;
            }

            @Override
            public Object getRequestData() {
                return json;
            }

            @Override
            public String getForwardIp() {
                return ip;
            }
        });
    }

    /**
     * Routed through invokeByServerStatus, which never reads getForwardIp. The target comes from
     * targetIp or from the module's servers, with those whose status matches serverStatus first.
     */
    public <T> T forwardRequest(String ip, String module, String path, String json, String cookieValue, String serverStatus, Class<T> responseClass) {
        return invokeByServerStatus(new InternalHTTPRequest<T>() {
            @Override
            public String getModule() {
                return module;
            }

            @Override
            public T execute(String url) {
                HttpHeaders headers = new HttpHeaders();
                headers.setContentType(MediaType.APPLICATION_JSON);
                headers.set(COOKIE_HEADER, cookieValue);
                HttpEntity<String> entity = new HttpEntity<>(json, headers);
                ResponseEntity<T> result = getRestTemplate().postForEntity(url, entity, responseClass);
                if (result.hasBody()) {
                    return result.getBody();
                }
                return null;
            }

            @Override
            public String getPath() {
                return path;
            }

            @Override
            public Object getRequestData() {
                return json;
            }

            @Override
            public String getForwardIp() {
                return ip;
            }
        }, serverStatus);
    }

    /**
     * Routed through the strategy-based invoke, which does not read getForwardIp either; the
     * strategy's pick becomes the first URL.
     */
    public <T> T forwardRequest(String ip, String module, String path, String json, String cookieValue, LoadBalancingStrategy strategy, Class<T> responseClass) {
        return invoke(new InternalHTTPRequest<T>() {
            @Override
            public String getModule() {
                return module;
            }

            @Override
            public T execute(String url) {
                HttpHeaders headers = new HttpHeaders();
                headers.setContentType(MediaType.APPLICATION_JSON);
                headers.set(COOKIE_HEADER, cookieValue);
                HttpEntity<String> entity = new HttpEntity<>(json, headers);
                ResponseEntity<T> result = getRestTemplate().postForEntity(url, entity, responseClass);
                if (result.hasBody()) {
                    return result.getBody();
                }
                return null;
            }

            @Override
            public String getPath() {
                return path;
            }

            @Override
            public Object getRequestData() {
                return json;
            }

            @Override
            public String getForwardIp() {
                return ip;
            }
        }, strategy);
    }

    public <T> T postRequestBodyWithJsonLocal(String module, String path, String json, Class<T> responseClass) {
        try {
            return forwardRequest("http://" + ServerUtil.getServerIP() + ":8080", module, path, json, responseClass);
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "postRequestBodyWithJsonLocal", ex);
            return forwardRequest(null, module, path, json, responseClass);
        }
    }

    public <T> T postRequestBodyWithJson(String module, String path, String json, Class<T> responseClass) {
        // A null ip makes routing use targetIp or, failing that, the first cached server for the
        // module.
        return forwardRequest(null, module, path, json, responseClass);
    }

    public <T> T postRequestBodyWithJsonLoadBalance(String module, String path, String json, String cookie, String serverStatus, Class<T> responseClass) {
        return forwardRequest(null, module, path, json, cookie, serverStatus, responseClass);
    }

    public <T> T postRequestBodyWithJsonLoadBalance(String module, String path, String json, String cookie, LoadBalancingStrategy strategy, Class<T> responseClass) {
        return forwardRequest(null, module, path, json, cookie, strategy, responseClass);
    }

    /**
     * Form-posts params as application form fields, trying servers whose status equals
     * serverStatus before the rest.
     */
    public <T> T postRequestParamsLoadBalance(String module, String path, Map<String, String> params, String serverStatus, Class<T> responseType) {
        return invokeByServerStatus(new InternalHTTPRequest<T>() {
            @Override
            public String getModule() {
                return module;
            }

            @Override
            public T execute(String url) {
                MultiValueMap<String, String> map = new LinkedMultiValueMap<>();
                if (params != null && !params.isEmpty()) {
                    params.forEach((key, value) -> map.add(key, value));
                }
                // The same map is also passed as URI template variables, so a {name} placeholder
                // in the path is filled from params. When params is null, an empty map is passed
                // in its place.
                return getRestTemplate().postForObject(url, map, responseType, params != null ? params : Collections.emptyMap());
            }

            @Override
            public String getPath() {
                return path;
            }

            @Override
            public Object getRequestData() {
                return params;
            }

            @Override
            public String getForwardIp() {
                return null;
            }
        }, serverStatus);
    }

    public <T> T postRequestParams(String module, String path, Map<String, String> params, Class<T> responseType) {
        return invoke(new InternalHTTPRequest<T>() {
            @Override
            public String getModule() {
                return module;
            }

            @Override
            public T execute(String url) {
                MultiValueMap<String, String> map = new LinkedMultiValueMap<>();
                if (params != null && !params.isEmpty()) {
                    params.forEach((key, value) -> map.add(key, value));
                }
                return getRestTemplate().postForObject(url, map, responseType, params != null ? params : Collections.emptyMap());
            }

            @Override
            public String getPath() {
                return path;
            }

            @Override
            public Object getRequestData() {
                return params;
            }

            @Override
            public String getForwardIp() {
                return null;
            }
        });
    }

    /**
     * Form-posts to this host only, through invokeLocal; targetIp and the cache are not consulted.
     */
    public <T> T postRequestParamsLocal(String module, String path, Map<String, String> params, Class<T> responseType) {
        return invokeLocal(new InternalHTTPRequest<T>() {
            @Override
            public String getModule() {
                return module;
            }

            @Override
            public T execute(String url) {
                MultiValueMap<String, String> map = new LinkedMultiValueMap<>();
                if (params != null && !params.isEmpty()) {
                    params.forEach((key, value) -> map.add(key, value));
                }
                return getRestTemplate().postForObject(url, map, responseType, params != null ? params : Collections.emptyMap());
            }

            @Override
            public String getPath() {
                return path;
            }

            @Override
            public Object getRequestData() {
                return params;
            }

            @Override
            public String getForwardIp() {
                return null;
            }
        });
    }

    private List<String> getUrlActive(String module, String forwardIp) {

        List<String> moduleActive = new ArrayList<>();
        if (targetIp != null && !targetIp.isEmpty()) {
            moduleActive.add(new StringBuilder(targetIp).append(SLASH).append(module).toString());
            return moduleActive;
        } else if (forwardIp != null && !forwardIp.isEmpty()) {
            moduleActive.add(new StringBuilder(forwardIp).append(SLASH).append(module).toString());
            return moduleActive;
        }

        // With neither override, every cached server URL for the module is returned in cache
        // order. That order is version ascending, after the dev filter in ServerInfoCache.
        return getServerListByModule(module)
                .stream()
                .map(ServerInfo::getUrl)
                .collect(Collectors.toList());
    }

    private List<ServerInfo> getServerListByModule(String module) {
        return serverInfoCache.getServerInfos(module);
    }

    /**
     * Splits the cached servers into those whose status equals serverStatus and the rest, keeping
     * cache order inside each group. For example, with [A STAND_BY, B ACTIVE] and serverStatus
     * ACTIVE, the list becomes [B, A], so B is called.
     */
    private <T> T invokeByServerStatus(InternalHTTPRequest<T> request, String serverStatus) {
        String module = request.getModule();
        List<String> allServers = new ArrayList<>();
        if (targetIp != null && !targetIp.isEmpty()) {
            allServers.add(new StringBuilder(targetIp).append(SLASH).append(module).toString());
        } else {
            List<ServerInfo> servers = getServerListByModule(module);
            List<String> firstServers = servers.stream().filter(s -> s.getStatus().equals(serverStatus)).map(ServerInfo::getUrl).collect(Collectors.toList());
            List<String> secondServers = servers.stream().filter(s -> !s.getStatus().equals(serverStatus)).map(ServerInfo::getUrl).collect(Collectors.toList());
            allServers.addAll(firstServers);
            allServers.addAll(secondServers);
        }
        return executeRequest(allServers, request, module);
    }

    /**
     * The strategy picks one server, which is placed first; the others follow as an ordered list.
     * targetIp still overrides the strategy entirely.
     */
    private <T> T invoke(InternalHTTPRequest<T> request, LoadBalancingStrategy strategy) {
        String module = request.getModule();
        //Servers list
        List<String> allServers = new ArrayList<>();
        if (targetIp != null && !targetIp.isEmpty()) {
            allServers.add(new StringBuilder(targetIp).append(SLASH).append(module).toString());
        } else {
            List<ServerInfo> servers = getServerListByModule(module);
            ServerInfo selectServer = strategy.selectServer(servers);
            String selectedUrl = selectServer.getUrl();
            allServers.add(selectedUrl);//selected server goes first
            // Backups are every server whose URL differs from the pick, sorted with
            // COMPARE_BY_VERSION. Filtering by URL keeps the selected URL from being listed twice.
            List<String> backupUrls = servers.stream().filter(si -> !si.getUrl().equals(selectedUrl))
                    .sorted(ServerInfoComparator.COMPARE_BY_VERSION)
                    .map(si -> si.getUrl())
                    .collect(Collectors.toList());
            allServers.addAll(backupUrls);
        }
        return executeRequest(allServers, request, module);
    }

    /**
     * Default router. getUrlActive returns one URL when targetIp or the forward IP is set, and
     * otherwise all cached servers for the module.
     */
    private <T> T invoke(InternalHTTPRequest<T> request) {
        String module = request.getModule();
        List<String> moduleActive = getUrlActive(module, request.getForwardIp());
        return executeRequest(moduleActive, request, module);
    }

    /**
     * When the IP lookup fails, getHostUrl returns null and the list is empty, so executeRequest
     * throws MeritoException without sending anything.
     */
    private <T> T invokeLocal(InternalHTTPRequest<T> request) {

        String module = request.getModule();
        String hostUrl = getHostUrl(module);
        List<String> moduleActive = StringUtils.isBlank(hostUrl) ? Collections.emptyList() : Arrays.asList(hostUrl);

        return executeRequest(moduleActive, request, module);
    }

    private <T> T executeRequest(List<String> moduleActive, InternalHTTPRequest<T> request, String module)
            throws MeritoException {

        // An empty list, for example when no cached server qualifies, fails here before any URL is
        // built.
        if (moduleActive.isEmpty()) {
            throw new MeritoException("System Error!");
        }

        String url;
        String path = request.getPath();
        // Only this entry is called. No later entry is tried after a failure; the full list
        // appears only in the final exception message.
        url = moduleActive.get(0);//always get by priority
        StringBuilder fullUrl = new StringBuilder();
        try {

            if (!url.endsWith(SLASH) && !path.startsWith(SLASH)) {
                path = SLASH.concat(path);
            } else if (url.endsWith(SLASH) && path.startsWith(SLASH)) {
                path = path.substring(1);
            }
            fullUrl.append(url).append(path);
            LOGGER.log(Level.INFO, "-InternalHTTPService -> Call module: {0}, url: {1}", new Object[]{module, fullUrl.toString()});
            return request.execute(fullUrl.toString());
        } catch (MeritoException meritoEx) {
            throw meritoEx;
        } catch (HttpServerErrorException httpError) {
            String errorMessage = httpError.getResponseBodyAsString();
            String requestDataJson = convertRequestDataToJson(request.getRequestData());
            LOGGER.log(Level.WARNING, String.format("-InternalHTTPService -> Can't execute url: %s, request data: %s, message: %s", fullUrl.toString(), requestDataJson, errorMessage), httpError);
        } catch (Exception e) {
            String requestDataJson = convertRequestDataToJson(request.getRequestData());
            LOGGER.log(Level.WARNING, String.format("-InternalHTTPService -> Can't execute url: %s, request data: %s", fullUrl.toString(), requestDataJson), e);
        }
        // Reached only after a failure has been logged. The path in the message is the
        // slash-adjusted form.
        throw new MeritoException("-InternalHTTPService -> System Error! Can't execute module: " + module + ", path:" + path + ", moduleActive:" + Arrays.toString(moduleActive.toArray()));
    }

    /**
     * A String is logged as it is, and any other object is serialized by Jackson. A null input, or
     * a serialization failure (Jackson's exceptions extend IOException), gives null, so logging
     * never throws from here.
     */
    private String convertRequestDataToJson(Object requestData) {
        String requestDataJson = null;
        try {
            if (requestData != null) {
                if (!(requestData instanceof String)) {
                    requestDataJson = mapper.writeValueAsString(requestData);
                } else {
                    requestDataJson = (String) requestData;
                }
            }
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, String.format("Can't convert request data -> %s", ex.getMessage()), ex);
        }
        return requestDataJson;
    }

    private String getHostUrl(String module) {
        try {
            return "http://" + ServerUtil.getServerIP() + ":8080/" + module;
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, "Host URL not found for module " + module, ex);
            return null;
        }
    }

    /**
     * Describes one call to the routers: getModule selects the servers, getPath is appended to the
     * chosen base URL, and execute receives the full URL and performs the HTTP call.
     * getRequestData is used only in failure logs.
     */
    public static interface InternalHTTPRequest<T> {

        String getModule();

        T execute(String url);

        String getPath();

        Object getRequestData();

        /**
         * A base URL that takes the place of the cache list. Only the single-argument invoke reads
         * it, and targetIp still wins over it.
         */
        String getForwardIp();
    }
}
