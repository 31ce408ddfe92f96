/*
 * Builds a runner view of one fancy market section, copying its name, back and lay prices and
 * sizes, and status. Its active flag comes from MarketHelper.isRunnerActive. Only mStatus can
 * change after construction.
 */
package com.miriria.f27f.model;

import com.miriria.f27f.util.MarketHelper;

import java.math.BigDecimal;

public class Selection {

    private long runnerId;
    private String name;
    private BigDecimal handicapBack;
    private BigDecimal handicapLay;
    private BigDecimal payoutBack;
    private BigDecimal payoutLay;
    private boolean active;
    private String mStatus;
    /**
     * The default of 1 survives only with the no-arg constructor; the market constructor
     * overwrites it.
     */
    private int priority = 1;

    /**
     * Leaves every field null, zero or false except priority.
     */
    public Selection() {
    }

    /**
     * The market must be non-null. Back1 and Lay1 become the handicap values and their sizes
     * become the payouts. sectionId serves as both runnerId and priority, so section 3 gives
     * runnerId 3 and priority 3.
     */
    public Selection(Fancy27Market market) {
        this.name = market.getNation();
        this.handicapBack = market.getBack1();
        this.handicapLay = market.getLay1();
        this.payoutBack = market.getBackSize1();
        this.payoutLay = market.getLaySize1();
        this.active = MarketHelper.isRunnerActive(market);
        this.runnerId = market.getSectionId();
        this.priority = market.getSectionId();
        this.mStatus = market.getmStatus();
    }

    public long getRunnerId() {
        return runnerId;
    }

    public String getName() {
        return name;
    }

    public BigDecimal getHandicapBack() {
        return handicapBack;
    }

    public BigDecimal getHandicapLay() {
        return handicapLay;
    }

    public BigDecimal getPayoutBack() {
        return payoutBack;
    }

    public BigDecimal getPayoutLay() {
        return payoutLay;
    }

    public boolean isActive() {
        return active;
    }

    public int getPriority() {
        return priority;
    }

    public String getmStatus() {
        return mStatus;
    }

    public void setmStatus(String mStatus) {
        this.mStatus = mStatus;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("Selection{");
        sb.append("runnerId=").append(runnerId);
        sb.append(", name='").append(name).append('\'');
        sb.append(", handicapBack=").append(handicapBack);
        sb.append(", handicapLay=").append(handicapLay);
        sb.append(", payoutBack=").append(payoutBack);
        sb.append(", payoutLay=").append(payoutLay);
        sb.append(", active=").append(active);
        sb.append(", priority=").append(priority);
        sb.append(", mStatus=").append(mStatus);
        sb.append('}');
        return sb.toString();
    }
}
