/*
 * Represents one feed entry for a section of a market, joined with ids and start time from the
 * matching market. Fields marked @SerializedName take the feed's capitalized keys when Gson reads
 * them, and the other fields keep Gson's default of the field name. key() reduces an entry to its
 * market, event and section identity. toString prints through toStringFields, which extends the
 * parent's field list.
 */
package com.miriria.f27f.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

public class Fancy27Market extends Fancy27Message {

    /**
     * These ids carry no Gson annotation and are matched by their own names; marketId is not part
     * of key().
     */
    private long marketId;
    private long bfMarketId;
    private long bfEventId;
    private String bfEventName;
    private long sportId;
    private long bfMarketStartTime;

    @SerializedName("Nation")
    private String nation;

    @SerializedName("Sectionid")
    private int sectionId;

    /**
     * Prices and sizes are BigDecimal so feed decimals keep their exact digits.
     */
    @SerializedName("Back1")
    private BigDecimal back1;

    @SerializedName("Backsize1")
    private BigDecimal backSize1;

    @SerializedName("Lay1")
    private BigDecimal lay1;

    @SerializedName("Laysize1")
    private BigDecimal laySize1;

    @SerializedName("MinBet")
    private BigDecimal minBet;

    @SerializedName("MaxBet")
    private BigDecimal maxBet;

    @SerializedName("Status")
    private String status;

    /**
     * Kept as the raw feed string; nothing here parses it.
     */
    @SerializedName("Lastupdate")
    private String lastUpdate;

    @SerializedName("Mstatus")
    private String mStatus;

    /**
     * An int flag, not a boolean; Selection does not copy it.
     */
    @SerializedName("Inplay")
    private int inPlay;

    @SerializedName("Gametype")
    private String gameType;

    @SerializedName("Remark")
    private String remark;

    private long obsoletedTime = 0; // epoch timestamp when this record was obsoleted.
    // Default 0 means this record is still active

    public long getMarketId() {
        return marketId;
    }

    public void setMarketId(long marketId) {
        this.marketId = marketId;
    }

    public long getBfMarketId() {
        return bfMarketId;
    }

    public void setBfMarketId(long bfMarketId) {
        this.bfMarketId = bfMarketId;
    }

    public long getBfEventId() {
        return bfEventId;
    }

    public void setBfEventId(long bfEventId) {
        this.bfEventId = bfEventId;
    }

    public String getBfEventName() {
        return bfEventName;
    }

    public void setBfEventName(String bfEventName) {
        this.bfEventName = bfEventName;
    }

    public long getBfMarketStartTime() {
        return bfMarketStartTime;
    }

    public void setBfMarketStartTime(long bfMarketStartTime) {
        this.bfMarketStartTime = bfMarketStartTime;
    }

    public String getNation() {
        return nation;
    }

    public void setNation(String nation) {
        this.nation = nation;
    }

    public int getSectionId() {
        return sectionId;
    }

    public void setSectionId(int sectionId) {
        this.sectionId = sectionId;
    }

    public BigDecimal getBack1() {
        return back1;
    }

    public void setBack1(BigDecimal back1) {
        this.back1 = back1;
    }

    public BigDecimal getBackSize1() {
        return backSize1;
    }

    public void setBackSize1(BigDecimal backSize1) {
        this.backSize1 = backSize1;
    }

    public BigDecimal getLay1() {
        return lay1;
    }

    public void setLay1(BigDecimal lay1) {
        this.lay1 = lay1;
    }

    public BigDecimal getLaySize1() {
        return laySize1;
    }

    public void setLaySize1(BigDecimal laySize1) {
        this.laySize1 = laySize1;
    }

    public BigDecimal getMinBet() {
        return minBet;
    }

    public void setMinBet(BigDecimal minBet) {
        this.minBet = minBet;
    }

    public BigDecimal getMaxBet() {
        return maxBet;
    }

    public void setMaxBet(BigDecimal maxBet) {
        this.maxBet = maxBet;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public String getmStatus() {
        return mStatus;
    }

    public void setmStatus(String mStatus) {
        this.mStatus = mStatus;
    }

    public int getInPlay() {
        return inPlay;
    }

    public void setInPlay(int inPlay) {
        this.inPlay = inPlay;
    }

    public String getGameType() {
        return gameType;
    }

    public void setGameType(String gameType) {
        this.gameType = gameType;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public long getObsoletedTime() {
        return obsoletedTime;
    }

    public void setObsoletedTime(long obsoletedTime) {
        this.obsoletedTime = obsoletedTime;
    }

    public long getSportId() {
        return sportId;
    }

    public void setSportId(long sportId) {
        this.sportId = sportId;
    }

    /**
     * Marked for Jackson to ignore. Combines bfMarketId, bfEventId and the int sectionId widened
     * to long, so entries for different sections of one market give unequal keys and marketId
     * plays no part. Example: 10, 20 and section 3 give Fancy27MarketKey{bfMarketId=10,
     * bfEventId=20, sectionId=3}.
     */
    @JsonIgnore
    public Fancy27MarketKey key() {
        return new Fancy27MarketKey(bfMarketId, bfEventId, sectionId);
    }

    /**
     * Wraps toStringFields in braces; every entry appended here starts with ", " and follows
     * whatever the parent's toStringFields produced.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("{");
        sb.append(toStringFields());
        sb.append('}');
        return sb.toString();
    }

    /**
     * Extends the parent's list by appending to the builder it returns, so a further subclass can
     * extend this one the same way.
     */
    @Override
    protected StringBuilder toStringFields() {
        StringBuilder sb = super.toStringFields();
        sb.append(", marketId=").append(marketId);
        sb.append(", bfMarketId=").append(bfMarketId);
        sb.append(", bfEventId=").append(bfEventId);
        sb.append(", bfEventName='").append(bfEventName).append('\'');
        sb.append(", sportId=").append(sportId);
        sb.append(", bfMarketStartTime=").append(bfMarketStartTime);
        sb.append(", nation='").append(nation).append('\'');
        sb.append(", sectionId=").append(sectionId);
        sb.append(", back1=").append(back1);
        sb.append(", backSize1=").append(backSize1);
        sb.append(", lay1=").append(lay1);
        sb.append(", laySize1=").append(laySize1);
        sb.append(", minBet=").append(minBet);
        sb.append(", maxBet=").append(maxBet);
        sb.append(", status='").append(status).append('\'');
        sb.append(", lastUpdate='").append(lastUpdate).append('\'');
        sb.append(", mStatus='").append(mStatus).append('\'');
        sb.append(", inPlay=").append(inPlay);
        sb.append(", gameType='").append(gameType).append('\'');
        sb.append(", remark='").append(remark).append('\'');
        sb.append(", obsoletedTime=").append(obsoletedTime);
        return sb;
    }
}
