/*
 * Receives POSTed JSON callbacks for fancy results, single bet deletions, event bet deletions and
 * rollbacks of event bet deletions. Each handler parses the body with org.json and logs the
 * fields. When forwardAddress is set, it then queues the raw body on a background pool that
 * re-posts it to each comma-separated forward address. Finally it acts locally: results are
 * written through Fancy27DBHandler, and deletions are passed to the order module through
 * InternalHTTPService. Because forwarding runs asynchronously, the local action and the OK reply
 * do not wait for it. The forward pool is shut down when the bean is destroyed.
 */
package com.miriria.f27f.controller;

import com.miriria.f27f.endpointlog.annotation.LogEndpoint;
import com.miriria.f27f.service.Fancy27DBHandler;
import com.miriria.f27f.util.CommonUtils;
import com.miriria.server.service.InternalHTTPService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.PreDestroy;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class F27FCallBackController {

    private static final Logger logger = Logger.getLogger(F27FCallBackController.class.getName());

    private static final String ORDER_MODULE = "order";

    /**
     * Shared by all four handlers; newFixedThreadPool queues tasks without bound when all 10
     * threads are busy.
     */
    private final ExecutorService forwardExecutor = Executors.newFixedThreadPool(10);

    @Autowired
    private InternalHTTPService caller;

    @Autowired
    private Fancy27DBHandler dbHandler;

    /**
     * Comma-separated list of forward targets; when it is empty, nothing is forwarded.
     */
    @Value("${env.merito.f27f.callback.forward.address:}")
    private String forwardAddress;

    @RequestMapping(value = "fancy-result", method = RequestMethod.POST)
    @LogEndpoint(name = "fancy-result")
    public Object fancyResult(@RequestBody String inputParams, HttpServletRequest request) {
        logger.log(Level.INFO, "Fancy27CallBackController > fancyResult inputParams={0}", inputParams);
        // getString and getLong throw JSONException for a missing key, so a body lacking any of
        // these fields fails before forwarding or any local update.
        JSONObject jsonObj = new JSONObject(inputParams);
        String marketId = jsonObj.getString("Marketed");
        Long sectionId = jsonObj.getLong("Sectioned");
        String result = jsonObj.getString("result");
        String webKey = jsonObj.getString("Webkey");
        logger.log(Level.INFO, "Fancy27CallBackController > fancyResult marketId={0}, sectionId={1}, result={2}, webKey={3}",
                new Object[]{marketId, sectionId, result, webKey});
        if (forwardAddress != null && !forwardAddress.isEmpty()) {
            // The forward is queued before the local update, so it still goes out if
            // updateFancyResult then throws.
            forwardRequest("/fancy-result", inputParams);
        }
        dbHandler.updateFancyResult(marketId, sectionId, result);
        // The same fixed OK body is returned by every handler once its local call returns.
        return new JSONObject("{\"message\":\"OK\"}").toString();
    }

    @RequestMapping(value = "delete-bet", method = RequestMethod.POST)
    @LogEndpoint(name = "delete-bet")
    public Object deleteBet(@RequestBody String inputParams, HttpServletRequest request) {
        logger.log(Level.INFO, "Fancy27CallBackController > deleteBet inputParams={0}", inputParams);
        JSONObject jsonObj = new JSONObject(inputParams);
        Long betId = jsonObj.getLong("betid");
        String webKey = jsonObj.getString("Webkey");
        logger.log(Level.INFO, "Fancy27CallBackController > deleteBet betId={0}, webKey={1}", new Object[]{betId, webKey});
        if (forwardAddress != null && !forwardAddress.isEmpty()) {
            forwardRequest("/delete-bet", inputParams);
        }
        // Only the external bet id is passed; the order module resolves which bets it matches.
        String response = caller.getRequest(ORDER_MODULE, "/ffbet/delete-bets", Collections.singletonMap("externalBetId", betId),
                String.class);
        logger.log(Level.INFO, "Fancy27CallBackController > deleteBet: send delete bet ID={0} to order module result={1}",
                new Object[]{betId, response});
        return new JSONObject("{\"message\":\"OK\"}").toString();
    }

    @RequestMapping(value = "delete-event-bet", method = RequestMethod.POST)
    @LogEndpoint(name = "delete-event-bet")
    public Object deleteEventBet(@RequestBody String inputParams, HttpServletRequest request) {
        logger.log(Level.INFO, "Fancy27CallBackController > deleteEventBet inputParams={0}", inputParams);
        JSONObject jsonObj = new JSONObject(inputParams);
        String marketId = jsonObj.getString("Marketed");
        Long sectionId = jsonObj.getLong("Sectioned");
        String result = jsonObj.getString("result");
        String webKey = jsonObj.getString("Webkey");
        logger.log(Level.INFO, "Fancy27CallBackController > deleteEventBet marketId={0}, sectionId={1}, result={2}, webKey={3}",
                new Object[]{marketId, sectionId, result, webKey});
        if (forwardAddress != null && !forwardAddress.isEmpty()) {
            forwardRequest("/delete-event-bet", inputParams);
        }
        Map<String, Object> params = new HashMap<>();
        // The raw marketId string from the callback is converted through CommonUtils.getMarketId
        // before it reaches the order module.
        params.put("marketId", CommonUtils.getMarketId(marketId));
        params.put("selectionId", sectionId);
        String response = caller.getRequest(ORDER_MODULE, "/ffbet/delete-event-bets", params, String.class);
        logger.log(Level.INFO, "Fancy27CallBackController > deleteEventBet: send delete-event-bets marketId={0}, sectionId={1}, result={2} to order module result={3}",
                new Object[]{marketId, sectionId, result, response});
        return new JSONObject("{\"message\":\"OK\"}").toString();
    }

    /**
     * No method is given in this mapping, so Spring routes any HTTP method here, unlike the three
     * POST-only handlers above.
     */
    @RequestMapping("rollback-delete-event-bet")
    @LogEndpoint(name = "rollback-delete-event-bet")
    public Object rollbackDeleteEventBet(@RequestBody String inputParams, HttpServletRequest request) {
        logger.log(Level.INFO, "Fancy27CallBackController > rollbackDeleteEventBet inputParams={0}", inputParams);
        JSONObject jsonObj = new JSONObject(inputParams);
        String marketId = jsonObj.getString("Marketed");
        Long sectionId = jsonObj.getLong("Sectioned");
        String result = jsonObj.getString("result");
        String webKey = jsonObj.getString("Webkey");
        logger.log(Level.INFO, "Fancy27CallBackController > rollbackDeleteEventBet marketId={0}, sectionId={1}, result={2}, webKey={3}",
                new Object[]{marketId, sectionId, result, webKey});
        if (forwardAddress != null && !forwardAddress.isEmpty()) {
            forwardRequest("/rollback-delete-event-bet", inputParams);
        }
        Map<String, Object> params = new HashMap<>();
        params.put("marketId", CommonUtils.getMarketId(marketId));
        params.put("selectionId", sectionId);
        String response = caller.getRequest(ORDER_MODULE, "/ffbet/rollback-delete-event-bets", params, String.class);
        logger.log(Level.INFO, "Fancy27CallBackController > deleteEventBet: send rollback-delete-event-bets marketId={0}, sectionId={1}, result={2} to order module result={3}",
                new Object[]{marketId, sectionId, result, response});
        return new JSONObject("{\"message\":\"OK\"}").toString();
    }

    /**
     * Each queued task checks forwardAddress again, then tries every address in turn. A failure on
     * one address is logged and does not stop the others. Addresses are not trimmed, so "a, b"
     * yields a second target that starts with a space.
     */
    private void forwardRequest(String mappingPath, String inputParams) {
        forwardExecutor.submit(() -> {
            if (forwardAddress != null && !forwardAddress.isEmpty()) {
                String[] addrs = forwardAddress.split(",");
                for (String addr : addrs) {
                    try {
                        caller.forwardRequest(addr, "f27f-gateway", mappingPath, inputParams, String.class);
                        logger.log(Level.INFO, "Forwarded request to {0} with mappingPath={1}, params={2}",
                                new Object[]{addr, mappingPath, inputParams});
                    } catch (Throwable e) {
                        logger.log(Level.SEVERE, "Error Forwarded request to " + addr + " with mappingPath=" + mappingPath +
                                ", inputParams=" + inputParams);
                    }
                }
            }
        });
    }

    @PreDestroy
    public void stop() {
        try {
            // shutdownNow interrupts running forwards and discards queued ones, so those bodies
            // are never sent.
            this.forwardExecutor.shutdownNow();
        } catch (Throwable e) {
            // do nothing
        }
        logger.log(Level.INFO, "{0} stopped.", getClass().getSimpleName());
    }
}
