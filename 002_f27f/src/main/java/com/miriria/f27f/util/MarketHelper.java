/*
 * Maps status strings from the Fancy27 feed onto the status values used elsewhere. Two fixed
 * lookup tables are filled once in static initializers and are only read afterwards. getBfMkStatus
 * consults the market table, then the runner table, and falls back to INACTIVE. Rule lookup
 * rebuilds a small map on each call, and isRunnerActive checks the market's mStatus.
 */
package com.miriria.f27f.util;

import com.miriria.f27f.model.Fancy27Market;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MarketHelper {
    private static final Logger logger = Logger.getLogger(MarketHelper.class.getName());

    private static final Map<String, String> RUNNER_STATUS_MAPPING = new HashMap<>();

    static {
        RUNNER_STATUS_MAPPING.put("SUSPENDED",  "SUSPENDED");
        RUNNER_STATUS_MAPPING.put("BALL RUNNING", "INACTIVE");
    }

    private static final Map<String, String> MARKET_STATUS_MAPPING = new HashMap<>();

    static {
        MARKET_STATUS_MAPPING.put("ACTIVE", "OPEN");
        MARKET_STATUS_MAPPING.put("SUSPENDED", "SUSPENDED");
        MARKET_STATUS_MAPPING.put("LOCK", "INACTIVE");
        MARKET_STATUS_MAPPING.put("CLOSE", "CLOSED");
        MARKET_STATUS_MAPPING.put("HIDE", "INACTIVE");
        MARKET_STATUS_MAPPING.put("BALL RUNNING", "INACTIVE");
    }

    /**
     * Looks the value up in the runner status mapping: SUSPENDED stays SUSPENDED and BALL RUNNING
     * gives INACTIVE. Every other input yields null.
     */
    public static String getRunnerStatus(String fancy27MkStatus) {
        return RUNNER_STATUS_MAPPING.get(fancy27MkStatus);
    }

    // Maps by market status first, then by mstatus, otherwise falls back to INACTIVE
    public static String getBfMkStatus(String status, String mstatus) {
        String mapStatus = MARKET_STATUS_MAPPING.get(status);

        if (mapStatus == null) {
            String mStatusMap = RUNNER_STATUS_MAPPING.get(mstatus);
            if (mStatusMap == null) {
                logger.log(Level.WARNING, "There is no mapping status for status={0}, mstatus={1}",
                        new Object[]{status, mstatus});
                return "INACTIVE";
            }

            return mStatusMap;
        }
        return mapStatus;
    }

    private static Map<String, String> getFancy27MarketRules() {
        Map<String, String> rules = new HashMap<String, String>();
        rules.put("Fancy", "");

        return rules;
    }

    /**
     * This returns an empty string for "Fancy" and null for any other game type.
     */
    public static String getRule(String gameType) {
        return getFancy27MarketRules().get(gameType);
    }

    /**
     * The comparison ignores case, and a null mStatus counts as active.
     */
    public static boolean isRunnerActive(Fancy27Market market) {

        return !"BALL RUNNING".equalsIgnoreCase(market.getmStatus());
    }

}
