/*
 * Builds the member-facing market from one provider fancy row in the constructor and then only
 * exposes it through getters. Most fields are copied straight across. MarketHelper derives status
 * from the row's status together with its mStatus, and the rule from its game type. The single
 * Selection is built from the same row.
 */
package com.miriria.f27f.model;

import com.miriria.f27f.util.MarketHelper;

import java.math.BigDecimal;

/**
 * The member-facing view of one fancy section, with the section as its single runner.
 */
public class Market {

    private long marketId;
    private long eventId;
    private String eventName;
    private long bfMarketId;
    private int sectionId;
    private String name;
    private String status;
    private boolean inPlay;
    private BigDecimal minBet;
    private BigDecimal maxBet;
    private String rule;
    private String remark;
    private Selection selection;

    /**
     * Expects a row that is not null; a null market throws NullPointerException at the first
     * getter call.
     */
    public Market(Fancy27Market market) {
        this.marketId = market.getMarketId();
        this.eventId = market.getBfEventId();
        this.eventName = market.getBfEventName();
        this.bfMarketId = market.getBfMarketId();
        this.sectionId = market.getSectionId();
        // The section's Nation text becomes the market name.
        this.name = market.getNation();
        this.status = MarketHelper.getBfMkStatus(market.getStatus(), market.getmStatus());
        // Inplay arrives as a number, and only 1 counts as in play, so 0 or any other value gives
        // false.
        this.inPlay = market.getInPlay() == 1;
        this.minBet = market.getMinBet();
        this.maxBet = market.getMaxBet();
        this.rule = MarketHelper.getRule(market.getGameType());
        this.remark = market.getRemark();
        this.selection = new Selection(market);
    }

    public long getMarketId() {
        return marketId;
    }

    public long getEventId() {
        return eventId;
    }

    public String getEventName() {
        return eventName;
    }

    public long getBfMarketId() {
        return bfMarketId;
    }

    public int getSectionId() {
        return sectionId;
    }

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }

    public boolean isInPlay() {
        return inPlay;
    }

    public BigDecimal getMinBet() {
        return minBet;
    }

    public BigDecimal getMaxBet() {
        return maxBet;
    }

    public String getRule() {
        return rule;
    }

    public String getRemark() {
        return remark;
    }

    public Selection getSelection() {
        return selection;
    }
}
