/*
 * Sends the same JSON POST asynchronously to every server registered for a module.
 * broadcastJsonData wraps the payload in an InternalHTTPRequest. invoke resolves base URLs from
 * the configured comma-separated list or from the ServerInfoCache. executeRequest then joins each
 * base URL with the path and submits one task per URL to an executor. Callers return once the
 * tasks are submitted, and failures are only logged; a shared static RestTemplate with 2 second
 * connect and read timeouts does the HTTP work.
 */
package com.miriria.server.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.miriria.server.common.MeritoException;
import com.miriria.server.model.ServerInfo;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class InternalHTTPBroadcaster {

    private static final Logger LOGGER = Logger.getLogger(InternalHTTPBroadcaster.class.getName());

    /**
     * Empty by default, which makes getBaseUrls fall back to the ServerInfoCache.
     */
    @Value("${env.merito.broadcast.servers:}")
    private String broadcastServers;

    public static final String SEPARATOR = ",";
    private final static String SLASH = "/";

    private static final int DEFAULT_TIMEOUT = 2000;

    @Autowired
    private ServerInfoCache serverInfoCache;

    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * Default pool for broadcasts; stop shuts it down, but executors passed in by callers are left
     * alone.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(10);
    
    /**
     * Shared by all instances; the static block below runs before restTemplate is built, so the
     * timeouts apply to every request.
     */
    private static final HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory();
    static {
        requestFactory.setReadTimeout(DEFAULT_TIMEOUT);
        requestFactory.setConnectTimeout(DEFAULT_TIMEOUT);
    }
    private static final RestTemplate restTemplate =  new RestTemplate(requestFactory);

    public <T> void broadcastJsonData(String module, String path, String json, Class<T> responseClass) {
        broadcastJsonData(module, path, json, responseClass, executor);
    }

    /**
     * Throws MeritoException at once if the module has no URLs; otherwise it returns after
     * submitting the tasks, without waiting for responses.
     */
    public <T> void broadcastJsonData(String module, String path, String json, Class<T> responseClass, ExecutorService broadcastExecutor) {
        invoke(new InternalHTTPRequest<T>() {
            @Override
            public String getModule() {
                return module;
            }

            @Override
            public T execute(String url) {
                HttpHeaders headers = new HttpHeaders();
                headers.setContentType(MediaType.APPLICATION_JSON);
                HttpEntity<String> entity = new HttpEntity(json, headers);
                // By default RestTemplate throws on error status codes; the task in executeRequest
                // catches and logs that.
                ResponseEntity<T> result = restTemplate.postForEntity(url, entity, responseClass);
                // An empty body yields null, which is then logged as the response.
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
        }, broadcastExecutor);
    }

    /**
     * Get a list of target broadcasting endpoints.
     *
     * @param module the module the endpoints belong to
     * @return constructed base URLs
     */
    private List<String> getBaseUrls(String module) {
        if (!broadcastServers.isEmpty()) {
            String[] urls = broadcastServers.split(SEPARATOR);
            return Arrays.asList(urls).stream()
                    .map(url -> new StringBuilder(url).append(SLASH).append(module).toString())
                    .collect(Collectors.toList());
        } else {
            // Cached ServerInfo URLs are used as they are, without appending the module.
            return serverInfoCache.getServerInfos(module).stream()
                    .map(ServerInfo::getUrl)
                    .collect(Collectors.toList());
        }
    }

    private <T> void invoke(InternalHTTPRequest<T> request, ExecutorService broadcastExecutor) {
        String module = request.getModule();
        List<String> baseUrls = getBaseUrls(module);
        executeRequest(baseUrls, request, module, broadcastExecutor);
    }

    private <T> void executeRequest(List<String> baseUrls, InternalHTTPRequest<T> request, String module, ExecutorService broadcastExecutor) throws MeritoException {
        // Checked before any task is submitted, so no request goes out for a module with no
        // targets.
        if (baseUrls.isEmpty()) {
            throw new MeritoException("There is no active URL corresponding to module " + module);
        }

        String path = request.getPath();

        for (String url : baseUrls) {
            StringBuilder fullUrl = new StringBuilder();

            if (!url.endsWith(SLASH) && !path.startsWith(SLASH)) {
                path = SLASH.concat(path);
            } else if (url.endsWith(SLASH) && path.startsWith(SLASH)) {
                path = path.substring(1);
            }
            // fullUrl is built before submitting because path is reassigned in the loop and so
            // cannot be captured by the lambda.
            fullUrl.append(url).append(path);

            broadcastExecutor.submit(() -> {
                try {
                    long start = System.currentTimeMillis();
                    T response = request.execute(fullUrl.toString());
                    LOGGER.log(Level.INFO, "InternalHTTPBroadcaster > broadcast to: {0}, response: {1}, took: {2} ms", new Object[]{fullUrl.toString(), response, System.currentTimeMillis() - start});
                } catch (Throwable ex) {
                    String requestDataJson = convertRequestDataToJson(request.getRequestData());
                    LOGGER.log(Level.SEVERE, "Error in broadcast data " + requestDataJson + " to " + fullUrl.toString(), ex);
                }
            });
        }
    }

    /**
     * Returns null for null input or a failed serialization, passes Strings through unchanged, and
     * serializes other objects with Jackson.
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
            LOGGER.log(Level.SEVERE, "Error in convertRequestDataToJson " + requestData, ex);
        }

        return requestDataJson;
    }

    @PreDestroy
    public void stop() {
        try {
            // shutdownNow interrupts running broadcasts and drops queued ones; any error is
            // ignored so the stop message is still logged.
            executor.shutdownNow();
        } catch (Throwable e) {
        }
        LOGGER.log(Level.INFO, "{0} stopped.", InternalHTTPBroadcaster.class.getSimpleName());
    }

    /**
     * Describes one broadcast: the module selects the targets, getPath is appended to each base
     * URL, execute performs the call for one full URL, and getRequestData is used only for error
     * logging.
     */
    public static interface InternalHTTPRequest<T> {

        public String getModule();

        T execute(String url);

        public String getPath();

        public Object getRequestData();
    }

}
