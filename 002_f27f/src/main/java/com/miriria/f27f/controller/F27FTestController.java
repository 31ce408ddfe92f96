/*
 * Exposes two diagnostic views of the market cache under /t. Both keep only active markets: those
 * with a positive market id and an obsoletedTime below 1. The first view groups them by event
 * name, and the second returns them as a flat list. Each market is reduced to a
 * SimpleFancy27Market holding its ids, name, bet limits and event name.
 */
package com.miriria.f27f.controller;

import com.miriria.f27f.cache.F27FMarketCache;
import com.miriria.f27f.model.Fancy27Market;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = {"/t"})
public class F27FTestController {

    private static final Logger logger = Logger.getLogger(F27FTestController.class.getName());

    @Autowired
    private F27FMarketCache fancy27MarketCache;

    @RequestMapping("/market-per-event")
    public  Map<String, List<SimpleFancy27Market>> availableMarketPerEvent() {
        // Collectors.groupingBy throws NullPointerException if any active market has a null event
        // name, which fails the whole request.
        return fancy27MarketCache.asMap().values().stream().filter(mk -> mk.getObsoletedTime() < 1 && mk.getMarketId() > 0)
                .map(market -> new SimpleFancy27Market(market)).collect(Collectors.groupingBy(SimpleFancy27Market::getEventName));
    }

    @RequestMapping("/min-max")
    public  List<SimpleFancy27Market> listMaxMin() {
        // The list order follows the cache map's iteration order, so no sort order is given.
        return fancy27MarketCache.asMap().values().stream().filter(mk -> mk.getObsoletedTime() < 1 && mk.getMarketId() > 0)
                .map(market -> new SimpleFancy27Market(market)).collect(Collectors.toList());
    }

    // A non-static inner class, so each instance also holds a reference to the enclosing
    // controller.
    private class SimpleFancy27Market {
        private long marketId;
        private String name;
        private BigDecimal minBet;
        private BigDecimal maxBet;
        private long eventId;
        private String eventName;
        private long betfairMarketId;

        public SimpleFancy27Market(long marketId, String name, BigDecimal minBet, BigDecimal maxBet, long eventId, String eventName, long betfairMarketId) {
            this.marketId = marketId;
            this.name = name;
            this.minBet = minBet;
            this.maxBet = maxBet;
            this.eventId = eventId;
            this.eventName = eventName;
            this.betfairMarketId = betfairMarketId;
        }

        /**
         * Maps the market's nation to name, bfEventId to eventId, bfEventName to eventName and
         * bfMarketId to betfairMarketId.
         */
        public SimpleFancy27Market(Fancy27Market fm) {
            this(fm.getMarketId(), fm.getNation(), fm.getMinBet(), fm.getMaxBet(), fm.getBfEventId(), fm.getBfEventName(),
                    fm.getBfMarketId());
        }

        public long getMarketId() {
            return marketId;
        }

        public String getName() {
            return name;
        }

        public BigDecimal getMinBet() {
            return minBet;
        }

        public BigDecimal getMaxBet() {
            return maxBet;
        }

        public void setMarketId(long marketId) {
            this.marketId = marketId;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setMinBet(BigDecimal minBet) {
            this.minBet = minBet;
        }

        public void setMaxBet(BigDecimal maxBet) {
            this.maxBet = maxBet;
        }

        public long getEventId() {
            return eventId;
        }

        public void setEventId(long eventId) {
            this.eventId = eventId;
        }

        public String getEventName() {
            return eventName;
        }

        public void setEventName(String eventName) {
            this.eventName = eventName;
        }

        public long getBetfairMarketId() {
            return betfairMarketId;
        }

        public void setBetfairMarketId(long betfairMarketId) {
            this.betfairMarketId = betfairMarketId;
        }

        @Override
        public String toString() {
            // Used only for log-style output; the endpoints above return the objects themselves,
            // not this text.
            final StringBuffer sb = new StringBuffer("SimpleFancy27Market{");
            sb.append("marketId=").append(marketId);
            sb.append(", name='").append(name).append('\'');
            sb.append(", minBet=").append(minBet);
            sb.append(", maxBet=").append(maxBet);
            sb.append(", eventId=").append(eventId);
            sb.append(", eventName='").append(eventName).append('\'');
            sb.append(", betfairMarketId=").append(betfairMarketId);
            sb.append('}');
            return sb.toString();
        }
    }
}
